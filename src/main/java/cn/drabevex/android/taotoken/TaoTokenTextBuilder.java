/*
 * Builds share text for a goods item from one of four format templates, chosen by whether a short
 * URL is given and whether the item has a coupon. Each template is read from a preference of the
 * same key and falls back to the string resource. The order of the arguments must match the
 * placeholders in whichever template is in effect. If a template has more placeholders than
 * arguments, String.format throws MissingFormatArgumentException; extra arguments are ignored.
 */
package cn.drabevex.android.taotoken;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.dalviria.easyandroid.util.PreferenceUtils;

public class TaoTokenTextBuilder {

    public static String formatTaoTokenText(Context context, Goods goods, String shortenUrl) {
        String text = "";
        // A null context or goods gives an empty string instead of an exception.
        if (context == null || goods == null) {
            return text;
        }
        if (!TextUtils.isEmpty(shortenUrl)) {
            // Coupon templates add the market type and final price; for example, a coupon value of
            // 5 picks template 1, and 0 or below picks template 2.
            if (goods.getCouponValue() > 0) {
                text = String.format(PreferenceUtils.getString(context, "taotoken_template_info1", context.getString(R.string.taotoken_template_info1)),
                    goods.getItemMarketType(),
                    goods.getGoodsName(),
                    GoodsTextFormatter.formatSalePrice(goods),
                    GoodsTextFormatter.formatFinalPrice(goods),
                    shortenUrl
                );
            } else {
                text = String.format(PreferenceUtils.getString(context, "taotoken_template_info2", context.getString(R.string.taotoken_template_info2)),
                    goods.getGoodsName(),
                    GoodsTextFormatter.formatSalePrice(goods),
                    shortenUrl
                );
            }
        } else {
            if (goods.getCouponValue() > 0) {
                text = String.format(PreferenceUtils.getString(context, "taotoken_template_info3", context.getString(R.string.taotoken_template_info3)),
                    goods.getItemMarketType(),
                    goods.getGoodsName(),
                    GoodsTextFormatter.formatSalePrice(goods),
                    GoodsTextFormatter.formatFinalPrice(goods)
                );
            } else {
                text = String.format(PreferenceUtils.getString(context, "taotoken_template_info4", context.getString(R.string.taotoken_template_info4)),
                    goods.getGoodsName(),
                    GoodsTextFormatter.formatSalePrice(goods)
                );
            }
        }
        return text;
    }

}
