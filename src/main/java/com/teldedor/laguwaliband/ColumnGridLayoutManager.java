package com.teldedor.laguwaliband;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that can widen its column count to fit the RecyclerView width once that width is known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int spanCount;
  /**
   * The column count given at construction, from which adaptive columns are always computed.
   */
  protected final int columns;
  /**
   * A weak reference, so the manager does not keep a detached RecyclerView alive.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int columns) {
    super(context, columns);
    this.columns = columns;
  }

  /**
   * Tries the constructor's columns through columns + 8 spans and picks the one whose cell width is
   * closest to screen width / columns, so a widened span count does not widen again on the next
   * attach. For example, with a 1080 px screen, 3 columns and a 1600 px RecyclerView, the target
   * is 360: 3 gives a gap of 173, 4 gives 40, 5 gives 40, and 6 gives 94, so the search stops and
   * returns 4. Otherwise the given span count comes back.
   */
  protected final int computeSpanCount(int spanCount) {
    final int minSpanCount = this.columns;
    final int numIntervals = 9;
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }

    // The width is 0 before the first layout. A one-shot listener recomputes the span count once
    // the width is known.
    if (recyclerView.getWidth() == 0) {
      ColumnLayoutListener layoutListener = new ColumnLayoutListener(recyclerView);
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      return spanCount;
    }

    Context context = recyclerView.getContext();
    if (DisplayHelper.useAdaptiveColumns(context)) {
      int recyclerWidth = recyclerView.getWidth();
      int viewMinWidth = (DisplayHelper.getScreenWidth(context) / this.columns);
      int result = minSpanCount;
      int bestDiff = Integer.MAX_VALUE;
      int previousDiff = Integer.MAX_VALUE;
      // try increasing span counts; stop as soon as the width difference starts growing
      for (int step = 0; step < numIntervals; step++) {
        int candidate = minSpanCount + step;
        int diff = Math.abs(recyclerWidth / candidate - viewMinWidth);
        if (diff < bestDiff) {
          result = candidate;
          bestDiff = diff;
        }
        else if (diff > previousDiff) {
          return result;
        }
        previousDiff = diff;
      }
      return result;
    }
    else {
      return spanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    // Without adaptive columns, the last span count that was set is kept.
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Drops the reference on detach, so computeSpanCount falls back to the given column count
    // until the next attach.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView view) {
       this.recyclerView = view;
    }

    @Override
    public final void onGlobalLayout() {
      // Before API 16 only the older method name exists. The listener removes itself so it runs
      // just once.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      // Assumes the RecyclerView still uses a GridLayoutManager. Another type would throw
      // ClassCastException here.
      gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
