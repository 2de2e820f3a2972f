package com.dalviria.easyandroid.view.recyclerview.adapter.delegate;

import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

/**
 * One row type of a BannerDataAdapter. The adapter asks isForViewType first and then, for the
 * binder that matched, getLayoutId, which is also the view type.
 */
public interface ItemBinder<T> {
    int getLayoutId();

    boolean isForViewType(T item, int position);

    void convert(BannerIndicatorViewHolder holder, T item, int position);
}
