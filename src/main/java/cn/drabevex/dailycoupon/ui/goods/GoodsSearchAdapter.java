/*
 * Search-results variant of GoodsListAdapter that disables the footer, uses a search layout for
 * the list view mode, keeps the grid layout for mode "1", and highlights one marked item. After
 * the parent binds a row, bindItem records the first position whose item id equals markItemId and
 * whose source equals a fixed string, and it shows the mark title only at that position. Calling
 * resetMarkItem with a new id starts a fresh search for the mark. totalPage is plain state stored
 * for callers.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.text.TextUtils;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;

public class GoodsSearchAdapter extends GoodsListAdapter<Goods> {
    private String markItemId;
    /**
     * -1 means no position has matched yet; once set, it stays fixed until resetMarkItem.
     */
    private int markPosition = -1;
    private int totalPage;

    public GoodsSearchAdapter(EasyActivity easyActivity, String viewMode) {
        super(easyActivity, viewMode);

        footerEnabled = false;
        this.viewMode = viewMode;
        itemBinderManager.removeItemBinder(0);
        itemBinderManager.removeItemBinder(1);

        addItemBinder(new ItemBinder<Goods>() {
            @Override
            public int getLayoutId() {
                return R.layout.goods_search_list_item;
            }

            @Override
            public boolean isForViewType(Goods goods, int position) {
                return !TextUtils.equals(GoodsSearchAdapter.this.viewMode, "1");
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, Goods goods, int position) {
                bindItem(holder, goods, position);
            }
        });
        addItemBinder(new ItemBinder<Goods>() {
            @Override
            public int getLayoutId() {
                return R.layout.goods_list_item_grid;
            }

            @Override
            public boolean isForViewType(Goods goods, int position) {
                return TextUtils.equals(GoodsSearchAdapter.this.viewMode, "1");
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, Goods goods, int position) {
                bindItem(holder, goods, position);
            }
        });
    }

    @Override
    public void bindItem(BannerIndicatorViewHolder holder, Goods goods, int position) {
        super.bindItem(holder, goods, position);
        if (goods == null) {
            return;
        }

        // mark position
        if (markPosition == -1 && TextUtils.equals(goods.getItemId(), markItemId) && TextUtils.equals(goods.getItemFrom(), "alimama")) {
            this.markPosition = position;
        }
        // Visibility is set on every bound row, so a holder reused from the marked row loses the
        // mark.
        holder.setVisible(R.id.goods_search_list_mark_title, markPosition == position);
    }

    public void resetMarkItem(String markItemId) {
        this.markItemId = markItemId;
        this.markPosition = -1;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalPage() {
        return this.totalPage;
    }
}
