package com.dalviria.easyandroid.view.recyclerview.adapter.delegate;

import android.util.SparseArray;

/**
 * Binders are keyed by the order they were added in, 0 for the first. Removing one leaves the
 * keys of the others unchanged, and the first binder that accepts an item wins.
 */
public class ItemBinderManager<T> {
    private SparseArray<ItemBinder<T>> itemBinders = new SparseArray<>();
    private int nextKey;

    public void addItemBinder(ItemBinder<T> itemBinder) {
        itemBinders.put(nextKey++, itemBinder);
    }

    public void removeItemBinder(int key) {
        itemBinders.remove(key);
    }

    public ItemBinder<T> getItemBinder(T item, int position) {
        for (int i = 0; i < itemBinders.size(); i++) {
            if (itemBinders.valueAt(i).isForViewType(item, position)) {
                return itemBinders.valueAt(i);
            }
        }
        throw new IllegalArgumentException("No ItemBinder for the item at position " + position);
    }
}
