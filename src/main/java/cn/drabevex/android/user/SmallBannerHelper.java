/*
 * Builds a one-item, auto-playing banner inside an activity's container from four cached
 * preference strings: image, type, action and args. It does this only when the container exists
 * and is still empty. An anonymous adapter loads the image with a placeholder. On a tap it records
 * an analytics event and hands type, action and args to EasyTypeAction. A second call on the same
 * container adds nothing, because the container already has a child by then.
 */
package cn.drabevex.android.user;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.banner.EasyBanner;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;

import java.util.ArrayList;
import java.util.List;

public class SmallBannerHelper {

    public static void showSmallBanner(final EasyActivity activity, int containerId) {
        final ViewGroup viewGroup = (ViewGroup) ViewUtils.findActivityView(activity, containerId);
        // The child-count check makes repeated calls harmless: once the banner is added, the
        // container holds a child and the whole body is skipped.
        if (viewGroup != null && viewGroup.getChildCount() <= 0) {
            String banner = PreferenceUtils.getString(activity, "user_small_banner_banner", "");
            String type = PreferenceUtils.getString(activity, "user_small_banner_type", "");
            String action = PreferenceUtils.getString(activity, "user_small_banner_action", "");
            String args = PreferenceUtils.getString(activity, "user_small_banner_args", "");
            // Banner, type and action must all be non-empty, while args may be empty. If any
            // required value is missing, nothing is added and the container's visibility is left
            // as it was.
            if (!TextUtils.isEmpty(banner) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(action)) {
                EasyBannerLayout easyBannerLayout = new EasyBannerLayout(activity);
                easyBannerLayout.setRatio(9, 2);
                SingleTypeAdapter<EasyBanner> easyBannerAdapter = new SingleTypeAdapter<EasyBanner>(activity, R.layout.easy_banner_item) {
                    @Override
                    public void convert(final BannerIndicatorViewHolder easyViewHolder, final EasyBanner item, int position) {
                        if (item != null) {
                            ImageView imageView = (ImageView) easyViewHolder.getView(R.id.easy_banner_item_img);
                            ImageLoader.with(activity).load(item.getBanner()).placeholder(R.drawable.banner_default).into(imageView);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rapid repeat taps are dropped before the analytics event, so
                                    // a burst of taps fires at most one event and one action.
                                    if (ClickGuard.isFastDoubleClick()) return;
                                    // The tap re-checks type and action on the bound item, so a
                                    // banner with no target does nothing when pressed.
                                    if (item != null && !TextUtils.isEmpty(item.getType()) && !TextUtils.isEmpty(item.getAction())) {
                                        Analytics.onEvent(activity, "USER_SMALL_BANNER_ITEM_CLICK", item.getAction() + "");
                                        // The empty first argument and the appended "" mirror the
                                        // other performAction calls in this code; the args string
                                        // is passed through unparsed.
                                        EasyTypeAction.performAction(activity, "", item.getType(), item.getAction(), item.getArgs() + "");
                                    }
                                }
                            });
                        }
                    }
                };
                // The adapter, items, setupBanner and auto play are applied in this order on a
                // fresh layout, before the layout is attached to the container.
                easyBannerLayout.setEasyBannerAdapter(easyBannerAdapter);
                EasyBanner easyBanner = new EasyBanner();
                easyBanner.setBanner(banner);
                easyBanner.setType(type);
                easyBanner.setAction(action);
                easyBanner.setArgs(args);
                List<EasyBanner> homeBannerList = new ArrayList<>();
                // The list always holds exactly one banner built from the cached values, so the
                // adapter binds a single page.
                homeBannerList.add(easyBanner);
                easyBannerLayout.setItems(homeBannerList);
                easyBannerLayout.setupBanner();
                easyBannerLayout.startAutoPlay(3000l);
                viewGroup.addView(easyBannerLayout);
                // Visibility is set only on this path, so a container hidden in the layout stays
                // hidden whenever no banner is cached.
                viewGroup.setVisibility(View.VISIBLE);
            }
        }
    }

}
