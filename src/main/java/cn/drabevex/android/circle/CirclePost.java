/*
 * Post record for a circle: title, content blocks, linked business items, author details, counts,
 * and type/action/args strings. The content is a list of ContentInfo blocks rather than one
 * string; CircleContentParser turns it into joined text or a first image. upvoteQty is the only
 * field with a setter, so it is the only value outside code can change once the post is filled
 * without reflection.
 */
package cn.drabevex.android.circle;

import cn.drabevex.android.circle.biz.BizInfo;
import cn.drabevex.android.circle.content.ContentInfo;

import java.io.Serializable;
import java.util.List;

// 圈子帖子
public class CirclePost implements Serializable {

    private String postId;

    private String postTitle;

    /**
     * May be null. The parser treats null as having no blocks, so both its text result and its
     * image result are "".
     */
    private List<ContentInfo> postContent;

    private List<BizInfo> bizInfo;

    private String createUserAvatar;

    private String createUserName;

    private String createAt;

    private int upvoteQty;

    private int replyQty;

    private String type;

    private String action;

    private String args;

    public CirclePost() {
    }

    public String getPostId() {
        return postId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public List<ContentInfo> getPostContent() {
        return postContent;
    }

    public List<BizInfo> getBizInfo() {
        return bizInfo;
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

    public int getUpvoteQty() {
        return upvoteQty;
    }

    public void setUpvoteQty(int upvoteQty) {
        this.upvoteQty = upvoteQty;
    }

    public int getReplyQty() {
        return replyQty;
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
