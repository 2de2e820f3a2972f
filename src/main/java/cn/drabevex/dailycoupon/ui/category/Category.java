/*
 * Read-only category with an id, a display name and a logo address. All three are strings and stay
 * null when absent.
 */
package cn.drabevex.dailycoupon.ui.category;

import java.io.Serializable;

// 分类
public class Category implements Serializable {

    private String categoryId;

    private String categoryName;

    private String logo;

    public Category() {
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getLogo() {
        return logo;
    }
}
