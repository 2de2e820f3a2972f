/*
 * One post content block: dataType names the kind and dataContent holds the value. The parser
 * matches dataType "text" or "image" ignoring case, so blocks of any other type are skipped by
 * both of its methods.
 */
package cn.drabevex.android.circle.content;

import java.io.Serializable;

// 帖子内容块：文字或图片
public class ContentInfo implements Serializable {

    private String dataType;

    private String dataContent;

    public ContentInfo() {
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataContent() {
        return dataContent;
    }

    public void setDataContent(String dataContent) {
        this.dataContent = dataContent;
    }
}
