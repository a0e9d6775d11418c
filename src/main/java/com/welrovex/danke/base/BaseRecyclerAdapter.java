/*
 * Base RecyclerView adapter that shows a list of T items and can add one header view before them
 * and one load-more footer after them, depending on extraViewMode. getItemCount, getItemViewType
 * and toDataPosition together map adapter positions to list indexes: a header shifts every item
 * down by one, and in footer modes the footer takes the last position. Subclasses create and bind
 * item holders through onCreateItemViewHolder and onBindItemViewHolder, which receive indexes into
 * items. Header holders come from an ExtraViewCallback, which must be set before a header is
 * created. Every item tap goes through one shared click handler and one shared long-click handler
 * to the optional listeners.
 */
package com.welrovex.danke.base;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.widget.LoadMoreView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    /**
     * View types for the header and the load-more footer; they are negative, while every data row
     * uses NORMAL (0).
     */
    public static final int TYPE_EXTRA_VIEW = -1;
    public static final int TYPE_LOAD_MORE = -2;
    public static final int NORMAL = 0;
    /**
     * Values for extraViewMode: HEAD_MODE adds a header at position 0, FOOTER_MODE adds a footer
     * at the last position, HEAD_FOOTER_MODE adds both, and NORMAL adds neither.
     */
    public static final int HEAD_MODE = 1;
    public static final int FOOTER_MODE = 2;
    public static final int HEAD_FOOTER_MODE = 3;
    /**
     * Public, and read on every count, type and position lookup, so the layout follows its current
     * value.
     */
    public int extraViewMode;
    protected List<T> items = new ArrayList<T>();
    /**
     * Footer state passed to LoadMoreView when the footer is bound; it starts at 1, and only the
     * values 1, 2 and 3 change the view.
     */
    protected int loadMoreState;

    public BaseRecyclerAdapter(int extraViewMode) {
        this.extraViewMode = extraViewMode;
        this.loadMoreState = 1;
        // The handlers are built once here and shared by every item holder.
        initListeners();
    }

    /**
     * Creates and binds the header holder; it is needed whenever a header position is laid out.
     */
    public static interface ExtraViewCallback {
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        public void bindViewHolder(RecyclerView.ViewHolder holder, int position);
    }

    private ItemClickHandler clickHandler;
    private ItemLongClickHandler longClickHandler;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private ExtraViewCallback extraViewCallback;

    public interface OnItemClickListener {
        void onItemClick(int position, long id);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, long id);
    }

    private void initListeners() {
        clickHandler = new ItemClickHandler() {
            @Override
            public void onClickItem(int position, long id) {
                // The listener is looked up at click time, so a listener set after the holders
                // exist still receives clicks.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, id);
                }
            }
        };
        longClickHandler = new ItemLongClickHandler() {

            @Override
            public boolean onLongClickItem(int position, long id) {
                // Returns true only when a listener handled the long press, which consumes it;
                // otherwise it returns false.
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(position, id);
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_EXTRA_VIEW:
                // Without a callback there is no way to build the header, so this fails at once.
                if (extraViewCallback == null) {
                    throw new IllegalArgumentException("you have to impl the interface when using this viewType");
                }
                return extraViewCallback.createViewHolder(parent);
            case TYPE_LOAD_MORE:
                View loadView = View.inflate(parent.getContext(), R.layout.loadmore_foot, null);
                LoadMoreViewHolder loadMoreViewHolder = new LoadMoreViewHolder(loadView);
                return loadMoreViewHolder;
            default:
                RecyclerView.ViewHolder holder = onCreateItemViewHolder(parent, viewType);
                // A null holder from the subclass is returned as it is and gets no click handling.
                if (holder!=null) {
                    // The holder is stored as the view's tag so the shared handlers can get it,
                    // and its adapter position, back from the clicked view.
                    holder.itemView.setTag(holder);
                    holder.itemView.setOnLongClickListener(longClickHandler);
                    holder.itemView.setOnClickListener(clickHandler);
                }
                return holder;
        }
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_EXTRA_VIEW:
                if (extraViewCallback != null) {
                    extraViewCallback.bindViewHolder(holder, position);
                }
                break;
            case TYPE_LOAD_MORE:
                LoadMoreView loadMoreView = ((LoadMoreViewHolder) holder).loadMoreView;
                // Any other value leaves the view in the state it already shows.
                switch (loadMoreState) {
                    case 1:
                        loadMoreView.setState(1);
                        break;
                    case 2:
                        loadMoreView.setState(2);
                        break;
                    case 3:
                        loadMoreView.setState(3);
                        break;
                }
                break;
            default:
                // Subclasses bind by index into items, with the header offset already removed.
                onBindItemViewHolder(holder, toDataPosition(position));
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager that is set before the adapter is attached gets this span
        // lookup.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header and footer fill a whole grid row; data rows use getSpanSize2, which
                    // gives one column unless overridden.
                    return (getItemViewType(position) == TYPE_EXTRA_VIEW || getItemViewType(position) == TYPE_LOAD_MORE) ? gridManager.getSpanCount() : getSpanSize2(gridManager, position);
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            // Staggered grids have no span lookup, so full width is set on each holder as it
            // appears. Example: FOOTER_MODE with 5 items puts the footer at layout position 5.
            if (extraViewMode == HEAD_MODE) {
                p.setFullSpan(holder.getLayoutPosition() == 0);
            } else if (extraViewMode == FOOTER_MODE) {
                p.setFullSpan(holder.getLayoutPosition() == items.size());
            } else if (extraViewMode == HEAD_FOOTER_MODE) {
                // In this mode the footer comes after the header as well, so 5 items put it at
                // position 6.
                if (holder.getLayoutPosition() == 0 || holder.getLayoutPosition() == items.size() + 1) {
                    p.setFullSpan(true);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header check runs first, so in HEAD_FOOTER_MODE with no items, position 0 is the
        // header and position 1 is the footer.
        if (position == 0 && (extraViewMode == HEAD_MODE || extraViewMode == HEAD_FOOTER_MODE)) {
            return TYPE_EXTRA_VIEW;
        }
        // Example: FOOTER_MODE with 3 items gives a count of 4, so position 3 is the footer.
        if (position + 1 == getItemCount() && (extraViewMode == FOOTER_MODE || extraViewMode == HEAD_FOOTER_MODE)) {
            return TYPE_LOAD_MORE;
        }
        return NORMAL;
    }

    /**
     * Column count for a data row in a GridLayoutManager; subclasses may override it, and the
     * header and footer never reach it.
     */
    public int getSpanSize2(GridLayoutManager gridManager, int position) {
        return 1;
    }

    /**
     * Converts an adapter position to an index into items. Example: in HEAD_MODE, position 3 gives
     * index 2. Footer modes need no shift because the footer comes after all items.
     */
    private int toDataPosition(int position) {
        if ((extraViewMode == HEAD_MODE || extraViewMode == HEAD_FOOTER_MODE)) {
            return position - 1;
        }
        return position;
    }

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // Each header or footer adds one row: 3 items give 4 in HEAD_MODE or FOOTER_MODE and 5 in
        // HEAD_FOOTER_MODE.
        if (extraViewMode == FOOTER_MODE || extraViewMode == HEAD_MODE) {
            return items.size() + 1;
        } else if (extraViewMode == HEAD_FOOTER_MODE) {
            return items.size() + 2;
        }
        return items.size();
    }

    public int getDataCount() {
        return items.size();
    }

    /**
     * Returns the live list, so changes made through it are not reported to the RecyclerView.
     */
    public final List<T> getItems() {
        return items;
    }

    public final void appendItems(List<T> list) {
        // Null or empty input is ignored, and nothing is notified.
        if (EmptyUtils.isNotEmpty(list)) {
            // First inserted adapter position: with a header and 3 existing items, the new rows
            // start at 4, which keeps the footer after them.
            int start = items.size() + ((extraViewMode == HEAD_MODE || extraViewMode == HEAD_FOOTER_MODE) ? 1 : 0);
            items.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }

    /**
     * Takes an adapter position; positions at or past getItemCount are ignored.
     */
    public void refreshItem(int position) {
        if (getItemCount() > position) {
            notifyItemChanged(position);
        }
    }

    /**
     * Takes an adapter position, such as the one passed to the click listeners, and removes the
     * header offset.
     */
    public final T getItem(int position) {
        return items.get(toDataPosition(position));
    }

    public final void setItems(List<T> list) {
        // If items itself were passed, clearItems would empty it before appendItems reads it, so a
        // copy is taken first.
        if (list == items) {
            list = new ArrayList<T>(list);
        }
        clearItems();
        appendItems(list);
    }

    public final void clearItems() {
        // Nothing is notified when the list is already empty.
        if (EmptyUtils.isEmpty(items)) {
            return;
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void setLoadMoreState(int loadMoreState, boolean needRefresh) {
        // Only modes with a footer store the state; NORMAL and HEAD_MODE ignore it.
        if (extraViewMode != NORMAL && extraViewMode != HEAD_MODE) {
            this.loadMoreState = loadMoreState;
            if (needRefresh) {
                // The footer is the last adapter position.
                refreshItem(getItemCount() - 1);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setExtraViewCallback(ExtraViewCallback callback) {
        this.extraViewCallback = callback;
    }

    /**
     * Holder for the loadmore_foot layout; it exposes the LoadMoreView found by its id.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreView loadMoreView;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadMoreView = (LoadMoreView) itemView.findViewById(R.id.ldf_load);
        }
    }

    public static abstract class ItemClickHandler implements View.OnClickListener {

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
            // Passes the adapter position, which includes any header offset; getItem converts it.
            // After the listener runs, the click is reported to the Sensors Data tracker.
            onClickItem(holder.getAdapterPosition(), holder.getItemId());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        public abstract void onClickItem(int position, long id);
    }

    public static abstract class ItemLongClickHandler implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
            // The subclass result is returned unchanged, so true consumes the long press.
            return onLongClickItem(holder.getAdapterPosition(), holder.getItemId());
        }

        public abstract boolean onLongClickItem(int position, long id);
    }

}
