/*
 * Extends GridLayoutManager to turn a requested column count into the count whose column width
 * best matches the screen width divided by that request. The fitted count is computed when the
 * RecyclerView attaches and, if the view has no width yet, once more after its first global layout
 * through a one-shot listener. The requested count lives in the spanCount field, while fitted
 * counts go straight to super.setSpanCount, so a later recomputation always starts from the
 * request.
 */
package net.talvivex.mlandma.adam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the column count to the width of the attached grid view
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists; removing the
      // listener first makes it run once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                this);
      }

      // Recomputes from the requested count, now that the view has a width.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }

  }

  /**
   * Weak, and cleared on detach, so the manager does not keep a detached view alive; with no view,
   * computeSpanCount returns the request unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;

  protected int spanCount;

  public ColumnGridLayoutManager(final Context context, final int spanCount) {
    super(context, spanCount);

    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  protected final int computeSpanCount(final int spanCount) {
    final RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }

    // A width of 0 would make every candidate column width 0, so the fit waits for the listener.
    if (recyclerView.getWidth() == 0) {
      // not laid out yet, retry after the first layout
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
              new GlobalLayoutListener(recyclerView));

      return spanCount;
    }

    final Context context = recyclerView.getContext();
    if (!ScreenUtils.shouldAdaptColumns(context)) {
      return spanCount;
    }

    // pick the column count whose column width comes closest to the objective
    final int width = recyclerView.getWidth();
    int result = spanCount;
    int diffResult = Integer.MAX_VALUE;
    // Example: screen 1080 and request 3 give an objective of 360; on a 1600-wide view, 3 columns
    // give 533 (diff 173), 4 give 400 (diff 40), 5 give 320 (diff 40, no better), and 6 give 266
    // (diff 94, rising), so the result is 4.
    final int objective = ScreenUtils.getScreenWidth(context) / spanCount;
    int prevDiff = Integer.MAX_VALUE;
    // Tries at most nine counts, from the request up to the request plus 8, and stops early once
    // the difference starts to rise.
    for (int i = 0; i < 9; i++) {
      final int numColumns = spanCount + i;

      final int diff = Math.abs(width / numColumns - objective);
      if (diff < diffResult) {
        diffResult = diff;
        result = numColumns;
      } else if (diff > prevDiff) {
        return result;
      }
      prevDiff = diff;
    }

    return result;
  }

  @Override
  public void onAttachedToWindow(final RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);

    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

    // Applied through super so the spanCount field keeps the requested count.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(final RecyclerView recyclerView,
                                   final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);

    // After detach, computeSpanCount falls back to returning the requested count.
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);

    // Tracks the count asked for, which computeSpanCount starts from; fitted counts are applied
    // through super, so they never become the starting point.
    this.spanCount = spanCount;
  }

}
