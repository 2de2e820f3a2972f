/*
 * Binds one Special to a holiday tile whose padding and aspect ratio come from the Special's args.
 * convert() parses args into a map once and uses it for two things: itemPadding sets equal padding
 * on all four sides, and widthWeight/heightWeight set the tile ratio. When neither weight is
 * present, the image listener sets the ratio from the loaded image's own size instead. The
 * itemView is cast to SquareRelativeLayout, so the layout must use that view as its root. A tap
 * records an event and dispatches the Special's action.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.view.squareview.SquareRelativeLayout;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;

public class SpecialHolidayAdapter extends SingleTypeAdapter<Special> {
    public SpecialHolidayAdapter(EasyActivity activity) {
        super(activity, R.layout.goods_list_holiday_item);
    }

    @Override
    public void convert(final BannerIndicatorViewHolder holder, final Special special, int position) {
        if (special != null) {
            // Args are parsed into a key/value map. When it is null, the padding is cleared and
            // the ratio rules below are skipped.
            final ArrayMap<String, String> params = ExtrasUtils.parseArgs(special.getArgs());
            if (params != null && params.containsKey("itemPadding")) {
                // The value is read as dp and converted to pixels. For example, itemPadding=8
                // gives 8dp on every side. A value that is not an integer makes Integer.parseInt
                // throw NumberFormatException.
                int padding = DimenUtils.dpToPx(activity, Integer.parseInt(params.get("itemPadding")));
                holder.itemView.setPadding(padding, padding, padding, padding);
            } else {
                // Without itemPadding a recycled item drops the padding of its last special.
                holder.itemView.setPadding(0, 0, 0, 0);
            }

            // Both weights are required. If only one is present, this rule is skipped, and the
            // image-size rule in onResourceReady is skipped as well, so the tile keeps whatever
            // ratio it already had.
            if (params != null && params.containsKey("widthWeight") && params.containsKey("heightWeight")) {
                // For example, widthWeight=2 and heightWeight=1 call setRatio(2, 1). Values that
                // are not integers throw NumberFormatException here.
                int widthWeight = Integer.parseInt(params.get("widthWeight"));
                int heightWeight = Integer.parseInt(params.get("heightWeight"));
                ((SquareRelativeLayout) holder.itemView).setRatio(widthWeight, heightWeight);
            }

            ImageView img = (ImageView) holder.getView(R.id.goods_list_holiday_item_img);
            // The listener runs after the banner finishes loading or fails. That is why the
            // image-based ratio can only be set asynchronously.
            ImageLoader.with(activity).load(special.getBanner()).placeholder(R.drawable.banner_default).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide handle the failure in its usual way, which leaves
                    // the placeholder or error drawable in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Without explicit weights, size the item by the loaded image's aspect ratio
                    if (params != null && !params.containsKey("widthWeight") && !params.containsKey("heightWeight")) {
                        ((SquareRelativeLayout) holder.itemView).setRatio(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                    }
                    // For example, a 750x300 image calls setRatio(750, 300). Returning false lets
                    // Glide still set the drawable into the ImageView.
                    return false;
                }
            }).into(img);
            // No double-click guard is used, so every tap records an event and dispatches the
            // action.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Analytics.onEvent(activity, "HOME_HEAD_HOLIDAY_ITEM_CLICK", "" + special.getSpecialName());
                    EasyTypeAction.performAction(activity, "" + special.getSpecialName(), "" + special.getType(), "" + special.getAction(), "" + special.getArgs());
                }
            });
        }
    }
}
