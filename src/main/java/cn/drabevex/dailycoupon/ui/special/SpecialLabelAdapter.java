/*
 * Binds one Special to a label card with a title, a subtitle, a tagged description and the first
 * image. The description is rendered with ShareTextBuilder at 0.9 relative size, wrapped in a
 * TagSpan whose color comes from the themeColor arg when one is present. Tapping the card view
 * with id goods_list_label_item records an event and dispatches the Special's action.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.graphics.Color;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.helper.span.TagSpan;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

public class SpecialLabelAdapter extends SingleTypeAdapter<Special> {
    public SpecialLabelAdapter(EasyActivity activity) {
        super(activity, R.layout.goods_list_label_item);
    }

    @Override
    public void convert(BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            // Empty or null text becomes "", so a recycled card does not keep the previous title
            // or subtitle.
            holder.setText(R.id.goods_list_label_item_title, TextUtils.isEmpty(special.getSpecialName()) ? "" : special.getSpecialName());
            holder.setText(R.id.goods_list_label_item_sub_title, !TextUtils.isEmpty(special.getSubtitle()) ? special.getSubtitle() : "");
            // The theme color applies only when args contain "themeColor=#". A value that is not
            // a valid color, such as "#F60", falls back to the fixed color #FC353A.
            if (!TextUtils.isEmpty(special.getArgs()) && special.getArgs().contains("themeColor=#")) {
                // args are parsed only after the cheap substring check has passed.
                SimpleArrayMap<String, String> extras = ExtrasUtils.parseArgs(special.getArgs());
                int themeColor;
                try {
                    // For example, if args map themeColor to "#FF6600", the tag is drawn in that
                    // orange.
                    themeColor = Color.parseColor(extras.get("themeColor"));
                } catch (IllegalArgumentException e) {
                    themeColor = Color.parseColor("#FC353A");
                }
                // An empty description falls back to the text "GO>". The tag span takes 15 and the
                // theme color, and one space is appended after the styled text.
                holder.setText(R.id.goods_list_label_item_desc, (new ShareTextBuilder(!TextUtils.isEmpty(special.getDescription()) ? special.getDescription() : "GO>", new RelativeSizeSpan(0.9F), new TagSpan(15, themeColor)).append(" ")));
            } else {
                // This is the same rendering as above, but with the fixed color. It is used when
                // args are empty or carry no themeColor=#.
                holder.setText(R.id.goods_list_label_item_desc, (new ShareTextBuilder(!TextUtils.isEmpty(special.getDescription()) ? special.getDescription() : "GO>", new RelativeSizeSpan(0.9F), new TagSpan(15, Color.parseColor("#FC353A"))).append(" ")));
            }

            if (special.getImg() != null && special.getImg().size() > 0) {
                // Only the first image is loaded, center-cropped, with image_default shown while
                // loading.
                ImageLoader.with(activity).load(special.getImg().get(0)).placeholder(R.drawable.image_default).centerCrop().into((ImageView) holder.getView(R.id.goods_list_label_item_img));
            }

            // The listener is attached to the child view with this id rather than to itemView, so
            // taps elsewhere on the item do nothing.
            holder.setOnClickListener(R.id.goods_list_label_item, new View.OnClickListener() {
                public void onClick(View view) {
                    if (special != null) {
                        Analytics.onEvent(activity, "HOME_HEAD_LABLE_ITEM_CLICK", "" + special.getSpecialName());
                        EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                    }
                }
            });
        }
    }
}
