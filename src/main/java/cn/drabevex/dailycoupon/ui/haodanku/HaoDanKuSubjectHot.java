/*
 * Hot subject entry: add time, share count, copy text, and the goods it contains. The copy text is
 * stored as the very ShareTextBuilder passed in, held as a CharSequence. getCopyText therefore
 * returns that same builder object, and any later edits to it show through.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import com.dalviria.easyandroid.helper.text.ShareTextBuilder;

import java.io.Serializable;
import java.util.List;

// 好单库热推专题
public class HaoDanKuSubjectHot implements Serializable {

    private String addTime;

    private String shareTimes;

    private CharSequence copyText;

    private List<HaoDanKuGoods> itemData;

    public HaoDanKuSubjectHot() {
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setShareTimes(String shareTimes) {
        this.shareTimes = shareTimes;
    }

    public CharSequence getCopyText() {
        return copyText;
    }

    public void setCopyText(ShareTextBuilder copyText) {
        this.copyText = copyText;
    }

    public List<HaoDanKuGoods> getItemData() {
        return itemData;
    }

    /**
     * Stores the given list itself rather than a copy; its items are HaoDanKuGoods, so equality
     * inside it follows itemId.
     */
    public void setItemData(List<HaoDanKuGoods> itemData) {
        this.itemData = itemData;
    }
}
