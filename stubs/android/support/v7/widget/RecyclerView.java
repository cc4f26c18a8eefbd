// Stand-in for the support library's RecyclerView, built on the framework ListView (which shows, recycles and scrolls the items).
package android.support.v7.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical list of ViewHolders. A framework ListView fills the view: it asks the Adapter for
 * holders (onCreateViewHolder), binds them (onBindViewHolder), recycles the views that scroll out
 * (onViewRecycled) and scrolls by touch. The view's padding and clipToPadding go to that ListView.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;
    /** View tag key of an item view's holder (outside the app's 0x7f resource ids). */
    private static final int HOLDER_KEY = 0x7e0f0001;
    private static final int MAX_VIEW_TYPES = 32;

    /** Places the items; LinearLayoutManager is the one kind. */
    public static abstract class LayoutManager {
        RecyclerView recyclerView;

        void attach(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** Runs before each layout of the items, with the item count. */
        void beforeLayout(ListView list, int count) {
        }

        /** Takes the anchor saved with the view's state. */
        void restore(int position, int offset) {
        }
    }

    /** One item view and where it is bound. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this holder was last bound to, NO_POSITION once recycled. */
        public final int getAdapterPosition() {
            // This keeps the last bound position until the view is recycled, even after
            // notifyDataSetChanged; the library returns NO_POSITION for a holder whose data has
            // been invalidated until the next layout binds it again.
            return position;
        }
    }

    /** Makes and binds the holders of the items. */
    public static abstract class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1L;
        }

        /** The holder's view left the screen and will be bound again for another item. */
        public void onViewRecycled(VH holder) {
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        /** Declares whether getItemId gives stable ids; call before setAdapter. */
        public void setHasStableIds(boolean hasStableIds) {
            // This only sets the flag; the library throws IllegalStateException when this is
            // changed while the adapter has registered observers, as it does once it is set on a
            // RecyclerView.
            stableIds = hasStableIds;
        }

        /** Rebinds every shown item. */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.bridge.notifyDataSetChanged();
            }
        }

        /** Rebinds the item at the position if it is shown, with the change animation. */
        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(views)) {
                // Each view rebinds the shown holder at once, inside this call; the library only
                // marks the item and rebinds it during its next layout pass.
                view.itemChanged(position);
            }
        }
    }

    /** Animates item changes. */
    public static abstract class ItemAnimator {

        public interface ItemAnimatorFinishedListener {
            void onAnimationsFinished();
        }

        /** Listeners to call once, when the running animations have finished. */
        private final ArrayList<ItemAnimatorFinishedListener> finishedListeners = new ArrayList<>();

        public abstract boolean isRunning();

        /**
         * Whether animations run; when none does the listener is called at once, otherwise once
         * they have finished.
         */
        public final boolean isRunning(ItemAnimatorFinishedListener listener) {
            boolean running = isRunning();
            if (listener != null) {
                if (!running) {
                    listener.onAnimationsFinished();
                } else {
                    finishedListeners.add(listener);
                }
            }
            return running;
        }

        /** Animates a holder rebound by notifyItemChanged. */
        public abstract void animateChange(ViewHolder holder);

        /** Calls and drops the waiting listeners. */
        public final void dispatchAnimationsFinished() {
            List<ItemAnimatorFinishedListener> waiting = new ArrayList<>(finishedListeners);
            finishedListeners.clear();
            for (ItemAnimatorFinishedListener listener : waiting) {
                listener.onAnimationsFinished();
            }
        }
    }

    /** The default animator: a changed item fades in from 70% opacity. */
    private static final class FadeAnimator extends ItemAnimator {
        private final Map<View, Animator> running = new HashMap<>();

        @Override
        public boolean isRunning() {
            return !running.isEmpty();
        }

        @Override
        public void animateChange(ViewHolder holder) {
            final View view = holder.itemView;
            // The library's default, DefaultItemAnimator, normally crossfades an old and a new
            // holder over 250 ms; this one fades the same rebound view from 0.7 to full opacity
            // over 120 ms.
            ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0.7f, 1f).setDuration(120);
            fade.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (running.get(view) == animation) {
                        view.setAlpha(1f);
                        running.remove(view);
                        if (running.isEmpty()) {
                            dispatchAnimationsFinished();
                        }
                    }
                }
            });
            Animator previous = running.put(view, fade);
            if (previous != null) {
                previous.cancel();
            }
            fade.start();
        }
    }

    /** Told of scrolls; dx, dy in pixels (0, 0 when a layout changed the shown items). */
    public static abstract class OnScrollListener {

        /** 0 idle, 1 dragging, 2 settling. */
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** The scroll listeners (null until the first is added). */
    private List<OnScrollListener> scrollListeners;
    final ListView list;
    final Bridge bridge = new Bridge();
    @SuppressWarnings("rawtypes")
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ItemAnimator itemAnimator = new FadeAnimator();
    private final Map<Integer, Integer> viewTypes = new HashMap<>();
    private boolean inLayout;
    private int anchorPosition = NO_POSITION;
    private int anchorTop;
    private int shownFirst = NO_POSITION;
    private int shownLast = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ItemList(context);
        list.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        list.setClipToPadding(getClipToPadding());
        super.setPadding(0, 0, 0, 0);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setItemsCanFocus(true);
        list.setRecyclerListener(this::recycled);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListeners != null) {
                    for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                        listener.onScrollStateChanged(RecyclerView.this, scrollState);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
            }
        });
        // This view's one child is the ListView, so getChildCount and getChildAt see that list and
        // not the item views, which the library's RecyclerView holds as its own children.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (list == null) {
            super.setPadding(left, top, right, bottom);
        } else {
            list.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        if (list == null) {
            super.setClipToPadding(clipToPadding);
        } else {
            list.setClipToPadding(clipToPadding);
        }
    }

    /** Items do not change the view's size; a ListView needs no hint. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null) {
            // This does not check or detach, whereas the library throws IllegalArgumentException
            // when the LayoutManager is already attached to another RecyclerView.
            layout.attach(this);
        }
        list.requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.views.remove(this);
        }
        adapter = newAdapter;
        viewTypes.clear();
        if (adapter != null) {
            adapter.views.add(this);
        }
        list.setAdapter(bridge);
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    /** Adds a listener that hears of each scroll. */
    public void addOnScrollListener(OnScrollListener listener) {
        if (scrollListeners == null) {
            scrollListeners = new ArrayList<>();
        }
        scrollListeners.add(listener);
    }

    /** Scrolls the items by dy pixels (the list is vertical, dx is not used). */
    public void scrollBy(int dx, int dy) {
        list.scrollListBy(dy);
    }

    /** Scrolls so that the item at the position is shown; nothing when it already is in full. */
    public void scrollToPosition(int position) {
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        if (child == null || child.getTop() < list.getPaddingTop()
                || child.getBottom() > list.getHeight() - list.getPaddingBottom()) {
            // ListView puts the item at the top, while the library's LinearLayoutManager brings it
            // in at the nearer edge, so an item below the shown ones ends at the bottom.
            list.setSelection(position);
        }
    }

    /** The holder shown for the adapter position, or null when that item is not laid out. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewHolder holder = holderOf(list.getChildAt(i));
            if (holder != null && holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    /** Stops a fling or a smooth scroll. */
    public void stopScroll() {
        list.smoothScrollBy(0, 0);
    }

    private static ViewHolder holderOf(View view) {
        return view == null ? null : (ViewHolder) view.getTag(HOLDER_KEY);
    }

    @SuppressWarnings("unchecked")
    private void recycled(View view) {
        ViewHolder holder = holderOf(view);
        if (holder != null && adapter != null) {
            adapter.onViewRecycled(holder);
            holder.position = NO_POSITION;
        }
    }

    @SuppressWarnings("unchecked")
    private void itemChanged(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && position < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, position);
            itemAnimator.animateChange(holder);
        }
    }

    private void dispatchScrolled(int dx, int dy) {
        if (scrollListeners != null) {
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrolled(this, dx, dy);
            }
        }
    }

    /** A scroll moved the items: dy is how far the anchor item went up. */
    private void scrolled() {
        int first = list.getFirstVisiblePosition();
        int count = list.getChildCount();
        int dy = 0;
        View anchor = anchorPosition >= first && anchorPosition < first + count ? list.getChildAt(anchorPosition - first) : null;
        if (anchor != null) {
            dy = anchorTop - anchor.getTop();
        } else if (count > 0 && anchorPosition != NO_POSITION) {
            // the anchor left the screen: count the rows between by the average shown row height
            int rowHeight = (list.getChildAt(count - 1).getBottom() - list.getChildAt(0).getTop()) / count;
            // When the old top item has scrolled away, dy is estimated from the average height of
            // the shown rows; the library reports the exact pixels scrolled.
            dy = (first - anchorPosition) * rowHeight + anchorTop - list.getChildAt(0).getTop();
        }
        remember();
        if (dy != 0) {
            dispatchScrolled(0, dy);
        }
    }

    private void remember() {
        View top = list.getChildAt(0);
        anchorPosition = top == null ? NO_POSITION : list.getFirstVisiblePosition();
        anchorTop = top == null ? 0 : top.getTop();
        shownFirst = anchorPosition;
        shownLast = top == null ? NO_POSITION : list.getLastVisiblePosition();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        View top = list.getChildAt(0);
        state.putInt("position", top == null ? NO_POSITION : list.getFirstVisiblePosition());
        state.putInt("offset", top == null ? 0 : top.getTop());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        if (layoutManager != null) {
            layoutManager.restore(bundle.getInt("position"), bundle.getInt("offset"));
        }
    }

    /** Item views keep no state of their own (their ids repeat). */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /** The ListView, telling this view of its layouts and scrolls. */
    private final class ItemList extends ListView {

        ItemList(Context context) {
            super(context);
        }

        @Override
        protected void layoutChildren() {
            if (layoutManager != null) {
                layoutManager.beforeLayout(this, bridge.getCount());
            }
            inLayout = true;
            try {
                super.layoutChildren();
            } finally {
                inLayout = false;
            }
            int first = shownFirst;
            int last = shownLast;
            remember();
            if (first != shownFirst || last != shownLast) {
                dispatchScrolled(0, 0);
            }
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (!inLayout) {
                scrolled();
            }
        }
    }

    /** Hands the ListView's questions on to the Adapter. */
    final class Bridge extends BaseAdapter {

        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_VIEW_TYPES;
        }

        /** The adapter's view types, numbered in order of first sight. */
        @Override
        public int getItemViewType(int position) {
            int type = adapter.getItemViewType(position);
            Integer index = viewTypes.get(type);
            if (index == null) {
                if (viewTypes.size() >= MAX_VIEW_TYPES) {
                    // Past 32 distinct types, the rest get ListView's ignore type, so their views
                    // are never recycled and are created anew each time; the library sets no such
                    // limit.
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                index = viewTypes.size();
                viewTypes.put(type, index);
            }
            return index;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = holderOf(convertView);
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.onCreateViewHolder(parent, type);
                holder.itemViewType = type;
                holder.itemView.setTag(HOLDER_KEY, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
