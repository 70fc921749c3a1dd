/*
 * A RecyclerView that removes its adapter when it is detached from the window, so the view no
 * longer keeps the adapter and its item views referenced.
 */
package com.dralavex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach handling runs first; the adapter is swapped out only after that.
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
