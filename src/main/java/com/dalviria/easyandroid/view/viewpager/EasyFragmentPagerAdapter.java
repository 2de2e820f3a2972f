/*
 * Holds a list of data items and lets FragmentPagerAdapter ask for pages by position; getItem
 * hands each request to the subclass's createFragment, and setDataList swaps in a new list and
 * tells the pager to refresh.
 */
package com.dalviria.easyandroid.view.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment page per data item unless getCount is overridden. Pages are made by createFragment.
 */
public abstract class EasyFragmentPagerAdapter<T> extends FragmentPagerAdapter {
    protected List<T> dataList = new ArrayList<>();

    public EasyFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public int getCount() {
        return getDataCount();
    }

    public int getDataCount() {
        return dataList.size();
    }

    public T getDataItem(int position) {
        return dataList.get(position);
    }

    public void setDataList(List<T> dataList) {
        // The caller's list is kept as given, not copied, so later changes to that list show up in
        // getCount through getDataCount.
        this.dataList = dataList;
        notifyDataSetChanged();
    }
}
