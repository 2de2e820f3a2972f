/*
 * Goods subtype that adds isHot, goodsEndTime, createAt, shareTimes and copyContent. Equality
 * still comes from the parent's itemId, so an instance of this type and a plain Goods with the
 * same id compare equal.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import cn.drabevex.dailycoupon.ui.goods.Goods;

// 好单库商品
public class HaoDanKuGoods extends Goods {

    private int isHot;

    private String goodsEndTime;

    private String createAt;

    private String shareTimes;

    private String copyContent;

    public HaoDanKuGoods() {
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public void setGoodsEndTime(String goodsEndTime) {
        this.goodsEndTime = goodsEndTime;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public void setShareTimes(String shareTimes) {
        this.shareTimes = shareTimes;
    }

    public String getCopyContent() {
        return copyContent;
    }

    // The decoded copy text is kept as plain text.
    public void setCopyContent(CharSequence copyContent) {
        // toString drops any styling spans from a Spanned argument, and it throws
        // NullPointerException when given null.
        this.copyContent = copyContent.toString();
    }
}
