/*
 * Holds the rows of an Android list adapter in one list that the adapter owns. Each method that
 * changes the list calls notifyDataSetChanged, so attached list views redraw. Subclasses supply
 * the row views.
 */
package com.welrovex.danke.base;

import android.widget.BaseAdapter;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {

    private List<T> items;

    public ItemListAdapter() {
        super();
        // The field has no initializer, so the list is always created here and starts empty.
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // An out-of-range position returns null instead of throwing. For example, position 3 of a
        // 3-item list gives null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getItems() {
        // Returns the adapter's own list, so changes made through it skip notifyDataSetChanged.
        return items;
    }

    public void replaceItem(int position, T item) {
        // Only an empty list is guarded. For any other list, List.set still throws on a position
        // outside 0 to size-1.
        if (items.isEmpty()) {
            return;
        }
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void addItems(List<T> moreItems) {
        if (EmptyUtils.isEmpty(moreItems)) {
            return;
        }
        ensureItemsList();
        items.addAll(moreItems);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (items.contains(item)) {
            // remove(Object) drops only the first equal element when duplicates exist.
            items.remove(item);
            notifyDataSetChanged();
        }
    }

    public void replaceAllItems(List<T> moreItems) {
        if (moreItems == items) {
            // A copy is needed when the caller passes the adapter's own list, since clearItems
            // would empty it before addItems reads it.
            moreItems = new ArrayList<>(moreItems);
        }
        clearItems();
        addItems(moreItems);
    }

    public void clearItems() {
        if (items == null || items.isEmpty()) {
            return;
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void ensureItemsList()
    {
        if (items == null) {
            items = new ArrayList<>();
        }

    }
    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids shift when items are added or removed.
        return position;
    }
}
