/*
 * Binds one Special to a banner page as an image that starts the item's configured action when
 * tapped. convert() loads the banner URL into the item's image view and attaches a click listener
 * that captures the same Special. A tap records an analytics event and then passes the name, type,
 * action and args to EasyTypeAction.performAction. Nothing is bound when the item is null.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

public class SpecialBannerAdapter extends SingleTypeAdapter<Special> {

    public SpecialBannerAdapter(EasyActivity activity) {
        super(activity, R.layout.easy_banner_item);
    }

    @Override
    public void convert(final BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            ImageView view = (ImageView) holder.getView(R.id.easy_banner_item_img);
            // The placeholder shows until the banner URL loads, and it also shows when getBanner()
            // is null or fails to load.
            ImageLoader.with(activity).load(special.getBanner()).placeholder(R.drawable.banner_default).into(view);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // When ClickGuard reports a fast double click, the tap is dropped before any
                    // event or action runs, so a quick second tap cannot dispatch twice.
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    // Both type and action must be non-empty, otherwise the tap does nothing at
                    // all and no event is recorded.
                    if (special != null && !TextUtils.isEmpty(special.getType()) && !TextUtils.isEmpty(special.getAction())) {
                        Analytics.onEvent(activity, "HOME_HEAD_BANNER_ITEM_CLICK", "" + special.getSpecialName());
                        // Each field is prefixed with "" so a null name or null args arrives as
                        // the text "null".
                        EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                    }
                }
            });
        }
    }
}
