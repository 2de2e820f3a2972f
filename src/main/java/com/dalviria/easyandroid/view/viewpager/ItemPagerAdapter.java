/*
 * Keeps items in its own list and shows one page per item. setData merges a page result into that
 * list and drives the LoadingLayout and ViewPager. instantiateItem inflates layoutId into the
 * container, binds it through the subclass's bindItem and returns the view itself as the page key,
 * which isViewFromObject compares and destroyItem removes.
 */
package com.dalviria.easyandroid.view.viewpager;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Each page is the layout inflated anew and filled by bindItem.
 */
public abstract class ItemPagerAdapter<T> extends PagerAdapter {
    /**
     * Used as the inflater's context for pages; setData takes its own activity argument for the
     * toast.
     */
    protected EasyActivity activity;
    private int layoutId;
    private List<T> items = new ArrayList<>();

    public ItemPagerAdapter(EasyActivity activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
    }

    public abstract void bindItem(View view, T item, int position);

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Applies one page result the way BannerDataAdapter.showResult does: page 1 replaces the
     * items, a later page is appended, and an empty result shows "暂无数据" with the retry.
     */
    public void setData(EasyActivity activity, LoadingLayout loadingLayout, ViewPager viewPager, int code, String message, List<T> list, int page, View.OnClickListener retry) {
        if (code == 0) {
            // Any page of 0 or below also counts as the first page and clears the items, so a
            // refresh sent as page 0 replaces the list.
            if (page <= 1) {
                items.clear();
            }
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
            viewPager.setVisibility(View.VISIBLE);
            if (items.size() > 0) {
                loadingLayout.hide();
            } else {
                loadingLayout.showError("暂无数据", retry);
            }
        } else if (page <= 1) {
            // A failed first page leaves the items already held in place and lets the overlay show
            // the message with the retry.
            loadingLayout.showError(message, retry);
        } else {
            ToastUtils.showToast(activity, message);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every data change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false so the view is added explicitly below; a new view is inflated for
        // every page and none is reused.
        View view = LayoutInflater.from(activity).inflate(layoutId, container, false);
        bindItem(view, getItem(position), position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
