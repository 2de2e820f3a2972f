/*
 * Runs a swipeable intro made from a list of layout ids, one page per id, then hands off to a main
 * activity. onCreate takes the target from an "activity" extra, or else from whatever resolves
 * action "cn.drabevex.MAIN". The pages come from a "layoutIds" extra or from four built-in
 * layouts. A scroll listener shows the done button on the last page. The done button and the
 * select keys call onNextClick, which moves one page forward, or calls startMainActivity on the
 * last page; the skip button calls startMainActivity directly.
 */
package com.dalviria.easyandroid.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;
import com.dalviria.easyandroid.widget.recycler.adapter.banner.BannerDataAdapter;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;

import java.util.ArrayList;
import java.util.List;

public class EasyIntroActivity extends EasyActivity implements View.OnClickListener {
    private EasyBannerLayout mEasyBanner;
    /**
     * Assigned after the scroll listener is registered, so the listener checks it for null.
     */
    private IntroPageAdapter mAdapter;
    /**
     * Stays null when no target class resolves or the resolved intent is unavailable;
     * startMainActivity then only finishes.
     */
    private Intent mIntent;

    /**
     * Each id is both a banner item and the layout inflated for that page.
     */
    private int[] mLayoutIds;

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.intro_jump) {
            startMainActivity();
        }
        if (v.getId() == R.id.intro_bottom_done) {
            onNextClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_layout);

        ViewUtils.setOnClickListener(this, R.id.intro_jump, this);
        ViewUtils.setOnClickListener(this, R.id.intro_bottom_done, this);

        mEasyBanner = (EasyBannerLayout) ViewUtils.findActivityView(this, R.id.intro_easy_banner_layout);
        // Passing the screen's width and height as the ratio sizes each page to the display's
        // proportions.
        mEasyBanner.setRatio(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        mEasyBanner.getEasyBannerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll callbacks may arrive before mAdapter is assigned below, so they are
                // ignored until then.
                if (mAdapter != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        // The done button only shows on the last page
                        if (((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() >= mAdapter.getItemCount() - 1) {
                            ViewUtils.setVisibility(EasyIntroActivity.this, R.id.intro_bottom_done, View.VISIBLE);
                        } else {
                            ViewUtils.setVisibility(EasyIntroActivity.this, R.id.intro_bottom_done, View.INVISIBLE);
                        }
                    }
                }
            }
        });

        mAdapter = new IntroPageAdapter(this);
        mEasyBanner.setEasyBannerAdapter(mAdapter);

        if (getIntent().hasExtra("activity")) {
            // The extra is a class name resolved in this app's package; with
            // FLAG_ACTIVITY_CLEAR_TOP, an existing instance's activities above it are cleared. The
            // intent is kept only if IntentUtils finds it launchable.
            Intent intent = (new Intent()).setClassName(this, getIntent().getStringExtra("activity")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (IntentUtils.isIntentAvailable(EasyIntroActivity.this, intent)) {
                mIntent = intent;
            }
        } else {
            // Without an extra, the first activity that handles action "cn.drabevex.MAIN" with the
            // default category is used.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(new Intent("cn.drabevex.MAIN"), PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                Intent intent = (new Intent()).setClassName(this, resolveInfo.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (IntentUtils.isIntentAvailable(EasyIntroActivity.this, intent)) {
                    mIntent = intent;
                }
            }
        }
        if (getIntent().hasExtra("layoutIds")) {
            // The caller's array sets both the number and the order of the pages.
            mLayoutIds = getIntent().getIntArrayExtra("layoutIds");
        } else {
            mLayoutIds = new int[]{R.layout.intro_silde1, R.layout.intro_silde2, R.layout.intro_silde3, R.layout.intro_silde4};
        }
        List<Integer> data = new ArrayList<>();
        // A null array leaves the list empty.
        for (int i = 0; mLayoutIds != null && i < mLayoutIds.length; i++) {
            data.add(mLayoutIds[i]);
        }
        mEasyBanner.setItems(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, gamepad A and D-pad center act as Next. Returning false reports the key as not
        // handled; the view argument is unused, so null is passed.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            onNextClick(null);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    class IntroPageAdapter extends BannerDataAdapter<Integer> {
        public IntroPageAdapter(EasyActivity context) {
            super(context);
            this.addItemBinder(new ItemBinder<Integer>() {
                // Written by isForViewType and read by getLayoutId, so the two calls must stay
                // paired for each item.
                private int currentPosition;

                @Override
                public void convert(BannerIndicatorViewHolder viewHolder, Integer model, int position) {

                }

                @Override
                public boolean isForViewType(Integer model, int position) {
                    // getLayoutId reads the position recorded here, so it relies on isForViewType
                    // having just matched the item being inflated.
                    if (model == getItem(position)) {
                        currentPosition = position;
                        return true;
                    }
                    return false;
                }

                // Each item is itself the layout id of its page
                @Override
                public int getLayoutId() {
                    return getItem(currentPosition);
                }
            });
        }
    }

    public void onNextClick(View view) {
        // With 4 pages, a selected position of 3 starts the main activity, while 1 scrolls
        // smoothly to page 2.
        if (mEasyBanner.getEasyBannerIndicatorAdapter().getSelectedPosition() == mEasyBanner.getEasyBannerAdapter().getItems().size() - 1) {
            startMainActivity();
        } else {
            mEasyBanner.getEasyBannerView().smoothScrollToPosition(mEasyBanner.getEasyBannerIndicatorAdapter().getSelectedPosition() + 1);
        }
    }

    public void startMainActivity() {
        // The target is started before this activity finishes; both branches finish with the same
        // fade animations.
        if (mIntent != null) {
            startActivity(mIntent);
            finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
        } else {
            finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
        }
    }

}
