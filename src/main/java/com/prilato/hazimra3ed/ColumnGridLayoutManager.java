package com.prilato.hazimra3ed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that calculates the number of columns to display.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last count passed to setSpanCount. It is the starting point for the next
     * calculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        // calculateSpanCount never returns less than its argument, so each attach keeps or raises
        // the count.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {
        super.setSpanCount(newSpanCount);
        spanCount = newSpanCount;
    }

    /**
     * Picks the column count, starting at the given one, whose item width comes closest to the
     * screen width divided by the given count. Returns the given count when the RecyclerView is
     * missing, not laid out yet, or the screen doesn't call for adaptive columns.
     */
    protected final int calculateSpanCount(int newSpanCount) {
        final RecyclerView view = recyclerView.get();
        if(view == null) {
            return newSpanCount;
        }

        // Each call made while the width is still 0 registers one more listener.
        if (view.getWidth() == 0) {
            // No width yet: recalculate once the RecyclerView has been laid out.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));
        } else {
            final Context context = view.getContext();
            if(ScreenUtils.isLandscape(context)) {
                int width = view.getWidth();
                // Integer division, and a count of 0 throws ArithmeticException. Example: screen
                // 1920, count 3 gives 640. A view 1800 wide gives 600 (delta 40) at 3 and 450
                // (delta 190) at 4, so the result is 3.
                int minWidth = ScreenUtils.getScreenWidth(context) / newSpanCount;
                int oldDelta = Integer.MAX_VALUE;
                int span = newSpanCount;
                // Tries counts newSpanCount to newSpanCount + 8 and stops at the first delta that
                // grows again.
                for(int i = 0; i < 9; i++) {
                    int span2 = newSpanCount + i;
                    int itemWidth = width / span2;
                    int delta = Math.abs(itemWidth - minWidth);
                    if(delta < oldDelta) {
                        oldDelta = delta;
                        span = span2;
                    }
                    else
                    if(delta > oldDelta) {
                        // Moving away from the optimum item width again.
                        return span;
                    }
                }
                return span;
            }
            else {
                return newSpanCount;
            }
        }
        return newSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view = null;

        public SpanUpdateListener(RecyclerView view) {
            this.view = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it runs only once. The old method name is needed
            // below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Updates the manager that registered this listener, even if the RecyclerView has
            // another one by now.
            setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
