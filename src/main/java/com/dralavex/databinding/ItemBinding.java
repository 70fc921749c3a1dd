/*
 * Binds the item layout's card, image and title views once, at construction, so holders can reach
 * them as fields. inflate creates the view first and the binding second. Every data-binding hook
 * is a no-op that reports nothing changed or pending.
 */
package com.dralavex.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavex.R;

/**
 * Written by hand in place of the binding that the data-binding build step generates for layout
 * item: its views, found by id. The layout has no variables, so there is nothing to execute.
 */
public class ItemBinding extends ViewDataBinding {
    public final CardView cardView;
    public final ImageView imageView;
    public final TextView title;

    public ItemBinding(View root) {
        // Passes no binding component and zero observed fields, since the layout binds no data.
        super(null, root, 0);
        cardView = root.findViewById(R.id.card_view);
        imageView = root.findViewById(R.id.image_view);
        title = root.findViewById(R.id.title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflates without attaching so that inflate returns the item view rather than root, while
        // root still supplies the layout params. When attachToRoot is true, root must be non-null.
        View view = inflater.inflate(R.layout.item, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return new ItemBinding(view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, reporting that the layout has no such variable.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
