// Stand-in for the support library's LinearLayoutManager, built on the framework ListView under RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * Lays the items out in a vertical column (the RecyclerView's ListView). A pending scroll
 * position (m, offset n) or a restored anchor (o) is applied at the next layout that has items.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** The anchor saved with the view's state: position a (-1 for none) and its top offset. */
    public static class SavedState {
        public int a;
        int offset;

        SavedState(int a, int offset) {
            this.a = a;
            this.offset = offset;
        }
    }

    /** Pending scroll position, or -1. */
    public int m = RecyclerView.NO_POSITION;
    /** Pending offset of that item's top from the list's top (Integer.MIN_VALUE for none). */
    public int n = Integer.MIN_VALUE;
    /** Pending restored anchor, or null. */
    public SavedState o;
    private boolean stackFromEnd;

    public LinearLayoutManager() {
    }

    /** The same; the context is not needed. */
    public LinearLayoutManager(Context context) {
    }

    /** Stack from end: the list starts at its last items, and too few items sit at the bottom. */
    public void a(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        if (recyclerView != null) {
            recyclerView.list.setStackFromBottom(stackFromEnd);
        }
    }

    /** Adapter position of the last item shown (even in part), or -1 when none is. */
    public int i() {
        if (recyclerView == null || recyclerView.list.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.list.getLastVisiblePosition();
    }

    /** Asks for a layout, which applies the pending position. */
    public void j() {
        if (recyclerView != null) {
            recyclerView.list.requestLayout();
        }
    }

    @Override
    void attach(RecyclerView recyclerView) {
        super.attach(recyclerView);
        recyclerView.list.setStackFromBottom(stackFromEnd);
    }

    @Override
    void restore(int position, int offset) {
        o = new SavedState(position, offset);
    }

    @Override
    void beforeLayout(ListView list, int count) {
        if (count == 0) {
            return;
        }
        if (o != null) {
            if (o.a >= 0) {
                m = o.a;
                n = o.offset;
            }
            o = null;
        }
        if (m >= 0) {
            list.setSelectionFromTop(Math.min(m, count - 1), n == Integer.MIN_VALUE ? 0 : n);
            m = RecyclerView.NO_POSITION;
            n = Integer.MIN_VALUE;
        }
    }
}
