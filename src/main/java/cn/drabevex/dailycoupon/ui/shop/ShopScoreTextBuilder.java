/*
 * Builds the styled text for one shop score line: a label, the score, and a small tag that rates
 * the matching percentage as high, medium or low.
 */
package cn.drabevex.dailycoupon.ui.shop;

import android.content.Context;
import android.graphics.Color;
import android.text.style.RelativeSizeSpan;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.util.span.RoundBackgroundSpan;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;

/**
 * 店铺描述分、服务分、物流分文字
 */
public class ShopScoreTextBuilder {

    /**
     * showNum picks the score: 1 for description, 2 for service, 3 for shipping; any value outside
     * 1 to 3, e.g. 0 or 7, falls back to 1.
     */
    public static ShareTextBuilder buildShopScoreText(Context context, Shop shop, int showNum) {
        if (showNum > 3 || showNum < 1) {
            showNum = 1;
        }
        ShareTextBuilder scoreText = new ShareTextBuilder();
        double percent = 0;
        if (showNum == 1) {
            percent = shop.getDsrPercent();
            scoreText.append(context.getString(R.string.goods_detail_shop_dsr)).append(" ").append(Double.toString(shop.getDsrScore())).append(" ");
        }
        if (showNum == 2) {
            percent = shop.getServicePercent();
            scoreText.append(context.getString(R.string.goods_detail_shop_service)).append(" ").append(Double.toString(shop.getServiceScore())).append(" ");
        }
        if (showNum == 3) {
            percent = shop.getShipPercent();
            scoreText.append(context.getString(R.string.goods_detail_shop_ship)).append(" ").append(Double.toString(shop.getShipScore())).append(" ");
        }
        // The tag follows the sign of percent: above 0 gives the high label, exactly 0 the medium
        // label and below 0 the low label, and the last two share the same colors. For example,
        // showNum 2 with service score 4.8 and percent -0.3 yields the service label, " 4.8 " and
        // the low tag. A NaN percent matches none of the three and gets no tag.
        if (percent > 0) {
            scoreText.appendWithSpans(context.getString(R.string.goods_detail_shop_percent_high), new RelativeSizeSpan(0.8f), new RoundBackgroundSpan(12, Color.parseColor("#1DFF0000"), Color.parseColor("#8DFF0000")));
        }
        if (percent == 0) {
            scoreText.appendWithSpans(context.getString(R.string.goods_detail_shop_percent_medium), new RelativeSizeSpan(0.8f), new RoundBackgroundSpan(12, Color.parseColor("#1D000000"), Color.parseColor("#8D000000")));
        }
        if (percent < 0) {
            scoreText.appendWithSpans(context.getString(R.string.goods_detail_shop_percent_low), new RelativeSizeSpan(0.8f), new RoundBackgroundSpan(12, Color.parseColor("#1D000000"), Color.parseColor("#8D000000")));
        }
        return scoreText;
    }
}
