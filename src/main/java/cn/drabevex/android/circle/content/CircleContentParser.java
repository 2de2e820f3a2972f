package cn.drabevex.android.circle.content;

import java.util.List;

/**
 * 从帖子内容块中取文字或第一张图片
 */
public class CircleContentParser {

    /**
     * The text blocks in order, one per line. No text gives "".
     */
    public static String getContentText(List<ContentInfo> contentList) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; contentList != null && i < contentList.size(); i++) {
            if ("text".equalsIgnoreCase(contentList.get(i).getDataType())) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(contentList.get(i).getDataContent());
            }
        }
        return text.toString();
    }

    /**
     * The url of the first image block, or "" when there is none.
     */
    public static String getFirstImageUrl(List<ContentInfo> contentList) {
        for (int i = 0; contentList != null && i < contentList.size(); i++) {
            if ("image".equalsIgnoreCase(contentList.get(i).getDataType())) {
                return contentList.get(i).getDataContent();
            }
        }
        return "";
    }
}
