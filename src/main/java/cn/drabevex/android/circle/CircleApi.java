/*
 * Builds the POST requests for the circle endpoints: listing circles, posts and a user's own posts
 * or comments, fetching one post, adding posts and comments, and upvoting or reporting posts and
 * comments. Each method starts from the activity's base parameters from ExtrasUtils and adds its
 * own fields, all as strings. It returns the EasyHttpPost bound to the activity, and the caller
 * subscribes to it to read the result, as CirclePostAdapter does with upvotePost. The methods
 * share no state, so they can be called in any order.
 */
package cn.drabevex.android.circle;

import android.support.v4.util.ArrayMap;

import cn.drabevex.android.circle.biz.BizInfo;
import cn.drabevex.android.circle.content.ContentInfo;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

import java.util.ArrayList;
import java.util.List;

public class CircleApi {

    public static EasyHttpPost requestUserComments(EasyActivity activity, int size, int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("count", String.valueOf(size));
        // Page numbers below 1 are sent as 1, so page 0 or -3 both ask for the first page. The
        // count is sent as given, with no bound; the list methods below clamp the page the same
        // way.
        params.put("page", String.valueOf(page < 1 ? 1 : page));

        return EasyHttp.post(activity).url("/api/circle/userCommentList").params(params);
    }

    public static EasyHttpPost requestUserPosts(EasyActivity activity, int size, int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("count", String.valueOf(size));
        params.put("page", String.valueOf(page < 1 ? 1 : page));

        return EasyHttp.post(activity).url("/api/circle/userPostList").params(params);
    }

    public static EasyHttpPost requestCircleList(EasyActivity activity, int size, int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("count", String.valueOf(size));
        params.put("page", String.valueOf(page < 1 ? 1 : page));

        return EasyHttp.post(activity).url("/api/circle/circleList").params(params);
    }

    public static EasyHttpPost requestPostList(EasyActivity activity, String circleId, int size, int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // The circleId parameter is a String, so String.valueOf uses its Object overload and sends
        // a null id as the text "null".
        params.put("circleId", String.valueOf(circleId));
        params.put("count", String.valueOf(size));
        params.put("page", String.valueOf(page < 1 ? 1 : page));

        return EasyHttp.post(activity).url("/api/circle/postList").params(params);
    }

    public static EasyHttpPost requestPostDetail(EasyActivity activity, String postId, int commentId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("postId", String.valueOf(postId));

        return EasyHttp.post(activity).url("/api/circle/postDetail").params(params);
    }

    public static EasyHttpPost addPost(EasyActivity activity, String circleId, String postTitle, List<ContentInfo> postContent, List<BizInfo> bizData, String type, String action, String args) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("circleId", String.valueOf(circleId));
        params.put("postTitle", String.valueOf(postTitle));
        // The content and biz lists are sent as JSON text, and a null list becomes an empty JSON
        // array, so both fields are always present. Each of the other arguments goes through
        // String.valueOf, so a null title, type, action or args arrives as "null".
        params.put("postContent", JsonUtils.toJson(postContent == null ? new ArrayList<ContentInfo>() : postContent));
        params.put("bizData", JsonUtils.toJson(bizData == null ? new ArrayList<BizInfo>() : bizData));
        params.put("type", String.valueOf(type));
        params.put("action", String.valueOf(action));
        params.put("args", String.valueOf(args));

        return EasyHttp.post(activity).url("/api/circle/postAdd").params(params);
    }

    public static EasyHttpPost addComment(EasyActivity activity, String postId, List<ContentInfo> commentContent) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("postId", String.valueOf(postId));
        // As in addPost, a null comment list is sent as an empty JSON array rather than being left
        // out.
        params.put("commentContent", JsonUtils.toJson(commentContent == null ? new ArrayList<ContentInfo>() : commentContent));

        return EasyHttp.post(activity).url("/api/circle/commentAdd").params(params);
    }

    public static EasyHttpPost upvotePost(EasyActivity activity, String postId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // Only the server request is built here; the adapter keeps the local upvoted flag itself
        // through CircleUpvoteStore before it subscribes to this.
        params.put("postId", String.valueOf(postId));

        return EasyHttp.post(activity).url("/api/circle/postUpvote").params(params);
    }

    public static EasyHttpPost reportPost(EasyActivity activity, String postId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("postId", String.valueOf(postId));

        return EasyHttp.post(activity).url("/api/circle/postReport").params(params);
    }

    public static EasyHttpPost upvoteComment(EasyActivity activity, String commentId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // Comment upvotes and reports are keyed by commentId, while the post endpoints take
        // postId.
        params.put("commentId", String.valueOf(commentId));

        return EasyHttp.post(activity).url("/api/circle/commentUpvote").params(params);
    }

    public static EasyHttpPost reportComment(EasyActivity activity, String commentId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("commentId", String.valueOf(commentId));

        return EasyHttp.post(activity).url("/api/circle/commentReport").params(params);
    }

}
