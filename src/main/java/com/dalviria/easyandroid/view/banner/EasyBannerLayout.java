/*
 * Hosts a horizontally paging banner list with a row of indicator dots beneath it, and can turn
 * the same list into a scrolling text marquee. Callers attach a BannerDataAdapter, then feed it
 * data through setItems or addItems. Those calls run setupBanner, which sizes the indicator,
 * attaches a page snap helper and a scroll listener, and starts auto-play. The scroll listener
 * keeps the indicator's selected position on the first fully visible page, and stops or restarts
 * auto-play as scrolling starts or goes idle. Auto-play is a single runnable posted on this view:
 * it scrolls one page past the selected position and reposts itself while the stored interval is
 * positive.
 */
package com.dalviria.easyandroid.view.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.widget.recycler.adapter.banner.BannerDataAdapter;
import com.dalviria.easyandroid.view.squareview.SquareRelativeLayout;

import java.util.List;

public class EasyBannerLayout extends SquareRelativeLayout {
    private RecyclerView indicatorView;
    private RecyclerView bannerView;
    private BannerDataAdapter<?> bannerAdapter;
    private BannerIndicatorAdapter indicatorAdapter;
    /**
     * Delay in milliseconds between auto-play steps; once scheduleAutoPlay stores a non-positive
     * value, the runnable stops reposting.
     */
    private long autoPlayInterval;
    /**
     * Set true by setEasyBannerAdapter and false by setupMarquee; setupBanner shows the indicator
     * only while it is true and there are at least two items.
     */
    private boolean indicatorEnabled;
    private PagerSnapHelper snapHelper;
    /**
     * Kept so the listener added by an earlier setupBanner call can be removed before a new one is
     * added.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public EasyBannerLayout(Context context) {
        super(context);
        initView();
    }

    public EasyBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only drops the pending auto-play runnable; the stored interval stays, so an idle scroll or
     * setupBanner can schedule it again.
     */
    public void stopAutoPlay() {
        removeCallbacks(autoPlayRunnable);
    }


    /**
     * 设置完bannerAdapter和indicatorAdapter后，可以调用这个方法
     */
    public void setupBanner() {
        // Needs both lists inflated and a banner adapter set; the indicator adapter is also used
        // below, and initView installs one.
        if (indicatorView == null || bannerView == null || bannerAdapter == null) {
            return;
        }
        stopAutoPlay();
        // The indicator, snap helper and listener are rebuilt only when the item count changed, so
        // a repeat call with the same count just restarts auto-play.
        if (bannerAdapter.getItems().size() != indicatorAdapter.getItemCount()) {
            // Reads the flag and the new count before the indicator is resized: a single item or
            // marquee mode hides the dots.
            indicatorView.setVisibility(indicatorEnabled && bannerAdapter.getItems().size() > 1 ? View.VISIBLE : View.GONE);

            indicatorAdapter.setItemCount(bannerAdapter.getItems().size());
            // PagerSnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so
            // the one left by an earlier helper is cleared first, with its scroll listener and ours.
            if (snapHelper != null) {
                snapHelper.attachToRecyclerView(null);
                bannerView.removeOnScrollListener(scrollListener);
            }
            bannerView.setOnFlingListener(null);
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(bannerView);
            bannerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        // This is -1 while no page is fully in view, as in the middle of a swipe,
                        // so the selection moves only once a page sits fully on screen.
                        int pos = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        if (pos > -1 && pos != indicatorAdapter.getSelectedPosition()) {
                            indicatorAdapter.setSelectedPosition(pos);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Any drag or fling cancels the pending step, and going idle posts a fresh
                    // one, so a user swipe resets the full interval.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scheduleAutoPlay(autoPlayInterval);
                    } else {
                        stopAutoPlay();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        }

        // Runs on every call, including when the count is unchanged, so new data restarts the
        // countdown.
        scheduleAutoPlay(autoPlayInterval);
    }

    private Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (bannerView != null) {
                // Targets the page after the one the indicator marks; with pages 0 to 2 and page 1
                // selected, the banner moves to page 2.
                bannerView.smoothScrollToPosition(indicatorAdapter.getSelectedPosition() + 1);
            }
            // Reposting from inside run keeps the cycle going without another schedule call; the
            // interval is re-read each time, so storing zero ends the loop after the current step.
            if (autoPlayInterval > 0) {
                EasyBannerLayout.this.postDelayed(this, autoPlayInterval);
            }
        }
    };

    public BannerDataAdapter<?> getEasyBannerAdapter() {
        return bannerAdapter;
    }

    public BannerIndicatorAdapter getEasyBannerIndicatorAdapter() {
        return indicatorAdapter;
    }

    public RecyclerView getEasyBannerIndicatorView() {
        return indicatorView;
    }

    public RecyclerView getEasyBannerView() {
        return bannerView;
    }

    public void setEasyBannerAdapter(BannerDataAdapter<?> bannerAdapter) {
        if (bannerView != null) {
            // Attaching a banner adapter re-enables the indicator even after setupMarquee turned
            // it off, so the order of these two calls matters.
            indicatorEnabled = true;
            this.bannerAdapter = bannerAdapter;
            bannerView.setAdapter(this.bannerAdapter);
        }
    }

    public void setEasyBannerIndicatorAdapter(BannerIndicatorAdapter indicatorViewAdapter) {
        if (indicatorView != null) {
            this.indicatorAdapter = indicatorViewAdapter;
            indicatorView.setAdapter(this.indicatorAdapter);
        }
    }

    /**
     * Ignored until a banner adapter is attached; otherwise it replaces the data, resizes the
     * indicator, restarts auto-play, then requests the images.
     */
    public void setItems(List items) {
        if (bannerAdapter != null) {
            bannerAdapter.setItems(items);
            setupBanner();
            loadImages();
        }
    }

    /**
     * Same as setItems but appends, so setupBanner grows the indicator to the new total.
     */
    public void addItems(List items) {
        if (bannerAdapter != null) {
            bannerAdapter.addItems(items);
            setupBanner();
            loadImages();
        }
    }

    /**
     * Called from both constructors; it installs an indicator adapter but no banner adapter, so
     * setEasyBannerAdapter must come before any data call.
     */
    public void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.easy_banner_layout, this, true);
        indicatorView = (RecyclerView) ViewUtils.findChildView(view, R.id.easy_banner_indicator);
        indicatorView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        setEasyBannerIndicatorAdapter(new BannerIndicatorAdapter());

        bannerView = (RecyclerView) ViewUtils.findChildView(view, R.id.easy_banner_view);
        bannerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    }

    /**
     * Needs a non-null banner adapter, which its callers check. Each EasyBanner item has its
     * getBanner() value requested through ImageLoader, and each String item is requested as is;
     * other item types are skipped.
     */
    public void loadImages() {
        for (int i = 0; i < bannerAdapter.getItems().size(); i++) {
            Object item = bannerAdapter.getItems().get(i);
            if (item instanceof EasyBanner) {
                ImageLoader.with(getContext())
                        .load(((EasyBanner) item).getBanner())
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {

                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholderDrawable) {

                            }
                        });
            }
            if (item instanceof String) {
                ImageLoader.with(getContext())
                        .load(item)
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {

                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholderDrawable) {

                            }
                        });
            }
        }
    }

    /**
     * 隐藏导航
     */
    public void hideIndicator() {
        if (indicatorView != null) {
            indicatorView.setVisibility(GONE);
        }
    }

    /**
     * 设置滚动文字，默认竖直方向滚动
     * @param title
     * @param speed 滚动速度
     */
    public void setupMarquee(String title, float speed) {
        setupMarquee(title, speed, RecyclerView.VERTICAL);
    }

    public void startAutoPlay(long interval) {
        // A single page never auto-plays; with zero or one item this cancels any pending step
        // instead.
        if (bannerAdapter.getItems().size() > 1) {
            scheduleAutoPlay(interval);
        } else {
            stopAutoPlay();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupMarquee(String title, final float speed, final int orientation) {
        // Clearing the flag keeps a later setupBanner from showing the indicator again.
        indicatorEnabled = false;
        if (bannerView != null) {
            ViewUtils.setVisibility(this, R.id.easy_banner_toutiao_title, View.VISIBLE);
            ViewUtils.setText(this, R.id.easy_banner_toutiao_title, title);

            int padding = getResources().getDimensionPixelSize(R.dimen.easy_dp_15);
            // Uses the easy_dp_15 dimension on the left and right, and resets top and bottom
            // padding to zero.
            setPadding(padding, 0, padding, 0);

            bannerView.setOnTouchListener(null);
            bannerView.setNestedScrollingEnabled(false);
            // Replaces the horizontal layout manager from initView with one in the given
            // orientation, which is vertical for the two-argument overload.
            bannerView.setLayoutManager(new LinearLayoutManager(getContext(), orientation, false) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    RecyclerView.SmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            // Dividing the time per pixel by speed scales the scroll rate: speed 2
                            // halves the time per pixel, so each step scrolls twice as fast, and
                            // 0.5 makes it half as fast.
                            return super.calculateSpeedPerPixel(displayMetrics) / speed;
                        }
                    };
                    linearSmoothScroller.setTargetPosition(position);
                    startSmoothScroll(linearSmoothScroller);
                }
            });
        }
        if (indicatorView != null) {
            indicatorView.setVisibility(View.GONE);
        }
    }

    public void scheduleAutoPlay(long interval) {
        // A hidden banner cancels auto-play without storing the new interval, so a later idle
        // scroll uses the previous interval.
        if (getVisibility() != VISIBLE) {
            stopAutoPlay();
            return;
        }
        // A non-positive interval stops auto-play and is stored, so a later idle scroll or
        // setupBanner does not start it again.
        if (interval <= 0) {
            this.autoPlayInterval = interval;
            stopAutoPlay();
            return;
        }
        this.autoPlayInterval = interval;

        // Removing first keeps at most one runnable queued, so repeated calls reset the countdown
        // instead of stacking steps.
        removeCallbacks(autoPlayRunnable);
        postDelayed(autoPlayRunnable, autoPlayInterval);
    }
}
