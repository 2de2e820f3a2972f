/*
 * Read-only comment on a post. It carries the post's id and title alongside the comment's author,
 * creation time and content blocks.
 */
package cn.drabevex.android.circle;

import cn.drabevex.android.circle.content.ContentInfo;

import java.io.Serializable;
import java.util.List;

// 帖子评论
public class CirclePostComment implements Serializable {

    private String commentId;

    private String postId;

    private String postTitle;

    private String createUserAvatar;

    private String createUserName;

    private String createAt;

    /**
     * Uses the same block format as post content. getContentText joins its text blocks with
     * newlines, so two text blocks "a" and "b" give "a\nb".
     */
    private List<ContentInfo> commentContent;

    public CirclePostComment() {
    }

    public String getCommentId() {
        return commentId;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getCreateUserAvatar() {
        return createUserAvatar;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public String getCreateAt() {
        return createAt;
    }

    public List<ContentInfo> getCommentContent() {
        return commentContent;
    }
}
