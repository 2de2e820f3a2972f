/*
 * Turns a list of business entries into clickable cards and appends them to a container. Only
 * entries of type goods get a card, and other types add nothing. Each card shows an image, a title
 * and a description line. The price part of that line appears only when the entry's extra JSON
 * carries both a sale price and a coupon value. The entry is stored on the card as a tag, and a
 * tap reads it back, logs an analytics event and hands the entry's type, action and args to the
 * app's action dispatcher.
 */
package cn.drabevex.android.circle.biz;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.share2.Analytics;

import java.util.List;

public class CircleBizViews {
    //构造业务信息
    public static void addBizViews(LinearLayout llContainer, List<BizInfo> bizList){
        // A null container makes the call a no-op, and a null list adds nothing.
        if(llContainer != null){
            for (int i = 0; bizList != null && i < bizList.size(); i++) {
                final BizInfo bizInfo = bizList.get(i);
                if(TextUtils.equals(bizInfo.getBizType(), "goods")){
                    // Inflated without attaching so the card takes the container's layout params;
                    // it is attached only at the end, after all binding is done.
                    View bizView = LayoutInflater.from(llContainer.getContext()).inflate(R.layout.circle_post_biz_goods_layout, llContainer, false);
                    ImageLoader.with(llContainer.getContext()).load(bizInfo.getBizImg()).into((ImageView) ViewUtils.findChildView(bizView, R.id.circle_post_biz_img));
                    ViewUtils.setText(bizView, R.id.circle_post_biz_title, "" + bizInfo.getBizTitle());
                    ShareTextBuilder shareTextBuilder = new ShareTextBuilder();
                    // The shown price is sale price minus coupon value. For example, salePrice
                    // 30.0 and couponValue 5.0 give formatPrice(25.0), drawn at 18dp in the action
                    // colour after a coloured currency sign.
                    if(bizInfo.getBizExtra() != null && bizInfo.getBizExtra().has("salePrice") && bizInfo.getBizExtra().has("couponValue")) {
                        shareTextBuilder.appendWithSpans("￥", new ForegroundColorSpan(ContextCompat.getColor(llContainer.getContext(), R.color.easy_action_color)))
                                .appendWithSpans(GoodsTextFormatter.formatPrice(bizInfo.getBizExtra().get("salePrice").getAsDouble() - bizInfo.getBizExtra().get("couponValue").getAsDouble()),
                                        new AbsoluteSizeSpan(18, true),
                                        new ForegroundColorSpan(ContextCompat.getColor(llContainer.getContext(), R.color.easy_action_color))
                                ).append(llContainer.getContext().getString(R.string.goods_detail_couponed_price)).append("        ");
                    }
                    shareTextBuilder.append("立即查看>>");
                    ViewUtils.setText(bizView, R.id.circle_post_biz_desc, shareTextBuilder);

                    // The app_name resource id serves only as a tag key, and the click listener
                    // reads the entry back through the same key.
                    bizView.setTag(R.string.app_name, bizInfo);
                    bizView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(ClickGuard.isFastDoubleClick()){
                                return;
                            }
                            BizInfo bizInfo = (BizInfo) view.getTag(R.string.app_name);
                            // Tapping an entry without an action does nothing: no event is logged
                            // and nothing is dispatched.
                            if(bizInfo != null && !TextUtils.isEmpty(bizInfo.getAction())){
                                Analytics.onEvent(llContainer.getContext(), "CIRCLE_POST_DETAIL_BIZ_CLICK", "CIRCLE_POST_DETAIL_BIZ_CLICK");
                                EasyTypeAction.performAction(llContainer.getContext(), "", bizInfo.getType(), bizInfo.getAction(), bizInfo.getArgs());
                            }
                        }
                    });
                    llContainer.addView(bizView);
                }
            }
        }
    }
}
