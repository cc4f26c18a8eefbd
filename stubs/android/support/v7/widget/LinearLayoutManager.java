// Stand-in for the support library's LinearLayoutManager, built on the framework ListView under RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * Lays the items out in a vertical column (the RecyclerView's ListView). A pending scroll
 * position (with its offset) or a restored anchor is applied at the next layout that has items.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** The anchor saved with the view's state: its position (-1 for none) and its top offset. */
    static class SavedState {
        int anchorPosition;
        int offset;

        SavedState(int anchorPosition, int offset) {
            this.anchorPosition = anchorPosition;
            this.offset = offset;
        }
    }

    /** Pending scroll position, or -1. */
    private int pendingScrollPosition = RecyclerView.NO_POSITION;
    /** Pending offset of that item's top from the list's top (Integer.MIN_VALUE for none). */
    private int pendingScrollPositionOffset = Integer.MIN_VALUE;
    /** Pending restored anchor, or null. */
    private SavedState pendingSavedState;
    private boolean stackFromEnd;

    public LinearLayoutManager() {
    }

    /** The same; the context is not needed. */
    public LinearLayoutManager(Context context) {
    }

    /** Stack from end: the list starts at its last items, and too few items sit at the bottom. */
    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        if (recyclerView != null) {
            recyclerView.list.setStackFromBottom(stackFromEnd);
        }
    }

    /** Adapter position of the last item shown (even in part), or -1 when none is. */
    public int findLastVisibleItemPosition() {
        if (recyclerView == null || recyclerView.list.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.list.getLastVisiblePosition();
    }

    /**
     * Shows the item at the position with its top at the offset from the list's top, at the next
     * layout (asked for now); a restored anchor no longer applies.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        pendingScrollPosition = position;
        pendingScrollPositionOffset = offset;
        if (pendingSavedState != null) {
            pendingSavedState.anchorPosition = RecyclerView.NO_POSITION;
        }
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
        pendingSavedState = new SavedState(position, offset);
    }

    @Override
    void beforeLayout(ListView list, int count) {
        if (count == 0) {
            return;
        }
        if (pendingSavedState != null) {
            if (pendingSavedState.anchorPosition >= 0) {
                pendingScrollPosition = pendingSavedState.anchorPosition;
                pendingScrollPositionOffset = pendingSavedState.offset;
            }
            pendingSavedState = null;
        }
        if (pendingScrollPosition >= 0) {
            // An index past the end is clamped to the last item here, unlike the library's
            // LinearLayoutManager, which drops a pending position that is not below the item count
            // and lays out as if none were pending.
            list.setSelectionFromTop(Math.min(pendingScrollPosition, count - 1),
                    pendingScrollPositionOffset == Integer.MIN_VALUE ? 0 : pendingScrollPositionOffset);
            pendingScrollPosition = RecyclerView.NO_POSITION;
            pendingScrollPositionOffset = Integer.MIN_VALUE;
        }
    }
}
