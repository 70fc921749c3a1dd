/*
 * Fills a dashboard card from resources found by name at run time, with Glide loading the picture.
 * Adding an item needs only resources named after its class.
 */
package com.dralavex;

import android.content.Context;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dralavex.databinding.ItemBinding;

/**
 * A card shows the title and picture named after the item class: string
 * {@code <SimpleName>_activity_title} and drawable {@code <SimpleName>_image}. Without a picture
 * it shows a plain colour.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, String className) {
        // The binding must be an ItemBinding, and any other type throws ClassCastException.
        ItemBinding itemBinding = (ItemBinding) binding;
        Context context = binding.getRoot().getContext();
        Resources res = context.getResources();
        // "com.dralavex.NewsActivity" gives "NewsActivity". A name without a dot is kept whole,
        // because lastIndexOf gives -1 and the substring then starts at 0.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);

        int titleId = res.getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        // Without that string resource, the bare class name shows as the title.
        itemBinding.title.setText(titleId != 0 ? res.getString(titleId) : simpleName);

        int imageId = res.getIdentifier(simpleName + "_image", "drawable", context.getPackageName());
        if (imageId != 0) {
            Glide.with(context).load(imageId).into(itemBinding.imageView);
        } else {
            // Clearing first stops a Glide load still pending for this recycled card from
            // replacing the plain colour later.
            Glide.clear(itemBinding.imageView);
            itemBinding.imageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.card_placeholder)));
        }
    }
}
