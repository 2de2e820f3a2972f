/*
 * Keeps upvote flags for posts and comments in preferences, one string per item under a key made
 * of a prefix and the id, where "1" means upvoted and "0" means not.
 */
package cn.drabevex.android.circle;

import android.content.Context;
import android.text.TextUtils;

import com.dalviria.easyandroid.util.PreferenceUtils;

public class CircleUpvoteStore {

    public static boolean isPostUpvoted(Context context, CirclePost post) {
        if (post != null) {
            // A missing key reads as empty and so counts as not upvoted, the same as a null post.
            return TextUtils.equals(PreferenceUtils.getString(context, "circle_post_" + post.getPostId(), ""), "1");
        }
        return false;
    }

    public static void setPostUpvoted(Context context, CirclePost post, boolean upvoted) {
        // Unlike the reader, this reads the id straight away, so post must not be null; passing
        // false stores "0".
        PreferenceUtils.putString(context, "circle_post_" + post.getPostId(), upvoted ? "1" : "0");
    }

    public static boolean isCommentUpvoted(Context context, CirclePostComment comment) {
        if (comment != null) {
            return TextUtils.equals(PreferenceUtils.getString(context, "circle_post_comment_" + comment.getCommentId(), ""), "1");
        }
        return false;
    }

    public static void setCommentUpvoted(Context context, CirclePostComment comment, boolean upvoted) {
        PreferenceUtils.putString(context, "circle_post_comment_" + comment.getCommentId(), upvoted ? "1" : "0");
    }

}
