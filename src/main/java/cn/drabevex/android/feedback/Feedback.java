/*
 * Read-only feedback record: tag, content, creation time and a list of image strings. images stays
 * null when absent, so callers must check it before iterating.
 */
package cn.drabevex.android.feedback;

import java.io.Serializable;
import java.util.List;

// 反馈
public class Feedback implements Serializable {

    private String tag;

    private String content;

    private String createAt;

    private List<String> images;

    public Feedback() {
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public String getCreateAt() {
        return createAt;
    }

    public List<String> getImages() {
        return images;
    }
}
