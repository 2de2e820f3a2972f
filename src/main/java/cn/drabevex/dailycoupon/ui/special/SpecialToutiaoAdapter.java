/*
 * Binds one Special to a single line of scrolling headline text and dispatches the Special's
 * action when tapped. The line shows the subtitle, or the name when the subtitle is empty. A tap
 * records an analytics event and then calls EasyTypeAction.performAction, with no double-click
 * guard and no type or action check.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

public class SpecialToutiaoAdapter extends SingleTypeAdapter<Special> {
    public SpecialToutiaoAdapter(EasyActivity activity) {
        super(activity, R.layout.easy_banner_toutiao_item);
    }

    @Override
    public void convert(BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            // If both subtitle and name are empty, the name is still passed through, so the line
            // may show empty or null text.
            holder.setText(R.id.easy_banner_toutiao_item_text, !TextUtils.isEmpty(special.getSubtitle()) ? special.getSubtitle() : special.getSpecialName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Every tap sends the event and then the action, even when type or action is
                    // null, because each null field becomes the text "null".
                    Analytics.onEvent(activity, "HOME_HEAD_TOUTIAO_ITEM_CLICK", "" + special.getSpecialName());
                    EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                }
            });
        }
    }
}
