package com.soltazo.weapon;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose span count is recomputed when it is attached. In landscape the count is
 * chosen so that columns stay close to the width they would have in the default layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<>(null);

	protected int columns;

	/**
	 * The columns argument reaches the field only through super's call to the overridden
	 * setSpanCount.
	 */
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	protected final int computeSpanCount(int defaultColumns) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultColumns;
		}
		// A width of zero means the view is not measured yet. The default count is returned for
		// now, and the listener recomputes it after layout.
		if (recyclerView.getWidth() == 0) {
			// This can happen if the recyclerView has not been laid out yet.
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(
					new ColumnLayoutListener(recyclerView));
			return defaultColumns;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.isLandscape(context)) {
			// Pick the column count whose column width is closest to the
			// target width (the screen width split into the default columns).
			int viewWidth = recyclerView.getWidth();
			// Example: a 1920 px screen with 3 default columns gives a target of 640 px. A 1600 px
			// view is then closest with 3 columns (533 px); 2 is never tried, because counts only
			// go up from the default.
			int targetColumnWidth = DisplayUtils.getScreenWidth(context) / defaultColumns;
			int bestColumns = defaultColumns;
			int minDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;
			// At most 9 counts are tried, from defaultColumns up to defaultColumns + 8.
			for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
				int columns = defaultColumns + extraColumns;
				int nextDiff = Math.abs(viewWidth / columns - targetColumnWidth);
				if (nextDiff < minDiff) {
					bestColumns = columns;
					minDiff = nextDiff;
				} else if (nextDiff > previousDiff) {
					// Difference is going up, so we should probably break
					// out of the loop.
					break;
				}
				previousDiff = nextDiff;
			}
			return bestColumns;
		} else {
			return defaultColumns;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference, so the layout manager does not keep a detached RecyclerView alive.
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
									 RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		columns = spanCount;
	}

    protected final class ColumnLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView view) {
			recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself before recomputing, so it runs only once per
			// registration. Leaving it in place would call setSpanCount on every layout pass.
			// Below API 16 only the older, deprecated removal method exists.
			if (Build.VERSION.SDK_INT < 16) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(columns));
		}
	}
}
