/*
 * Grid layout manager that, on wide layouts, adjusts the requested column count so each column's
 * width comes near the width that count would give across the whole screen. setSpanCount records
 * the requested count, and on attach the fitted count goes straight to the superclass so the
 * request is kept. If the RecyclerView has no width yet, a one-shot global layout listener repeats
 * the fit after layout. The view is held weakly and dropped on detach.
 */
package com.dralavex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	
	/**
	 * Weak so the manager does not keep the view alive; while empty, computeSpanCount returns the
	 * requested count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int desiredColumns;
	
	public ColumnGridLayoutManager(Context context, int defaultColumns) {
		super(context, defaultColumns);
	}

	@Override
	public void setSpanCount(int desiredSpanCount) {
		super.setSpanCount(desiredSpanCount);
		this.desiredColumns = desiredSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		// The fitted count goes to super, so desiredColumns keeps the count that was asked for.
		super.setSpanCount(computeSpanCount(desiredColumns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}
	
	/**
	 * Tries up to nine counts, the requested one plus 0 to 8, stopping once the gap grows.
	 * Example: screen 1200, requested 3, so desired width 400; view 1800 gives 600 (gap 200), 450
	 * (50), 360 (40), 300 (100, stop), so the result is 5.
	 */
	protected final int computeSpanCount(int desiredSpanCount) {
		int spanCount = desiredSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			if (recyclerView.getWidth() == 0) {
				// not laid out yet: recompute once the width is known
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.ColumnLayoutListener(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				if (DisplayUtils.isWideLayout(context)) {
					int width = recyclerView.getWidth();
					int desiredWidth = DisplayUtils.getScreenWidth(context) / desiredSpanCount;
					int maxOffset = 9;
					int bestAbsDifference = Integer.MAX_VALUE;
					int lastAbsDifference = Integer.MAX_VALUE;
					// pick the span count whose column width comes closest to the desired width
					for (int offset = 0; offset < maxOffset; offset++) {
						int currentSpanCount = desiredSpanCount + offset;
						int currentWidth = width / currentSpanCount;
						int absDifference = Math.abs(currentWidth - desiredWidth);
						if (absDifference < bestAbsDifference) {
							spanCount = currentSpanCount;
							bestAbsDifference = absDifference;
						} else if (absDifference > lastAbsDifference) {
							break;
						}
						lastAbsDifference = absDifference;
					}
				}
			}
		}
		return spanCount;
	}
	
	/**
	 * Removes itself on its first callback, so it runs once; if the width is still 0,
	 * computeSpanCount registers a new listener.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			// Before API 16 only the older removeGlobalOnLayoutListener name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(desiredColumns));
		}
	}

}
