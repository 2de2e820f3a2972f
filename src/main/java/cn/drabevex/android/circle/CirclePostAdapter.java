/*
 * Binds each circle post to a list row: author avatar and name, formatted time, reply and upvote
 * counts, a bold title, the first text block and up to three image thumbnails. Tapping the upvote
 * count marks the row at once and stores the flag in CircleUpvoteStore, then sends
 * CircleApi.upvotePost. On success it finds the post in the adapter's items by id, raises its
 * count and rebinds that row. Tapping the row either runs the post's own action or opens the post
 * detail screen with the post id.
 */
package cn.drabevex.android.circle;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import cn.drabevex.android.R;
import cn.drabevex.android.circle.content.ContentInfo;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.date.DateUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.util.res.ResIdUtils;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * 圈子帖子列表适配器
 */
public class CirclePostAdapter extends SingleTypeAdapter<CirclePost> {

    /**
     * Uses the standard post row layout. The other constructor takes a layout chosen by the
     * caller, which must contain every view id that convert looks up.
     */
    public CirclePostAdapter(EasyActivity activity) {
        super(activity, R.layout.circle_post_list_item);
    }

    public CirclePostAdapter(EasyActivity activity, int layoutResId) {
        super(activity, layoutResId);
    }

    /**
     * Collects the image blocks of a post in their original order, matching the dataType "image"
     * without regard to case. The result is empty, never null, when the post or its content is
     * null or empty.
     */
    public ArrayList<ContentInfo> getImageContents(CirclePost post) {
        ArrayList<ContentInfo> dataContents = new ArrayList<>();
        if (post != null && post.getPostContent() != null && post.getPostContent().size() > 0) {
            for (int j = 0; j < post.getPostContent().size(); j++) {
                if ("image".equalsIgnoreCase(post.getPostContent().get(j).getDataType())) {
                    dataContents.add(post.getPostContent().get(j));
                }
            }
        }
        return dataContents;
    }

    @Override
    public void convert(final BannerIndicatorViewHolder holder, final CirclePost post, int positionInAdapter) {
        if (post != null) {
            ImageLoader.with(activity).load(post.getCreateUserAvatar()).placeholder(R.drawable.avatar_default).circleCrop().into((ImageView) holder.getView(R.id.circle_post_list_item_user_avatar));
            // Concatenating with "" turns a null name into the text "null" rather than failing.
            holder.setText(R.id.circle_post_list_item_user_nickname, "" + post.getCreateUserName());
            holder.setText(R.id.circle_post_list_item_createat, "" + DateUtils.formatTime(post.getCreateAt()));
            holder.setText(R.id.circle_post_list_item_reply_qty, "" + post.getReplyQty());
            // A count of zero or less shows the upvote label string instead of a number.
            holder.setText(R.id.circle_post_list_item_upvote, post.getUpvoteQty() <= 0 ? activity.getString(R.string.circle_post_upvote) : ("" + post.getUpvoteQty()));
            // The selected state is read from the locally stored flag, not from the server data,
            // so it holds across rebinding.
            holder.getView(R.id.circle_post_list_item_upvote).setSelected(CircleUpvoteStore.isPostUpvoted(activity, post));

            holder.setOnClickListener(R.id.circle_post_list_item_upvote, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast repeat taps are ignored so that one gesture does not send two upvote
                    // requests.
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }

                    // The label shows the count plus one before the server answers: 0 shows "1"
                    // and 5 shows "6". The post's own count is left as it is here, so the
                    // increment and rebind in the success callback show the same number.
                    holder.setText(R.id.circle_post_list_item_upvote, post.getUpvoteQty() <= 0 ? "1" : ("" + (post.getUpvoteQty() + 1)));
                    holder.getView(R.id.circle_post_list_item_upvote).setSelected(true);
                    // the view is recycled, so the callback goes by the post bound here, not by this tag
                    holder.getView(R.id.circle_post_list_item_upvote).setTag(R.string.app_name, post.getPostId());
                    // The flag is saved before the request finishes.
                    CircleUpvoteStore.setPostUpvoted(activity, post, true);
                    CircleApi.upvotePost(activity, "" + post.getPostId()).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                        @Override
                        public void accept(@NonNull ApiBaseResult apiBaseResult) throws Exception {
                            // On success the post is found again by id rather than by its bound
                            // position. The first match gets its count raised, and its row is
                            // redrawn at an index shifted by the header count, since getItems
                            // holds no header rows.
                            if (apiBaseResult.code == 0) {
                                String newPostId = "" + post.getPostId();
                                for (int i = 0; i < getItems().size(); i++) {
                                    CirclePost item = getItem(i);
                                    if (TextUtils.equals("" + item.getPostId(), newPostId)) {
                                        getItem(i).setUpvoteQty(getItem(i).getUpvoteQty() + 1);
                                        CirclePostAdapter.this.notifyItemChanged(getHeaderCount() + i);
                                        return;
                                    }
                                }
                            } else {
                                // A non-zero result code shows the server's message as a toast.
                                ToastUtils.showToast(activity, "" + apiBaseResult.message);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // A failed request shows the error message as a toast.
                            ToastUtils.showToast(activity, "" + throwable.getMessage());
                        }
                    });
                }
            });

            // A non-empty title is shown bold; otherwise the title view is cleared and hidden so a
            // recycled row shows no stale title.
            if (!TextUtils.isEmpty(post.getPostTitle())) {
                holder.setText(R.id.circle_post_list_item_title, new ShareTextBuilder(post.getPostTitle(), new StyleSpan(Typeface.BOLD)));
                holder.setVisible(R.id.circle_post_list_item_title, true);
            } else {
                holder.setText(R.id.circle_post_list_item_title, "");
                holder.setVisible(R.id.circle_post_list_item_title, false);
            }

            // One pass over the blocks collects images, as getImageContents does, and keeps the
            // first text block that is not empty; an empty text block still lets a later text
            // block be used.
            String content = null;
            ArrayList<ContentInfo> dataContents = new ArrayList<>();
            if (post.getPostContent() != null && post.getPostContent().size() > 0) {
                for (int j = 0; j < post.getPostContent().size(); j++) {
                    if ("image".equalsIgnoreCase(post.getPostContent().get(j).getDataType())) {
                        dataContents.add(post.getPostContent().get(j));
                    }

                    if ("text".equalsIgnoreCase(post.getPostContent().get(j).getDataType())) {
                        if (TextUtils.isEmpty(content)) {
                            content = post.getPostContent().get(j).getDataContent();
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(content)) {
                holder.setText(R.id.circle_post_list_item_content_text, content);
                holder.setVisible(R.id.circle_post_list_item_content_text, true);
            } else {
                holder.setText(R.id.circle_post_list_item_content_text, "");
                holder.setVisible(R.id.circle_post_list_item_content_text, false);
            }

            // There are three fixed thumbnail slots. The total label shows only when there are
            // more than three images; five images fill all three slots and show a total of 5.
            if (dataContents.size() > 0) {
                holder.setVisible(R.id.circle_post_list_item_content_image_layout, true);
                holder.setVisible(R.id.circle_post_list_item_content_image_size, dataContents.size() > 3);
                holder.setText(R.id.circle_post_list_item_content_image_size, "共" + dataContents.size() + "张");
                for (int k = 0; k < 3; k++) {
                    // Slot ids are looked up by name, from circle_post_list_item_content_image_0
                    // to _2, so the layout must define all three.
                    int id = ResIdUtils.getViewId(activity, "circle_post_list_item_content_image_" + k);
                    if (k < dataContents.size()) {
                        holder.setVisibility(id, View.VISIBLE);
                        ImageLoader.with(activity).load(dataContents.get(k).getDataContent()).placeholder(R.drawable.image_default).into((ImageView) holder.getView(id));
                    } else {
                        // INVISIBLE rather than GONE keeps the space of the empty slots, so the
                        // thumbnails keep their positions.
                        holder.setVisibility(id, View.INVISIBLE);
                    }
                }
            } else {
                holder.setVisible(R.id.circle_post_list_item_content_image_layout, false);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }

                    // Both branches log the same analytics event. A non-empty action runs the
                    // post's type, action and args; otherwise the detail activity is opened by
                    // class name with the argument "postId=" plus the id.
                    if (!TextUtils.isEmpty(post.getAction())) {
                        Analytics.onEvent(activity, "CIRCLE_POST_LIST_ITEM_CLICK", "CIRCLE_POST_DETAIL");
                        EasyTypeAction.performAction(activity, "", post.getType(), post.getAction(), post.getArgs());
                    } else {
                        Analytics.onEvent(activity, "CIRCLE_POST_LIST_ITEM_CLICK", "CIRCLE_POST_DETAIL");
                        EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.circle.CirclePostDetailActivity", "postId=" + post.getPostId());
                    }
                }
            });
        }
    }

}
