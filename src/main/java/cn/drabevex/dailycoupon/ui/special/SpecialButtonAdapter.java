/*
 * Binds one Special to a button-style list item that shows the name and the first image, and
 * dispatches the Special's action when tapped. convert() sets the label text and logo, then
 * attaches a click listener that captures the bound Special. Unlike the banner item, a tap here
 * has no double-click guard and no check that type or action are set.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

public class SpecialButtonAdapter extends SingleTypeAdapter<Special> {
    public SpecialButtonAdapter(EasyActivity activity) {
        super(activity, R.layout.goods_list_button_item);
    }

    @Override
    public void convert(BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            // The raw name is passed through, so a null name reaches setText unchanged.
            holder.setText(R.id.goods_list_button_item_text, special.getSpecialName());
            // Only the first URL of the image list is used. With a null or empty list the logo
            // view is left untouched by this method.
            if (special.getImg() != null && special.getImg().size() > 0) {
                ImageLoader.with(activity).load(special.getImg().get(0)).into((ImageView) holder.getView(R.id.goods_list_button_item_logo));
            }

            // The listener goes on the whole itemView and replaces any listener left by the
            // previous binding of a recycled holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The event is recorded before dispatch. Null fields reach performAction as the
                    // text "null" because of the string concatenation.
                    Analytics.onEvent(activity, "HOME_HEAD_BUTTON_ITEM_CLICK", "" + special.getSpecialName());
                    EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                }
            });
        }
    }
}
