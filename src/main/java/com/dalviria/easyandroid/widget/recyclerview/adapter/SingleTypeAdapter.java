/*
 * Registers in the constructor one ItemBinder that accepts every item and returns the given layout
 * id, so BannerDataAdapter uses that id as the only item view type and sends each bind to the
 * abstract convert.
 */
package com.dalviria.easyandroid.widget.recyclerview.adapter;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recycler.adapter.banner.BannerDataAdapter;

import java.util.List;

/**
 * Every item uses the one layout and is bound by convert.
 */
public abstract class SingleTypeAdapter<T> extends BannerDataAdapter<T> {

    public SingleTypeAdapter(EasyActivity activity, int layoutId) {
        this(activity, layoutId, null);
    }

    public SingleTypeAdapter(EasyActivity activity, final int layoutId, List<T> items) {
        super(activity, items);
        addItemBinder(new ItemBinder<T>() {
            @Override
            public int getLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Accepting every item makes this binder the match for all items; a binder added
                // later through addItemBinder is never chosen, since the first accepting binder
                // wins.
                return true;
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, T item, int position) {
                SingleTypeAdapter.this.convert(holder, item, position);
            }
        });
    }

    public abstract void convert(BannerIndicatorViewHolder holder, T item, int position);
}
