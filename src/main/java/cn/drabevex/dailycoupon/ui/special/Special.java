/*
 * Holds one special, ad slot or button: its display texts, a banner, an image list, content items,
 * and a type/action/args triple. It implements Serializable so it can go into a Bundle or Intent,
 * which also requires the content list and its ContentInfo items to be serializable.
 */
package cn.drabevex.dailycoupon.ui.special;

import cn.drabevex.android.circle.content.ContentInfo;

import java.io.Serializable;
import java.util.List;

// 专题、广告位、按钮
public class Special implements Serializable {

    private String specialName;

    private String subtitle;

    private String description;

    private String banner;

    private List<String> img;

    private List<ContentInfo> content;

    /**
     * Together with action and args, this has the same shape as the strings
     * EasyTypeBigImageDialogFragment passes to EasyTypeAction.performAction.
     */
    private String type;

    private String action;

    private String args;

    public Special() {
    }

    public String getSpecialName() {
        return specialName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public List<String> getImg() {
        return img;
    }

    public List<ContentInfo> getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getArgs() {
        return args;
    }
}
