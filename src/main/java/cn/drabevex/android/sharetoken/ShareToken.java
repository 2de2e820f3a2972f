/*
 * Read-only token lookup result: a title, an image list, and type, action and args strings, the
 * same trio that posts and business items carry. Unset fields stay null, including img.
 */
package cn.drabevex.android.sharetoken;

import java.io.Serializable;
import java.util.List;

// 口令
public class ShareToken implements Serializable {

    private String title;

    private List<String> img;

    private String type;

    private String action;

    private String args;

    public ShareToken() {
    }

    public String getTitle() {
        return title;
    }

    public List<String> getImg() {
        return img;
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
