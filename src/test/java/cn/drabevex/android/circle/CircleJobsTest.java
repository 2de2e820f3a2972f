/*
 * Drives the circle screens end to end under Robolectric against the app's server: the circle tab,
 * a circle's post list with upvotes, a post's detail with its content, goods, comments and
 * actions, adding a post, and a user's own posts and comments. Each test starts an activity with
 * the helpers inherited from AppTestCase, waits until the server data is on screen, then checks
 * rendered text, started intents, toasts, dialogs and preferences. Tests that need a user call
 * logIn, which fills the login screen and waits for it to close. Later steps in a test depend on
 * what earlier steps left on the server, such as added counts and comments.
 */
package cn.drabevex.android.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;
import cn.drabevex.android.user.UserLoginActivity;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.imageselector.ImageSelectorActivity;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CircleJobsTest extends AppTestCase {

    /** ClickGuard keeps the last tap's time across tests while each test's clock starts anew. */

    /** Job 32: the circle tab lists the circles; a tap opens the posts of that circle. */
    @Test
    public void circleTabOpensThePostsOfACircle() throws Exception {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // Page 3 of the main pager is the circle tab; the adapter is then asked for the fragment
        // at that position so its view can be searched.
        pager.setCurrentItem(3);
        final Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
        // The fragment view is created and the list filled asynchronously, so the test waits until
        // a known circle name shows.
        waitFor(() -> tab.getView() != null && viewText(tab.getView()).contains("省钱攻略"));
        // (?s) lets .* span newlines; the row must show the name, two spaces, a heat value from
        // 1200 to 1299, and then the description line.
        assertTrue(viewText(tab.getView()).matches("(?s).*好物分享  热度:12\\d\\d\n晒单种草，分享你买到的好物\n.*"));

        // Row 1 is the second circle, whose id is passed as the circleId extra.
        tap(row(tab.getView().findViewById(R.id.swipe_target), 1));
        final CirclePostListActivity posts = startNext();
        assertEquals("10002", posts.getIntent().getStringExtra("circleId"));
        waitFor(() -> screenText(posts).contains("囤零食清单分享"));
        // The screen text starts with the circle's name, and a post of the other circle must not
        // appear.
        assertTrue(screenText(posts).startsWith("省钱攻略\n"));
        assertFalse(screenText(posts).contains("降噪耳机"));
    }

    /**
     * Job 33: the posts of a circle, newest first; an upvote shows at once and is kept locally and on
     * the server (a second one is refused by the server); a tap opens the detail with its post id.
     */
    @Test
    public void postsOfACircleUpvoteAndOpenTheDetail() throws Exception {
        // The extras are the ones the circle list passes when a row is tapped.
        final CirclePostListActivity posts = start(CirclePostListActivity.class, new Intent().putExtra("circleId", "10001").putExtra("title", "好物分享"));
        // A date on screen means the rows are bound and can be searched.
        waitFor(() -> screenText(posts).contains("2024-05"));
        RecyclerView list = posts.findViewById(R.id.swipe_target);
        // Lower positions are shown first, so this ordering checks newest-first.
        int earphones = position(list, "降噪耳机实测");
        assertTrue(earphones < position(list, "这款连衣裙领券后只要99"));
        // The row's texts, joined by newlines: author, date, title, summary and two counters, the
        // second being the upvote count that the tap below raises to 6.
        assertEquals("数码控阿杰\n2024-05-11\n降噪耳机实测：地铁里也很安静\n通勤党必备，续航一周一充，领券立减100。\n1\n5\n", viewText(row(list, earphones)));

        TextView upvote = row(list, earphones).findViewById(R.id.circle_post_list_item_upvote);
        tap(upvote);
        // The count and selected state change at once, before any server reply, and the preference
        // key is circle_post_ followed by the post id.
        assertEquals("6", upvote.getText().toString());
        assertTrue(upvote.isSelected());
        assertEquals("1", PreferenceUtils.getString(app, "circle_post_10002", ""));
        // After the reply has time to arrive, re-reading the row checks that the count stayed at
        // 6.
        idle(500);
        assertEquals("6", ((TextView) row(list, earphones).findViewById(R.id.circle_post_list_item_upvote)).getText().toString());

        // A second upvote of the same post is refused by the server, which the toast reports.
        tap(row(list, earphones).findViewById(R.id.circle_post_list_item_upvote));
        waitFor(() -> "已赞过".equals(ShadowToast.getTextOfLatestToast()));

        tap(row(list, earphones));
        final CirclePostDetailActivity detail = startNext();
        assertEquals("10002", detail.getIntent().getStringExtra("postId"));
        waitFor(() -> screenText(detail).contains("求问佩戴舒服吗？"));
        // The detail shows the upvote count the list just raised.
        assertTrue(screenText(detail).contains("6\n"));
    }

    /**
     * Job 34, and a post's content going through the app's own parsing from the server's JSON: text
     * and image blocks in order, the attached goods, and the comments.
     */
    @Test
    public void postDetailShowsContentGoodsAndComments() throws Exception {
        final CirclePostDetailActivity detail = start(CirclePostDetailActivity.class, new Intent().putExtra("postId", "10001"));
        // Waiting for the comment text ensures the head, goods and comments have all loaded.
        waitFor(() -> screenText(detail).contains("同款！颜色也好看"));
        ViewGroup content = detail.findViewById(R.id.circle_post_detail_head_content_layout);
        // The content is parsed into one view per block, in the server's order: text, image, text.
        assertEquals(3, content.getChildCount());
        assertEquals("夏天穿刚好，显瘦又透气，已经回购第二条了。", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertEquals("尺码偏小，建议拍大一码。", ((TextView) content.getChildAt(2)).getText().toString());
        String text = screenText(detail);
        // Author, time, title and the first content block appear in that order.
        assertTrue(text, text.contains("省钱小能手\n2024-05-10 09:12:00\n这款连衣裙领券后只要99，面料很舒服\n夏天穿刚好"));
        assertTrue(text, text.contains("法式碎花雪纺连衣裙 夏季新款收腰显瘦中长裙\n"));
        assertTrue(text, text.contains("立即查看>>"));
        assertTrue(text, text.contains("1条评论\n——\n数码控阿杰\n"));

        // The first child of the goods layout is the attached goods; tapping it starts an activity
        // whose itemId extra is read from Robolectric's queue of started intents.
        tap(((ViewGroup) detail.findViewById(R.id.circle_post_detail_head_biz_layout)).getChildAt(0));
        Intent goods = shadowOf(app).getNextStartedActivity();
        assertEquals("600100101", goods.getStringExtra("itemId"));
    }

    /**
     * Job 34, the actions: each asks for a login first; then upvote, comment (the list shows each
     * comment once), copy and report a comment, report the post and share its link.
     */
    @Test
    public void postDetailActionsAfterLogin() throws Exception {
        // Post 10003 starts with no comments.
        final CirclePostDetailActivity detail = start(CirclePostDetailActivity.class, new Intent().putExtra("postId", "10003"));
        waitFor(() -> screenText(detail).contains("囤零食清单分享"));
        assertTrue(screenText(detail).contains("还没有评论，快来抢沙发"));
        TextView upvote = detail.findViewById(R.id.circle_post_detail_head_upvote);
        // As a guest the tap leaves the count at 3 and opens the login screen, which logIn
        // completes.
        tap(upvote);
        assertEquals("3", upvote.getText().toString());
        logIn(startNext());

        // After login the same tap takes effect and raises the count to 4.
        tap(upvote);
        assertEquals("4", upvote.getText().toString());
        assertTrue(upvote.isSelected());

        ((EditText) detail.findViewById(R.id.circle_post_detail_comment_input)).setText("坚果确实好吃");
        tap(detail.findViewById(R.id.circle_post_detail_comment_submit));
        // Waits for both the toast and the refreshed count, since the list reloads after the
        // toast.
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()) && screenText(detail).contains("1条评论"));
        // A successful comment clears the input.
        assertEquals("", ((EditText) detail.findViewById(R.id.circle_post_detail_comment_input)).getText().toString());
        assertFalse(screenText(detail).contains("还没有评论"));
        ((EditText) detail.findViewById(R.id.circle_post_detail_comment_input)).setText("牛肉干也不错");
        tap(detail.findViewById(R.id.circle_post_detail_comment_submit));
        waitFor(() -> screenText(detail).contains("2条评论"));
        RecyclerView comments = detail.findViewById(R.id.circle_post_detail_comment_recyclerview);
        // Exactly two adapter items shows that each comment appears once, not duplicated by the
        // reload.
        assertEquals(2, ((CirclePostDetailActivity.CommentAdapter) comments.getAdapter()).getItems().size());
        // Both comments show under the logged-in author, in the order they were sent.
        assertTrue(screenText(detail).matches("(?s).*省钱小能手\n.*\n坚果确实好吃\n.*省钱小能手\n.*\n牛肉干也不错\n.*"));

        // The arrow opens a list dialog: item 0 copies the comment text, item 1 reports it.
        tap(row(comments, 0).findViewById(R.id.circle_post_detail_comment_list_item_arrow));
        chooseItem(0);
        assertEquals("坚果确实好吃", ClipboardUtils.getText(app).toString());
        tap(row(comments, 0).findViewById(R.id.circle_post_detail_comment_list_item_arrow));
        chooseItem(1);
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        // The toast is reset so the wait below only sees a new report toast, not the one already
        // shown with the same text.
        ShadowToast.reset();
        tap(detail.findViewById(R.id.circle_post_detail_head_report));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        // Share starts an activity, consumed by startNext, and then a list dialog of targets; the
        // loop clicks the copy-link entry.
        tap(detail.findViewById(R.id.circle_post_detail_head_share));
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < board.getListView().getCount(); i++) {
            if ("复制链接".equals(board.getListView().getItemAtPosition(i).toString())) {
                board.getListView().performItemClick(null, i, i);
            }
        }
        // The copied link carries the post id and the uid of the logged-in user.
        assertTrue(ClipboardUtils.getText(app).toString().contains(serverUrl + "/circle/postDetail?postId=10003&uid=10001"));
    }

    /** Job 34, the refusals: no post id closes the screen, an empty comment is not sent, a missing post shows the server's message. */
    @Test
    public void postDetailRefusals() throws Exception {
        // Without a postId extra the screen finishes at once.
        assertTrue(start(CirclePostDetailActivity.class).isFinishing());

        final CirclePostDetailActivity gone = start(CirclePostDetailActivity.class, new Intent().putExtra("postId", "99999"));
        // An unknown post id shows the server's message on screen.
        waitFor(() -> screenText(gone).contains("帖子不存在"));

        final CirclePostDetailActivity detail = start(CirclePostDetailActivity.class, new Intent().putExtra("postId", "10002"));
        waitFor(() -> screenText(detail).contains("求问佩戴舒服吗？"));
        // The login screen is started separately, so the detail screen stays open.
        logIn(start(UserLoginActivity.class));
        // An empty comment is not sent: no toast appears and the count stays at 1.
        tap(detail.findViewById(R.id.circle_post_detail_comment_submit));
        idle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(detail).contains("1条评论"));
    }

    /** Job 34: an upvote that can't reach the server says so, and is not counted as taken. */
    @Test
    public void postDetailUpvoteFailureIsShown() throws Exception {
        final CirclePostDetailActivity detail = start(CirclePostDetailActivity.class, new Intent().putExtra("postId", "10002"));
        waitFor(() -> screenText(detail).contains("求问佩戴舒服吗？"));
        logIn(start(UserLoginActivity.class));
        // Points the server_url preference at an unreachable local port, so the upvote below
        // cannot connect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1").commit();
        TextView upvote = detail.findViewById(R.id.circle_post_detail_head_upvote);
        tap(upvote);
        // The text right after the tap is remembered; once the failure toast appears, a second tap
        // must leave it unchanged.
        String shown = upvote.getText().toString();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        tap(upvote);
        assertEquals(shown, upvote.getText().toString());
    }

    /**
     * Jobs 35 and 36: a post with an image (selected, compressed, uploaded) and a goods chosen by
     * search; the circle then lists it. The title is required and the title bar shows the submit text.
     */
    @Test
    public void addPostWithImageAndChosenGoods() throws Exception {
        // As a guest the add screen finishes at once and the login screen is started next.
        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.circle.CirclePostAddActivity", "");
        assertTrue(startNext().isFinishing());
        logIn(startNext());
        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.circle.CirclePostAddActivity", "");
        final CirclePostAddActivity add = startNext();
        // The title bar shows the submit text before the screen title.
        assertTrue(screenText(add), screenText(add).startsWith("提交\n发帖\n"));
        // Submitting with an empty title is refused with a toast.
        tapText(add, "提交");
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.circle_post_add_title)).setText("耳机到货了");
        ((EditText) add.findViewById(R.id.circle_post_add_content)).setText("音质不错，降噪明显");
        // The image button opens the selector with a limit of 9 pictures.
        tap(add.findViewById(R.id.circle_post_add_bottom_image));
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(9, selector.getIntExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, 0));
        ArrayList<String> images = new ArrayList<>();
        images.add(picture().getAbsolutePath());
        // The selector's result is handed to the add screen directly, as Robolectric starts no
        // real selector.
        shadowOf(add).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT, images));
        idle(100);
        // One chosen picture gives two items in the image list.
        assertEquals(2, ((RecyclerView) add.findViewById(R.id.circle_post_add_img_recyclerview)).getAdapter().getItemCount());

        tap(add.findViewById(R.id.circle_post_add_bottom_goods));
        final CircleGoodsChooseActivity choose = startNext();
        // The search field sits inside the title bar, so it is found by a depth-first search.
        EditText search = findEditText(choose.findViewById(R.id.titlebar));
        search.setText("耳机");
        // Simulates the keyboard's search key, which starts the goods search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screenText(choose).contains("主动降噪蓝牙耳机"));
        RecyclerView found = choose.findViewById(R.id.swipe_target);
        int i = 0;
        // Scans the rows until the wanted goods title shows.
        while (!viewText(row(found, i)).contains("主动降噪蓝牙耳机")) {
            i++;
        }
        tap(row(found, i));
        // Choosing a row finishes the chooser; its result code and intent are passed to the add
        // screen by hand, since Robolectric does not deliver them between activities.
        assertTrue(choose.isFinishing());
        shadowOf(add).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        idle(100);
        assertTrue(screenText(add).contains("主动降噪蓝牙耳机 入耳式 长续航"));

        tapText(add, "提交");
        // A successful submit closes the add screen with RESULT_OK and a toast.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        final CirclePostListActivity posts = start(CirclePostListActivity.class, new Intent().putExtra("circleId", "10001").putExtra("title", "好物分享"));
        waitFor(() -> screenText(posts).contains("耳机到货了"));
        // The new post is the first row, with the logged-in author, its title and content, and the
        // first image slot visible.
        View first = row((RecyclerView) posts.findViewById(R.id.swipe_target), 0);
        assertTrue(viewText(first).contains("省钱小能手\n"));
        assertTrue(viewText(first).contains("耳机到货了\n音质不错，降噪明显\n"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.circle_post_list_item_content_image_0).getVisibility());
        tap(first);
        final CirclePostDetailActivity detail = startNext();
        waitFor(() -> screenText(detail).contains("主动降噪蓝牙耳机 入耳式 长续航"));
        // The detail content has two blocks: the text and the uploaded image.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.circle_post_detail_head_content_layout)).getChildCount());
    }

    /**
     * Job 37: my posts and my comments, reached by a type/action (a guest gets the server's login
     * message); a comment opens its post.
     */
    @Test
    public void myPostsAndComments() throws Exception {
        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.circle.CircleUserPostListActivity", "");
        final CircleUserPostListActivity guest = startNext();
        // As a guest, the list shows the server's login message.
        waitFor(() -> screenText(guest).contains("请先登录"));
        logIn(start(UserLoginActivity.class));
        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.circle.CircleUserPostListActivity", "");
        final CircleUserPostListActivity mine = startNext();
        waitFor(() -> screenText(mine).contains("2024-05"));
        RecyclerView posts = mine.findViewById(R.id.swipe_target);
        // Only the user's own posts are listed, newest first; another user's post is absent.
        assertTrue(position(posts, "囤零食清单分享") < position(posts, "这款连衣裙领券后只要99，面料很舒服"));
        assertEquals(-1, position(posts, "降噪耳机实测"));

        android.support.design.widget.TabLayout tabs = mine.findViewById(R.id.circle_user_post_list_tablayout);
        // Tab 1 holds the user's comments, each naming the post it was made on.
        tabs.getTabAt(1).select();
        waitFor(() -> screenText(mine).contains("求问佩戴舒服吗？"));
        assertTrue(screenText(mine).contains("评论了: 降噪耳机实测：地铁里也很安静"));
        // Tapping the comment opens its post by id.
        tap(row(mine.findViewById(R.id.swipe_target), 0));
        final CirclePostDetailActivity detail = startNext();
        assertEquals("10002", detail.getIntent().getStringExtra("postId"));
        waitFor(() -> screenText(detail).contains("降噪耳机实测"));
    }

    /**
     * Logs in with a fixed test account on the given login screen, which must be
     * UserLoginActivity; it waits until the screen closes and then resets the toasts so later
     * waits only see new ones.
     */
    private void logIn(Activity login) throws Exception {
        assertTrue(login instanceof UserLoginActivity);
        ((EditText) login.findViewById(R.id.login_input_account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_input_lpwd)).setText("12345678");
        tap(login.findViewById(R.id.login_input_login_btn));
        waitFor(login::isFinishing);
        ShadowToast.reset();
    }

    /**
     * Taps the first view in the window whose text contains the given text; get(0) throws if there
     * is none.
     */
    private static void tapText(Activity activity, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        tap(found.get(0));
    }

    /** The row at this position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws Exception {
        // A holder exists only for a laid-out row, so the row is scrolled into view and the looper
        // run before the lookup.
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the first row showing this text, or -1. */
    private static int position(RecyclerView list, String text) throws Exception {
        // Scrolls through every item in turn, so the cost grows with the list length.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            if (viewText(list.findViewHolderForAdapterPosition(i).itemView).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item of the latest list dialog the app shows. */
    private static void chooseItem(int which) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Lets the click handler run before the caller checks its effect.
        idle(100);
    }

    /** A small PNG picture in the app's files, as the image selector would return it. */
    private File picture() throws Exception {
        // The file goes in the app's external files directory, where the app can read it like a
        // selected picture.
        File file = new File(app.getExternalFilesDir(null), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The decoded bytes are written as the picture's content.
            out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT));
        }
        return file;
    }
}
