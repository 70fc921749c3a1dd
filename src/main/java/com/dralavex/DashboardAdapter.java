/*
 * Feeds a dashboard grid. The class names come from the provider when the adapter is attached to a
 * RecyclerView. Each card is inflated through ItemBinding and filled by the provider's
 * ItemBindingUtils. A tap updates ClickState and goes to the listener, and each picture's height
 * follows its width.
 */
package com.dralavex;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavex.databinding.ItemBinding;

/**
 * One card for each class name that the provider gives; a tap on a card goes to the listener.
 * The card's picture keeps the aspect ratio given as "width:height".
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    private final float aspectRatio;
    private String[] classNames = new String[0];

    public DashboardAdapter(ItemBindingProvider provider, ItemClickListener listener, String aspectRatio) {
        this.provider = provider;
        this.listener = listener;
        String[] parts = aspectRatio.split(":");
        // For "16:9" this is 16 / 9 ≈ 1.78. A string without a colon fails on parts[1], and a part
        // that is not a number throws NumberFormatException.
        this.aspectRatio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
        // The ids are the positions, so they stay stable only while the name list stays unchanged.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Until the adapter is attached, the list is empty and getItemCount gives 0. Attaching
        // again reloads the names.
        classNames = provider.getClassNamesArray(recyclerView.getContext());
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // final so the click handler below can pass this same holder to the listener, which can
        // read its current position at tap time.
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared state is set before the listener runs, so the listener already sees
                // this tap counted.
                ClickState.clickInProgress = true;
                ClickState.clickCount++;
                listener.onItemClick(view, holder);
            }
        });
        binding.imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A card 320 px wide with a 16:9 ratio gets 320 / 1.78 = 180 px.
                int height = Math.round((right - left) / aspectRatio);
                // Layout is requested only when the height changed. The next pass finds the
                // heights equal and stops, so there is no endless loop.
                if (view.getLayoutParams().height != height) {
                    view.getLayoutParams().height = height;
                    // a request made while the list lays out its cards would be dropped
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.requestLayout();
                        }
                    });
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // position indexes the names loaded on attach, and it stays in range because getItemCount
        // is their length.
        provider.getItemBindingUtils().bind(holder.binding, classNames[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
