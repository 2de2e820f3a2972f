/*
 * Drives the feedback screen under Robolectric: a guest sends feedback from the mine tab and finds
 * it in the list when the screen opens again, and a logged-in user sends feedback with a picture.
 * The tests use the AppTestCase helpers to start screens and wait for server data, then check
 * dialogs, results and list contents.
 */
package cn.drabevex.android.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;
import cn.drabevex.android.user.UserLoginActivity;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.imageselector.ImageSelectorActivity;
import com.dalviria.easyandroid.util.ClickGuard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackJobsTest extends AppTestCase {

    /** ClickGuard keeps the last tap's time across tests while each test's clock starts anew. */

    /**
     * Jobs 38 and 39 for a guest, from the mine tab: no tag or an empty content sends nothing; a
     * sent feedback shows the server's message, closes the screen, and is in "my feedback" when the
     * screen opens again.
     */
    @Test
    public void guestSendsFeedbackAndFindsItInHisList() throws Exception {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // Page 4 is the mine tab; the idle lets its fragment view be created before the feedback
        // row is looked up.
        pager.setCurrentItem(4);
        idle(300);
        View feedbackRow = ((Fragment) pager.getAdapter().instantiateItem(pager, 4)).getView().findViewById(R.id.user_mine_feedback);
        tap(feedbackRow);
        final FeedbackActivity feedback = startNext();
        // A guest's list starts empty, and the tag choices are listed under their heading.
        waitFor(() -> screenText(feedback).contains("暂无数据"));
        assertTrue(screenText(feedback).contains("反馈类型\n功能异常\n体验问题\n产品建议\n其他\n"));
        // The image picker is hidden for a guest.
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_add_image_recyclerview).getVisibility());

        // Submitting first with no tag and then with a tag but empty content must open no dialog.
        tap(feedback.findViewById(R.id.feedback_add_submit));
        RadioGroup tags = feedback.findViewById(R.id.feedback_add_tag);
        // Child 2 is the third tag, which the list shows later.
        tags.check(tags.getChildAt(2).getId());
        tap(feedback.findViewById(R.id.feedback_add_submit));
        idle(300);
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) feedback.findViewById(R.id.feedback_add_content)).setText("希望增加价格提醒");
        ((EditText) feedback.findViewById(R.id.feedback_add_contact_info)).setText("13900000000");
        tap(feedback.findViewById(R.id.feedback_add_submit));
        // The server's message comes in a dialog; its positive button closes the screen with
        // RESULT_OK.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("感谢反馈", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(feedback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());

        // The mine tab is still alive, so its row reopens the screen, now listing the sent
        // feedback.
        tap(feedbackRow);
        final FeedbackActivity again = startNext();
        waitFor(() -> screenText(again).contains("希望增加价格提醒"));
        // Heading, tag, a timestamp beginning 20, and the content, in that order.
        assertTrue(screenText(again), screenText(again).matches("(?s).*我的反馈\n产品建议\n20\\d\\d-[-: \\d]+\n希望增加价格提醒\n.*"));
    }

    /** Job 38 for a logged-in user: a chosen picture is uploaded with the feedback and shows in the list. */
    @Test
    public void loggedInFeedbackCarriesItsPicture() throws Exception {
        // Logs in with a fixed test account and waits for the login screen to close.
        Activity login = start(UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_input_account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_input_lpwd)).setText("12345678");
        tap(login.findViewById(R.id.login_input_login_btn));
        waitFor(login::isFinishing);

        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.feedback.FeedbackActivity", "");
        final FeedbackActivity feedback = startNext();
        RecyclerView images = feedback.findViewById(R.id.feedback_add_image_recyclerview);
        // For a logged-in user the image list is shown; its first cell opens the selector with a
        // limit of 4 pictures.
        assertEquals(View.VISIBLE, images.getVisibility());
        tap(images.findViewHolderForAdapterPosition(0).itemView);
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(4, selector.getIntExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, 0));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture().getAbsolutePath());
        // The selector's result is delivered directly, and one picture gives two items in the
        // list.
        shadowOf(feedback).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT, chosen));
        idle(100);
        assertEquals(2, images.getAdapter().getItemCount());

        RadioGroup tags = feedback.findViewById(R.id.feedback_add_tag);
        // Child 0 is the first tag.
        tags.check(tags.getChildAt(0).getId());
        ((EditText) feedback.findViewById(R.id.feedback_add_content)).setText("详情页图片加载慢");
        tap(feedback.findViewById(R.id.feedback_add_submit));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        EasyTypeAction.performAction(app, "", "class", "cn.drabevex.android.feedback.FeedbackActivity", "");
        final FeedbackActivity again = startNext();
        waitFor(() -> screenText(again).contains("详情页图片加载慢"));
        // The sent feedback's row holds its own image list, which must show the one uploaded
        // picture.
        RecyclerView list = again.findViewById(R.id.feedback_user_list_fragment).findViewById(R.id.swipe_target);
        RecyclerView sent = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedback_user_list_item_recyclerview);
        assertEquals(1, sent.getAdapter().getItemCount());
        // Another user's feedback is not in this user's list.
        assertFalse(screenText(again).contains("希望增加价格提醒"));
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
