/*
 * Top-level entry of the category index, grouping a list of subcategories under a name together
 * with a list of top banner Special items. Both lists are null when absent, so callers must check
 * them before use.
 */
package cn.drabevex.dailycoupon.ui.category;

import cn.drabevex.dailycoupon.ui.special.Special;

import java.io.Serializable;
import java.util.List;

// 分类首页的一级分类
public class CategoryIndex implements Serializable {

    private String categoryName;

    private List<Category> subList;

    private List<Special> topBannerList;

    public CategoryIndex() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Category> getSubList() {
        return subList;
    }

    public List<Special> getTopBannerList() {
        return topBannerList;
    }
}
