package com.dalviria.easyandroid.widget.recycler.adapter.banner;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.ui.recycler.adapter.footer.FooterAdapter;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinderManager;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are header views, then the items, then footer views. Each item is drawn by the first
 * ItemBinder that accepts it, and that binder's layout id is the row's view type. Positions given
 * to the binders count the headers, while getItem takes an index into the items.
 */
public class BannerDataAdapter<T> extends RecyclerView.Adapter<BannerIndicatorViewHolder> implements FooterAdapter {
    private static final int TYPE_HEADER = 100000;
    private static final int TYPE_FOOTER = 200000;

    protected EasyActivity activity;
    protected ItemBinderManager<T> itemBinderManager = new ItemBinderManager<>();
    /**
     * When false, footer views are kept but not shown.
     */
    protected boolean footerEnabled = true;

    private List<T> items;
    private List<View> headerViews = new ArrayList<>();
    private List<View> footerViews = new ArrayList<>();
    /**
     * The last page loaded, 0 before the first one.
     */
    private int page;

    public BannerDataAdapter(EasyActivity activity) {
        this(activity, null);
    }

    public BannerDataAdapter(EasyActivity activity, List<T> items) {
        this.activity = activity;
        setItems(items);
    }

    public void addItemBinder(ItemBinder<T> itemBinder) {
        itemBinderManager.addItemBinder(itemBinder);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        notifyDataSetChanged();
    }

    @Override
    public void addFooterView(View view) {
        footerViews.add(view);
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    @Override
    public int getFooterCount() {
        return footerEnabled ? footerViews.size() : 0;
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int index) {
        return items.get(index);
    }

    /**
     * The list is copied; null gives an empty list.
     */
    public void setItems(List<T> items) {
        this.items = new ArrayList<>();
        addItems(items);
    }

    /**
     * Keeps at most max items, for example the first 4 of 5.
     */
    public void setItems(List<T> items, int max) {
        this.items = new ArrayList<>();
        addItems(items, max);
    }

    public void addItems(List<T> items) {
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends until the adapter holds max items.
     */
    public void addItems(List<T> items, int max) {
        for (int i = 0; items != null && i < items.size() && this.items.size() < max; i++) {
            this.items.add(items.get(i));
        }
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void insert(int index, T item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return EasyHttp.getPageSize(activity);
    }

    /**
     * Page 1 replaces the items and a later page is appended.
     */
    public void setPageData(List<T> items, int page) {
        this.page = page;
        if (page <= 1) {
            setItems(items);
        } else {
            addItems(items);
        }
    }

    /**
     * Applies one page result. Both spinners stop. On success the page is merged, the list is
     * shown, and loading more ends once a page comes back shorter than the page size; an empty
     * list shows "暂无数据" with the retry. A failed first page shows the message with the retry,
     * a failed later page only a toast, and getPage stays where it was.
     */
    public void showResult(EasyActivity activity, LoadingLayout loadingLayout, RefreshLayout refreshLayout, RecyclerView recyclerView, int code, String message, List<T> list, int page, View.OnClickListener retry) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (code == 0) {
            setPageData(list, page);
            recyclerView.setVisibility(View.VISIBLE);
            refreshLayout.setLoadFinished(list == null || list.size() < getPageSize());
            if (items.size() > 0) {
                loadingLayout.hide();
            } else {
                loadingLayout.showError("暂无数据", retry);
            }
        } else if (page <= 1) {
            loadingLayout.showError(message, retry);
        } else {
            ToastUtils.showToast(activity, message);
        }
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + items.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return TYPE_HEADER + position;
        }
        if (position >= getHeaderCount() + items.size()) {
            return TYPE_FOOTER + position - getHeaderCount() - items.size();
        }
        return itemBinderManager.getItemBinder(getItem(position - getHeaderCount()), position).getLayoutId();
    }

    @NonNull
    @Override
    public BannerIndicatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headerViews.size()) {
            return new BannerIndicatorViewHolder(activity, headerViews.get(viewType - TYPE_HEADER));
        }
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + footerViews.size()) {
            return new BannerIndicatorViewHolder(activity, footerViews.get(viewType - TYPE_FOOTER));
        }
        return new BannerIndicatorViewHolder(activity, LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BannerIndicatorViewHolder holder, int position) {
        if (position < getHeaderCount() || position >= getHeaderCount() + items.size()) {
            return;
        }
        T item = getItem(position - getHeaderCount());
        itemBinderManager.getItemBinder(item, position).convert(holder, item, position);
    }

    /**
     * In a grid, header and footer views take a whole row.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position < getHeaderCount() || position >= getHeaderCount() + items.size()) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return spanSizeLookup.getSpanSize(position);
                }
            });
        }
    }
}
