/*
 * Stateless static helpers that turn Goods and Shop values into display strings and tagged spans.
 * Prices go through formatPrice, which keeps at most two decimals and drops trailing zeros.
 * formatFinalPrice derives the paid price from the sale price, the coupon and the presale
 * discount. Each build method returns an empty builder when its condition fails, so callers can
 * append the result without checking it.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.shop.Shop;

import com.dalviria.easyandroid.helper.span.TagBackgroundSpan;
import com.dalviria.easyandroid.helper.span.TagBorderSpan;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.util.res.ResIdUtils;

import java.util.Locale;

public class GoodsTextFormatter {
    public static String formatSalePrice(Goods goods) {
        if (goods == null) {
            return "";
        }
        // A negative sale price is shown as 0.
        double salePrice = goods.getSalePrice() > 0 ? goods.getSalePrice() : 0;
        return formatPrice(salePrice);
    }

    public static String formatCouponValue(Goods goods) {
        // Unlike formatSalePrice, this has no null check.
        return formatPrice(goods.getCouponValue());
    }

    public static String formatFinalPrice(Goods goods) {
        if (goods == null) {
            return "";
        }
        double salePrice = goods.getSalePrice() > 0 ? goods.getSalePrice() : 0;
        double couponValue = goods.getCouponValue() > 0 ? goods.getCouponValue() : 0;
        // Example: sale 100 and coupon 20 give 80. A coupon larger than the price gives 0, never a
        // negative value.
        double finalPrice = salePrice-couponValue > 0 ? salePrice-couponValue : 0;

        // A presale needs both a deposit and a discount fee above zero. Example: 80 minus a
        // discount of 30 gives 50, again floored at 0.
        if (goods.getPresale_deposit() > 0 && goods.getPresale_discount_fee() > 0) {
            double presalePrice = goods.getPresale_discount_fee() > 0 ? goods.getPresale_discount_fee() : 0;
            finalPrice = finalPrice - presalePrice > 0 ? finalPrice - presalePrice : 0;
        }

        return formatPrice(finalPrice);
    }

    public static String formatPresaleDeposit(Goods goods) {
        return formatPrice(goods.getPresale_deposit());
    }

    public static String formatPresaleDiscountFee(Goods goods) {
        return formatPrice(goods.getPresale_discount_fee());
    }

    // two decimals, with trailing zeros and a trailing dot removed
    public static String formatPrice(double price) {
        // Locale.CHINA makes the decimal mark a dot, which parseDouble callers rely on.
        String result = String.format(Locale.CHINA, "%.2f", price);
        if (result.indexOf(".")>0) {
            // Trailing zeros are stripped, then any dot left at the end: "12.50" becomes "12.5"
            // and "3.00" becomes "3".
            result = result.replaceAll("0+?$", "");
            result = result.replaceAll("[.]$", "");
        }
        return result;
    }

    // counts from 10000 up are shown in units of ten thousand for Chinese locales
    public static String formatCount(Context context, int count) {
        // Counts below 10000 are always shown as plain digits.
        if (count < 10000) {
            return count+"";
        }

        Locale sysLocale = context.getResources().getConfiguration().locale;

        String lang;
        // Before API 21 only the bare language code is available, so on those versions only the
        // "zh" branch can match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lang = sysLocale.toLanguageTag();
        } else {
            lang = sysLocale.getLanguage();
        }

        // Only these four exact tags switch units. A tag with a script subtag, such as zh-Hans-CN,
        // matches none of them and gets plain digits.
        if (TextUtils.equals(lang, "zh")) {
            // Example: 12345 becomes 1.2345, which formats as "1.23" and then gets the unit
            // character appended.
            return formatPrice(count/10000d)+"万";
        } else if (TextUtils.equals(lang, "zh-CN")) {
            return formatPrice(count/10000d)+"万";
        } else if (TextUtils.equals(lang, "zh-HK")) {
            return formatPrice(count/10000d)+"萬";
        } else if (TextUtils.equals(lang, "zh-TW")) {
            return formatPrice(count/10000d)+"萬";
        }
        return count+"";
    }

    public static ShareTextBuilder buildActivityDescSpan(Context context, Goods goods) {
        // Types 2 and 3 each render the whole description as one bordered tag with a fixed color.
        if (goods.getActivityType() == 2 && !TextUtils.isEmpty(goods.getActivityDesc())) {
            return new ShareTextBuilder(goods.getActivityDesc(), new RelativeSizeSpan(0.9f), new TagBorderSpan(10, Color.parseColor("#FC353A"))).append(" ");
        } else if (goods.getActivityType() == 3 && !TextUtils.isEmpty(goods.getActivityDesc())) {
            return new ShareTextBuilder(goods.getActivityDesc(), new RelativeSizeSpan(0.9f), new TagBorderSpan(10, Color.parseColor("#D41632"))).append(" ");
        } else if (goods.getActivityType() == 4 && !TextUtils.isEmpty(goods.getActivityDesc())) {
            String[] activityDescArr = null;
            // If the text contains spaces, the space split replaces any "|" split. So "a|b c"
            // becomes "a|b" and "c".
            if (goods.getActivityDesc().trim().contains("|")) {
                activityDescArr = goods.getActivityDesc().trim().split("\\|");
            }
            if (goods.getActivityDesc().trim().contains(" ")) {
                activityDescArr = goods.getActivityDesc().trim().split(" ");
            }
            // Each split piece becomes its own bordered tag in the action color, followed by a
            // space.
            if (activityDescArr != null && activityDescArr.length > 0) {
                ShareTextBuilder activityTitle = new ShareTextBuilder();
                for (String word : activityDescArr) {
                    activityTitle.appendWithSpans(word, new RelativeSizeSpan(0.9f), new TagBorderSpan(10, ContextCompat.getColor(context, R.color.easy_action_color))).append(" ");
                }
                return activityTitle;
            }
            // Text with neither separator becomes a single tag.
            return new ShareTextBuilder(goods.getActivityDesc(), new RelativeSizeSpan(0.9f), new TagBorderSpan(10, ContextCompat.getColor(context, R.color.easy_action_color))).append(" ");
        } else {
            return new ShareTextBuilder();
        }
    }

    public static ShareTextBuilder buildMarketTypeSpan(Context context, Goods goods) {
        if (!TextUtils.isEmpty(goods.getItemMarketType())) {
            // The tag background color resource is looked up by name: the suffix is "1" when the
            // market type equals the literal checked here, and "0" otherwise.
            return new ShareTextBuilder(goods.getItemMarketType(), new RelativeSizeSpan(0.9f), new TagBackgroundSpan(10, ContextCompat.getColor(context, ResIdUtils.getColorId(context, "goods_detail_type_"+(TextUtils.equals(goods.getItemMarketType(), "天猫")?"1":"0")))))
                    .append(" ");
        } else {
            return new ShareTextBuilder();
        }
    }

    public static ShareTextBuilder buildPresaleSpan(Context context, Goods goods) {
        if (goods.getPresale_deposit() > 0 && goods.getPresale_discount_fee() > 0) {
            return new ShareTextBuilder(context.getString(R.string.goods_list_item_presale),
                    new RelativeSizeSpan(0.9f), new TagBackgroundSpan(10, Color.parseColor("#F63DFF")))
                    .append(" ");
        } else {
            return new ShareTextBuilder();
        }
    }

    /**
     * Same tag rule as buildMarketTypeSpan, applied to a shop's type.
     */
    public static ShareTextBuilder buildShopTypeSpan(Context context, Shop shop) {
        if (!TextUtils.isEmpty(shop.getShopType())) {
            return new ShareTextBuilder(shop.getShopType(), new RelativeSizeSpan(0.9f), new TagBackgroundSpan(10, ContextCompat.getColor(context, ResIdUtils.getColorId(context, "goods_detail_type_"+(TextUtils.equals(shop.getShopType(), "天猫")?"1":"0")))))
                    .append(" ");
        }
        return new ShareTextBuilder();
    }

    public static ShareTextBuilder buildPresaleDiscountSpan(Context context, Goods goods) {
        // Uses the same presale condition as formatFinalPrice and buildPresaleSpan, so the tag
        // appears exactly when the discount was subtracted.
        if (goods.getPresale_deposit() > 0 && goods.getPresale_discount_fee() > 0) {
            ShareTextBuilder builder = new ShareTextBuilder(context.getString(R.string.goods_list_item_presale_discount)+formatPresaleDiscountFee(goods),
                    new RelativeSizeSpan(0.9f), new TagBorderSpan(10, Color.parseColor("#F63DFF")))
                    .append(" ");

            // The second tag is only added when its face value is positive.
            if (goods.getYsyl_tlj_face() > 0) {
                return builder.appendWithSpans(context.getString(R.string.goods_list_item_presale_ysyl)+formatPrice(goods.getYsyl_tlj_face()),
                        new RelativeSizeSpan(0.9f), new TagBorderSpan(10, Color.parseColor("#F63DFF")))
                        .append(" ");
            }
            return builder;
        } else {
            return new ShareTextBuilder();
        }
    }

    /**
     * Label precedence is presale, then coupon, then plain sale price; a null item falls through
     * to the sale label.
     */
    public static String getPriceLabel(Context context, Goods goods) {
        if (goods != null && goods.getPresale_deposit() > 0 && goods.getPresale_discount_fee() > 0) {
            return context.getString(R.string.goods_detail_presale_price);
        } else if (goods != null && goods.getCouponValue() > 0) {
            return context.getString(R.string.goods_detail_couponed_price);
        } else {
            return context.getString(R.string.goods_detail_sale_price);
        }
    }

    public static ShareTextBuilder buildActivityTypeSpan(Context context, Goods goods) {
        // Only types 2 and 3 get a title tag; type 4 and every other value return empty text.
        if (goods.getActivityType() == 2) {
            return new ShareTextBuilder(context.getString(R.string.goods_list_item_activity_type_2), new RelativeSizeSpan(0.9f), new TagBackgroundSpan(10, Color.parseColor("#FC353A")))
                    .append(" ");
        } else if (goods.getActivityType() == 3) {
            return new ShareTextBuilder(context.getString(R.string.goods_list_item_activity_type_3), new RelativeSizeSpan(0.9f), new TagBackgroundSpan(10, Color.parseColor("#D41632")))
                    .append(" ");
        } else {
            return new ShareTextBuilder();
        }
    }
}
