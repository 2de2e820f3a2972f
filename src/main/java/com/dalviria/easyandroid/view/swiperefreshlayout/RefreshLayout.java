/*
 * Adds load-more behavior to the swipe-to-refresh container for a bound RecyclerView. Binding adds
 * a footer view when the adapter is a FooterAdapter and registers a scroll listener: onScrolled
 * records whether the end of the list is near, and the next scroll-state change starts a load if
 * loading is enabled and none is running. Starting a load shows the footer and calls the
 * LoadListener; the caller must later pass false to setLoading before another load can start. An
 * optional AppBarLayout turns pull-to-refresh off whenever it is partly collapsed.
 */
package com.dalviria.easyandroid.view.swiperefreshlayout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.ui.recycler.adapter.footer.FooterAdapter;

public class RefreshLayout extends SwipeRefreshLayout {
    /**
     * Set only when the bound adapter is a FooterAdapter; every footer update below is skipped
     * while it is null.
     */
    private View footerView;
    private LoadListener loadListener;
    /* whether scrolling to the end may start loading more */
    private boolean loadEnabled = false;
    /* start loading a little before the last item is reached */
    private boolean preloadEnabled = true;
    /* if finish setLoadMore, this flag will be true */
    private boolean loadingMore = false;
    /* determine whether RecyclerView is scrolled to the last item */
    private boolean shouldLoadMore = false;

    public RefreshLayout(Context context) {
        this(context, null);
        init();
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化
     */
    public void init() {
        // In the layout editor the color and offset setup is skipped.
        if (isInEditMode()) {
            return;
        }
        setColorSchemeResources(R.color.easy_action_color);
        // Sets the refresh spinner's start and end offsets from two dimension resources; false
        // means the spinner does not scale while it is pulled.
        setProgressViewOffset(false,getResources().getDimensionPixelSize(R.dimen.easy_dp_40),
                getResources().getDimensionPixelSize(R.dimen.easy_dp_60));
    }


    public void bindRecyclerView(RecyclerView recyclerView, LoadListener loadListener) {
        bindRecyclerViewWithAppBar(recyclerView,null,loadListener);
    }
    /**
     * 绑定RecyclerView
     *
     * @param recyclerView
     */
    public void bindRecyclerViewWithAppBar(RecyclerView recyclerView,View appbarView, LoadListener loadListener) {
        this.loadListener = loadListener;
        if (recyclerView != null) {
            // The adapter is read here and on every scroll, so it must be set before binding or
            // binding fails at once.
            if(recyclerView.getAdapter()==null){
                throw new IllegalArgumentException("recyclerview adapter must not be null");
            }
            if(recyclerView.getAdapter() instanceof FooterAdapter){
                // Inflated with this layout as parent only for layout params; the footer is handed
                // to the adapter, not attached here.
                footerView = LayoutInflater.from(getContext()).inflate(R.layout.common_list_footer,this,false);
                ((FooterAdapter) recyclerView.getAdapter()).addFooterView(footerView);
            }

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Runs on scroll-state changes using the flag the last onScrolled left. The
                    // flag is cleared before loading, and loadingMore blocks repeats until the
                    // caller ends the load.
                    if (shouldLoadMore && !loadingMore) {
                        if(isLoadEnabled()){
                            shouldLoadMore = false;
                            setLoading(true);
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int FooterCount = (recyclerView.getAdapter() instanceof FooterAdapter)?((FooterAdapter) recyclerView.getAdapter()).getFooterCount():0;
                        int spanCount = layoutManager instanceof GridLayoutManager?((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount():1;
                        int position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        // The threshold subtracts footers, one row of spans and, with preload, two
                        // more items. Example: 22 items including one footer in a linear list with
                        // preload gives 22 - 1 - 1 - 2 = 18, so showing position 18 triggers; a
                        // three-span grid gives 22 - 1 - 3 - 2 = 16.
                        shouldLoadMore = position >= recyclerView.getAdapter().getItemCount() - FooterCount - spanCount-(preloadEnabled?2:0);
                    } else {
                        // Other layout managers fall back to checking whether the list can still
                        // scroll down.
                        shouldLoadMore = !ViewCompat.canScrollVertically(recyclerView, 1);
                    }
                }
            });
        }

        if(appbarView != null){
            if(appbarView instanceof AppBarLayout){
                ((AppBarLayout) appbarView).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        // An offset of zero means the app bar is fully expanded; any negative
                        // offset turns refresh off.
                        if(offset>=0){
                            setRefreshEnabled(true);
                        }else{
                            setRefreshEnabled(false);
                        }
                    }
                });
            }else{
                // The RecyclerView scroll listener is already registered when this throws.
                throw new IllegalArgumentException("view is not a appBarLayout");
            }
        }
    }

    public boolean isRefreshEnabled(){
        return isEnabled();
    }

    public boolean isPreloadEnabled(){
        return preloadEnabled;
    }

    public void setLoadEnabled(boolean enabled) {
        this.loadEnabled = enabled;
    }

    /**
     * Does nothing without a footer view, so then loading can only be switched with
     * setLoadEnabled. true stops further loads and shows the end text; false allows loads again
     * and restores the progress indicator and loading text.
     */
    public void setLoadFinished(boolean finished) {
        if (footerView != null) {
            if (finished) {
                this.loadEnabled = false;
                footerView.setVisibility(View.VISIBLE);
                ViewUtils.setVisibility(footerView,R.id.common_list_footer_progressbar,View.GONE);
                ViewUtils.setTextColorRes(footerView,R.id.common_list_footer_text,R.color.easy_item_second_text);
                ViewUtils.setText(footerView,R.id.common_list_footer_text,
                        getContext().getString(R.string.list_loading_finish));
            } else {
                this.loadEnabled = true;
                ViewUtils.setVisibility(footerView,R.id.common_list_footer_progressbar,View.VISIBLE);
                ViewUtils.setTextColorRes(footerView,R.id.common_list_footer_text,R.color.easy_action_color);
                ViewUtils.setText(footerView,R.id.common_list_footer_text,
                        getContext().getString(R.string.list_loading));
            }
        }
    }

    public void setLoading(boolean loading) {
        setLoadingMore(loading);
    }

    /**
     * Passing false also makes the footer invisible, so call setLoading(false) before
     * setLoadFinished(true) or the end text is hidden.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (this.loadingMore) {
            // The listener runs inside this call, after loadingMore is already true.
            if(footerView != null)footerView.setVisibility(View.VISIBLE);
            if (loadListener != null) {
                loadListener.onLoad();
            }
        } else {
            if(footerView != null)footerView.setVisibility(View.INVISIBLE);
        }
    }

    public void setPreloadEnable(boolean enable){
        preloadEnabled = enable;
    }

    public void setRefreshEnabled(boolean enable){
        setEnabled(enable);
    }

    public boolean isLoadEnabled() {
        return loadEnabled;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }
}
