/*
 * Binds each category's name and logo into a list cell and, on tap, opens the goods list for that
 * category. The theme colour given at construction goes into every tap's parameters. The
 * two-argument constructor uses the default item layout. The three-argument one lets a caller
 * supply another layout, which must still hold the text and logo ids that convert fills.
 */
package cn.drabevex.dailycoupon.ui.category;

import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

public class CategoryAdapter extends SingleTypeAdapter<Category> {
    /**
     * Set once in the constructor and concatenated into each tap's parameter string, so a null
     * colour is sent as the text "null".
     */
    private String themeColor;

    public CategoryAdapter(EasyActivity activity, String themeColor) {
        this(activity, themeColor, R.layout.goods_category_item);
    }

    public CategoryAdapter(EasyActivity activity, String themeColor, int itemLayoutId) {
        super(activity, itemLayoutId);
        this.themeColor = themeColor;
    }

    @Override
    public void convert(BannerIndicatorViewHolder holder, final Category category, int position) {
        // Null entries are skipped: no text, no image load and no click listener are set for them.
        if (category != null) {
            holder.setText(R.id.goods_category_item_text, category.getCategoryName());
            ImageLoader.with(activity).load(category.getLogo()).applyDefaults().into((ImageView) holder.getView(R.id.goods_category_item_logo));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When ClickGuard reports a fast repeat, the tap returns here, before both the
                    // analytics event and the navigation, so neither runs for that tap.
                    if(ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    // Prefixing with "" turns a null category name into the string "null" for the
                    // event value instead of passing null.
                    Analytics.onEvent(activity, "GOODS_LIST_CATEGORY_CLICK", "" + category.getCategoryName());
                    // The name goes to the goods list as its title, so an "&" or "=" in it cannot
                    // split the query-style string of theme colour, category id and a fixed
                    // categoryType=2.
                    EasyTypeAction.performAction(activity,
                            category.getCategoryName(),
                            "class",
                            "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity",
                            "themeColor=" + themeColor + "&categoryId=" + category.getCategoryId() + "&categoryType=2");
                }
            });
        }
    }
}
