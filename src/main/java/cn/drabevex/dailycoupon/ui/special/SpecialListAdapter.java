/*
 * Binds one Special to a row in a special-topic list, showing its banner image and its name. A tap
 * on the row is first checked against ClickGuard. If it passes, an analytics event is recorded and
 * the Special's name, type, action and args are handed to EasyTypeAction.performAction.
 */
package cn.drabevex.dailycoupon.ui.special;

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

public class SpecialListAdapter extends SingleTypeAdapter<Special> {
    public SpecialListAdapter(EasyActivity activity) {
        super(activity, R.layout.goods_special_list_item);
    }

    @Override
    public void convert(BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            ImageView imageView = (ImageView) holder.getView(R.id.goods_special_list_item_logo);
            // The placeholder stays when the banner URL is null or the load fails.
            ImageLoader.with(activity).load(special.getBanner()).placeholder(R.drawable.banner_default).into(imageView);
            // The "" prefix turns a null name into the displayed text "null".
            holder.setText(R.id.goods_special_list_item_name, "" + special.getSpecialName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A tap that ClickGuard reports as a fast double click returns before the
                    // event and the dispatch, so one quick double tap opens the target once.
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    Analytics.onEvent(activity, "SPECIAL_LIST_ITEM_CLICK", "" + special.getSpecialName());
                    EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                }
            });
        }
    }
}
