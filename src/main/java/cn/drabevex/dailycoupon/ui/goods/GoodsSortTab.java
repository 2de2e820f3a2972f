/*
 * Holds one goods sort tab's text and tag; it is Serializable and has getters only, so nothing
 * here sets either field.
 */
package cn.drabevex.dailycoupon.ui.goods;

import java.io.Serializable;

// 商品列表排序Tab
public class GoodsSortTab implements Serializable {

    private String text;

    private String tag;

    public GoodsSortTab() {
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return tag;
    }
}
