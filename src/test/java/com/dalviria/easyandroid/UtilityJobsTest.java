/*
 * Drives the image selector, the QR scan screen, the goods video player, the permission screen,
 * the share board, the about page's social rows and the rating prompt as a user would, under
 * Robolectric. Each test first sets up state through the media store, preferences, fake installed
 * apps or the server start-up config. It then starts a screen and drives it with taps, queues of
 * started activities and activity results delivered by hand. Most flows pass through the
 * permission screen before the real work, so tests call startNext once more to let it grant and
 * close. The private helpers at the end build that state and read back dialogs, the clipboard and
 * started intents.
 */
package com.dalviria.easyandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalviria.easyandroid.easypermission.EasyPermissionActivity;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.imageselector.ImageSelectorActivity;
import com.dalviria.easyandroid.imageselector.ImageSelectorBuilder;
import com.dalviria.easyandroid.qrcode.QrScanner;
import com.dalviria.easyandroid.qrcode.ZxingCaptureActivity;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.ui.EasyAboutActivity;
import com.dalviria.easyandroid.ui.EasySettingActivity;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.video.VideoPlayFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.preload.PreloadLoader;
import cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 45-51: selecting images, scanning a QR code, the goods video, the permission screen, the
 * share board, the social accounts and the rate-or-feedback prompt.
 */
public class UtilityJobsTest extends AppTestCase {

    /** A fresh app start: no tap from an earlier test counts as the last one. */

    // Job 45, as the feedback page asks for up to four pictures
    @Test
    public void selectSeveralImagesAcrossFoldersUpToTheMaximum() throws Exception {
        // Five pictures, newest first. Indexes 0, 2 and 3 land in the Camera folder and indexes 1
        // and 4 in Screenshots, which is how the grid positions tapped below map back to this
        // list.
        List<String> photos = mediaStore("DCIM/Camera/IMG_0503.jpg", "Pictures/Screenshots/S_0502.png", "DCIM/Camera/IMG_0501.jpg",
                "DCIM/Camera/IMG_0430.jpg", "Pictures/Screenshots/S_0429.png");
        EasyActivity host = start(EasyActivity.class);
        // An empty preselected list, so the counter starts at zero of four.
        ImageSelectorBuilder.create().multiMode(true).maxCount(4).showCamera(true).selectedList(new ArrayList<String>()).start(host);
        ImageSelectorActivity selector = startNext();
        startNext(); // the storage permission screen: granted, it reports back and closes
        final RecyclerView grid = selector.findViewById(R.id.image_selector_recyclerview);
        // Six children: the camera tile plus the five pictures.
        waitFor(() -> grid.getChildCount() == 6);
        TextView done = (TextView) titleItem(selector, R.id.titlebar_right_layout);
        // The done label shows the selected count over the maximum.
        assertEquals("完成(0/4)", done.getText().toString());

        tap(selector.findViewById(R.id.image_selector_folder));
        final RecyclerView folders = selector.findViewById(R.id.image_selector_folder_recyclerview);
        // Three rows: the all-pictures entry plus one row per folder.
        waitFor(() -> folders.getChildCount() == 3);
        assertEquals("全部图片\nCamera\n3张\nScreenshots\n2张\n", viewText(folders));
        // Row 2 is the Screenshots folder, so the grid drops to the camera tile plus two pictures,
        // and position 1 is photo 1.
        tap(folders.getChildAt(2));
        waitFor(() -> grid.getChildCount() == 3);
        tap(item(grid, 1));
        // The mask marks the picture as selected; the selection survives the folder switch below.
        assertEquals(View.VISIBLE, item(grid, 1).findViewById(R.id.image_selector_item_image_mask).getVisibility());

        tap(selector.findViewById(R.id.image_selector_folder));
        waitFor(() -> folders.getChildCount() == 3);
        // Row 0 goes back to all pictures.
        tap(folders.getChildAt(0));
        waitFor(() -> grid.getChildCount() == 6);
        // all images, folder by folder: Camera's three, then Screenshots' two
        tap(item(grid, 1));
        // Positions 1, 2 and 3 are photos 0, 2 and 3, which together with photo 1 from Screenshots
        // fill all four slots.
        tap(item(grid, 2));
        tap(item(grid, 3));
        assertEquals("完成(4/4)", done.getText().toString());
        // Position 5 is photo 4, a fifth pick, which is refused with a toast and leaves the count
        // at four.
        tap(item(grid, 5));
        assertEquals("最多只能选择4张图片", ShadowToast.getTextOfLatestToast());
        // Tapping a selected picture again unselects it: photo 0 leaves and the count falls to
        // three.
        tap(item(grid, 1));
        assertEquals("完成(3/4)", done.getText().toString());

        tap(done);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result follows the order of selection with the removed pick taken out: photo 1, then
        // photos 2 and 3.
        assertEquals(Arrays.asList(photos.get(1), photos.get(2), photos.get(3)), ImageSelectorBuilder.getResults(shadowOf(selector).getResultIntent()));
    }

    // Job 45, as the post editor asks for pictures with one already chosen (here at most two)
    @Test
    public void takeAPhotoWithTheCameraTile() throws Exception {
        List<String> photos = mediaStore("DCIM/Camera/IMG_0503.jpg", "DCIM/Camera/IMG_0501.jpg");
        EasyActivity host = start(EasyActivity.class);
        // Photo 1 is preselected, so one of the two slots is taken before any tap.
        ImageSelectorBuilder.create().multiMode(true).maxCount(2).showCamera(true).selectedList(new ArrayList<>(photos.subList(1, 2))).start(host);
        ImageSelectorActivity selector = startNext();
        startNext();
        final RecyclerView grid = selector.findViewById(R.id.image_selector_recyclerview);
        // The camera tile plus the two pictures.
        waitFor(() -> grid.getChildCount() == 3);
        TextView done = (TextView) titleItem(selector, R.id.titlebar_right_layout);
        assertEquals("完成(1/2)", done.getText().toString());

        // no camera app
        tap(item(grid, 0));
        startNext(); // camera permission
        // With no activity installed for the capture action, the selector toasts instead of
        // starting one.
        assertEquals("没有可用的相机", ShadowToast.getTextOfLatestToast());

        // A fake camera app now answers the capture intent.
        installApp("com.android.camera2", "com.android.camera.CaptureActivity", filter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Counts the files in the image cache so that a cancelled capture can be checked for
        // leftovers.
        int cached = StorageUtils.getImageCacheDir(app).list().length;
        tap(item(grid, 0));
        startNext();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target is a content URI from the app's file provider, not a raw file path.
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://cn.drabevex.android.fileprovider/"));
        shadowOf(selector).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // After the cancel, the cache holds the same number of files as before the tap.
        assertEquals(cached, StorageUtils.getImageCacheDir(app).list().length);

        tap(item(grid, 0));
        startNext();
        camera = shadowOf(app).getNextStartedActivity();
        shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
        // Gives the selector time to add the captured file before the grid is checked.
        idle(100);
        // Four adapter items: the camera tile, the two pictures and the new photo, which is also
        // selected and fills the second slot.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("完成(2/2)", done.getText().toString());
        // at the limit the camera is refused
        tap(item(grid, 0));
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        // The refused tap queued no capture intent.
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(done);
        List<String> result = ImageSelectorBuilder.getResults(shadowOf(selector).getResultIntent());
        // The preselected picture comes first and the captured photo second.
        assertEquals(photos.get(1), result.get(0));
        File photo = new File(result.get(1));
        assertEquals(StorageUtils.getImageCacheDir(app), photo.getParentFile());
        // The captured photo sits in the image cache, exists on disk and has a name that starts
        // with the capture prefix.
        assertTrue(photo.getName().startsWith("IMG_") && photo.exists());
    }

    // Job 45 with the camera tile off: a folder shows only its own pictures, and a row the album
    // gives no name is in neither the grid nor a folder
    @Test
    public void pickAFolderWithTheCameraOff() throws Exception {
        List<String> photos = mediaStore("DCIM/Camera/IMG_0503.jpg", "Pictures/Screenshots/S_0502.png", "DCIM/Camera/IMG_0501.jpg");
        ContentValues nameless = new ContentValues();
        nameless.putNull(MediaStore.Images.Media.DISPLAY_NAME);
        // Blanks the display name of photo 2, a Camera picture, to test how the selector treats a
        // row without a name.
        app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nameless, MediaStore.Images.Media.DATA + " = ?", new String[]{photos.get(2)});
        EasyActivity host = start(EasyActivity.class);
        // Single-pick mode, since multiMode is not set, and no camera tile, so the grid holds only
        // pictures.
        ImageSelectorBuilder.create().showCamera(false).start(host);
        ImageSelectorActivity selector = startNext();
        startNext();
        final RecyclerView grid = selector.findViewById(R.id.image_selector_recyclerview);
        // Two children, because the nameless photo 2 is left out and only photos 0 and 1 remain.
        waitFor(() -> grid.getChildCount() == 2);

        tap(selector.findViewById(R.id.image_selector_folder));
        final RecyclerView folders = selector.findViewById(R.id.image_selector_folder_recyclerview);
        waitFor(() -> folders.getChildCount() == 3);
        // Each folder counts one picture, since the nameless Camera row is not counted either.
        assertEquals("全部图片\nCamera\n1张\nScreenshots\n1张\n", viewText(folders));
        tap(folders.getChildAt(2));
        // Row 2, Screenshots, holds only photo 1, and no camera tile is added.
        assertEquals(1, grid.getAdapter().getItemCount());
        tap(selector.findViewById(R.id.image_selector_folder));
        // Row 1, Camera, holds only photo 0.
        tap(folders.getChildAt(1));
        // The view holder is null until the grid lays out the new folder, so item would fail
        // without this wait.
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        tap(item(grid, 0));
        // In single-pick mode one tap returns the result at once, here just photo 0.
        assertEquals(photos.subList(0, 1), ImageSelectorBuilder.getResults(shadowOf(selector).getResultIntent()));
    }

    // Job 45 on a phone with no pictures yet: the camera tile takes the first one
    @Test
    public void cameraTileOnAnEmptyAlbum() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        // Single-pick mode with the camera tile on.
        ImageSelectorBuilder.create().showCamera(true).start(host);
        ImageSelectorActivity selector = startNext();
        startNext();
        final RecyclerView grid = selector.findViewById(R.id.image_selector_recyclerview);
        // The only child is the camera tile, because the album is empty.
        waitFor(() -> grid.getChildCount() == 1);
        installApp("com.android.camera2", "com.android.camera.CaptureActivity", filter(MediaStore.ACTION_IMAGE_CAPTURE));
        tap(item(grid, 0));
        startNext(); // camera permission
        // The capture's result is the pick itself: the photo taken becomes the one returned item.
        shadowOf(selector).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        File photo = new File(ImageSelectorBuilder.getResults(shadowOf(selector).getResultIntent()).get(0));
        // The photo is saved in the image cache directory, as in the multi-pick flow.
        assertEquals(StorageUtils.getImageCacheDir(app), photo.getParentFile());
    }

    // Job 46: the scan screen, its torch, and a code read from a chosen picture
    @Test
    public void scanAQrCodeFromAPicture() throws Exception {
        String link = "https://coupon-portal.example/daogou/partnerApply?uid=10001";
        List<String> pictures = mediaStore("DCIM/Camera/IMG_0503.jpg", "Pictures/Screenshots/QR_0502.png");
        // Overwrites the second picture's file with a QR image of the link; its media store row
        // stays as it was.
        writeQrPicture(new File(pictures.get(1)), link);
        EasyActivity host = start(EasyActivity.class);
        // Enabling picture decoding adds a second title bar button that opens the selector.
        QrScanner.create(host).enableDecodePicture(true).scan();
        ZxingCaptureActivity capture = startNext();

        // The right slot holds the torch toggle, which shows its state through selection.
        View torch = titleItem(capture, R.id.titlebar_right_layout);
        tap(torch);
        assertTrue(torch.isSelected());
        tap(torch);
        assertFalse(torch.isSelected());

        // a picture without a code leaves the scan screen open
        pickPicture(capture, 1);
        // Waits long enough for decoding to finish before checking that the screen stayed open.
        idle(1500);
        assertFalse(capture.isFinishing());
        // Position 2 is the QR picture, because position 0 is the camera tile.
        pickPicture(capture, 2);
        // The screen closes only once decoding is done, so the test polls for it.
        waitFor(capture::isFinishing);
        // parseResult reads the result under the scanner's own request code, with the result code
        // and data taken from the finished screen.
        IntentResult scan = QrScanner.parseResult(QrScanner.REQUEST_CODE, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(link, scan.getContents());
        assertEquals("QR_CODE", scan.getFormatName());
    }

    // Job 47: the goods video, switched with the image banner
    @Test
    public void goodsVideoPlaysAndPausesWithTheToggle() throws Exception {
        GoodsDetailActivity detail = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100103"));
        // The toggle is filled in after the detail loads, so the wait checks both that it exists
        // and that it is visible.
        waitFor(() -> detail.findViewById(R.id.goods_detail_goods_video_type_layout) != null
                && detail.findViewById(R.id.goods_detail_goods_video_type_layout).getVisibility() == View.VISIBLE);
        View playLayout = detail.findViewById(R.id.goods_detail_goods_video_play_layout);
        assertEquals("视频\n图片\n", viewText(detail.findViewById(R.id.goods_detail_goods_video_type_layout)));
        // Before any tap the banner shows, the player area is hidden and the image tab is
        // selected.
        assertEquals(View.GONE, playLayout.getVisibility());
        assertTrue(detail.findViewById(R.id.goods_detail_goods_video_type_image).isSelected());

        tap(detail.findViewById(R.id.goods_detail_goods_video_type_video));
        // Picking the video tab shows the player area and selects that tab.
        assertEquals(View.VISIBLE, playLayout.getVisibility());
        assertTrue(detail.findViewById(R.id.goods_detail_goods_video_type_video).isSelected());
        // The player lives in a fragment embedded in the detail layout.
        VideoPlayFragment fragment = (VideoPlayFragment) detail.getSupportFragmentManager().findFragmentById(R.id.goods_detail_goods_video_play_fragment);
        PlayerView player = fragment.getView().findViewById(R.id.goods_video_play_view);
        // prepared, not started: the controls show
        assertFalse(player.getPlayer().getPlayWhenReady());
        assertTrue(player.isControllerVisible());
        // the controller's play button
        player.getPlayer().setPlayWhenReady(true);
        // Starting playback hides the controller.
        assertFalse(player.isControllerVisible());

        tap(detail.findViewById(R.id.goods_detail_goods_video_type_image));
        assertEquals(View.GONE, playLayout.getVisibility());
        // Switching back to the banner pauses playback and brings the controls back.
        assertFalse(player.getPlayer().getPlayWhenReady());
        assertTrue(player.isControllerVisible());
        tap(detail.findViewById(R.id.goods_detail_goods_video_type_video));
        // Returning to the video resumes playback, so the playing state is kept across the switch.
        assertTrue(player.getPlayer().getPlayWhenReady());
    }

    // Job 47: the player with no video given, as its defaults leave it, is paused and resumed
    @Test
    public void videoPlayerWithoutAVideoPausesAndResumes() throws Exception {
        // setup runs create, start and resume, so the fragment below is attached to a resumed
        // host.
        ActivityController<EasyActivity> host = Robolectric.buildActivity(EasyActivity.class).setup();
        VideoPlayFragment fragment = new VideoPlayFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the lines that
        // follow.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Drives the fragment through pause and resume with nothing to play.
        host.pause().resume();
        // No player is attached to the view after the lifecycle round trip.
        assertNull(((PlayerView) fragment.getView().findViewById(R.id.goods_video_play_view)).getPlayer());
    }

    // Job 48, for the settings' clear cache: refused once, then allowed after the rationale
    @Test
    public void permissionAskedAgainAfterTheRationale() throws Exception {
        // With the permission refused, the clear-cache action has to go through the permission
        // screen.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EasySettingActivity settings = start(EasySettingActivity.class);
        tap(settings.findViewById(R.id.setting_clear_cache));
        EasyPermissionActivity screen = startNext();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The screen asks with this request code, and the results delivered by hand below reuse
        // it.
        assertEquals(10031, asked.requestCode);
        // With the rationale flag set before the refusal, the screen shows its rationale dialog
        // instead of the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Robolectric does not answer permission requests, so the result is delivered by hand.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(viewText(rationale.getWindow().getDecorView()).startsWith("权限申请\n需要存储权限才能继续，请允许\n"));

        // The positive button asks again, which produces a new request.
        tap(rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        asked = shadowOf(screen).getLastRequestedPermission();
        // The permission is granted in the package manager before the result arrives, so a check
        // of the permission also passes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the screen closes and the pending cache clearing goes ahead.
        assertTrue(screen.isFinishing());
        // The toast appears only after clearing, so the test polls for it.
        waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Job 48: refused for good, the settings dialog leads to the app's settings, or cancels
    @Test
    public void permissionRefusedForGoodGoesToSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EasySettingActivity settings = start(EasySettingActivity.class);
        tap(settings.findViewById(R.id.setting_clear_cache));
        EasyPermissionActivity screen = startNext();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The rationale flag stays false here, so the refusal leads to the settings dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(viewText(dialog.getWindow().getDecorView()).startsWith("需要权限\n权限被拒绝，请到设置中打开所需权限\n"));
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the system details page for this app's package.
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:cn.drabevex.android", appSettings.getDataString());
        // turned on there
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The settings page returns cancelled, yet the screen still finishes because the
        // permission is now granted.
        shadowOf(screen).receiveResult(appSettings, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));

        // Second round: refused again, and this time the dialog is dismissed.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(settings.findViewById(R.id.setting_clear_cache));
        screen = startNext();
        asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertTrue(screen.isFinishing());
        // Cancelling closes the screen with a toast that repeats the rationale.
        assertEquals("需要存储权限才能继续，请允许", ShadowToast.getTextOfLatestToast());
    }

    // Job 48 after the start's request, which handles a refusal itself: a later refusal elsewhere
    // gets the permission screen's own dialog
    @Test
    public void laterRefusalGetsTheSettingsDialogAfterTheStartsRequest() throws Exception {
        // Runs the start-up flow first, which makes a permission request of its own.
        launchSplash();
        // Takes the next-screen intent off the queue so later checks see only this test's intents.
        nextStartedActivity(); // the next screen, not opened
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EasySettingActivity settings = start(EasySettingActivity.class);
        tap(settings.findViewById(R.id.setting_clear_cache));
        EasyPermissionActivity screen = startNext();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal keeps the screen open behind its own dialog, even after the start-up request
        // ran.
        assertFalse(screen.isFinishing());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(viewText(dialog.getWindow().getDecorView()).startsWith("需要权限\n"));
    }

    // Job 49: share the app from the settings; the board copies the link, and with no platform
    // set up for the share SDK a platform gets the system share
    @Test
    public void shareBoardCopiesTheLinkAndFallsBackToTheSystemShare() throws Exception {
        // The stored topic goes at the front of the share text between hash marks.
        PreferenceUtils.putString(app, "share_topic", "省钱");
        EasySettingActivity settings = start(EasySettingActivity.class);
        // Each opening waits for a short link from the server before the board shows.
        AlertDialog board = openShareBoard(settings);
        // Seven items in a fixed order: index 5 copies the link and index 6 is the system share.
        assertArrayEquals(new CharSequence[]{"QQ", "QQ空间", "微信", "微信朋友圈", "新浪微博", "复制链接", "更多"}, shadowOf(board).getItems());
        shadowOf(board).clickOnItem(5);
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        String text = clipboard();
        // The pattern is the topic tag, the app name, a line break, then the server's short-link
        // path ending in six word characters.
        String shareText = "#省钱# 每日优惠券 \n" + serverUrl + "/s/\\w{6}";
        assertTrue(text, text.matches(shareText));

        // A plain-text send filter, which the chooser target below resolves against.
        IntentFilter send = filter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        installApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", send);
        // Index 2 is the third platform; with no share SDK config for it, the board falls back to
        // the system share aimed at that platform's installed app.
        shadowOf(openShareBoard(settings)).clickOnItem(2);
        Intent chooser = nextStarted();
        // The fallback wraps the targeted send intent in a titled chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), shared.getComponent());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).matches(shareText));

        // "more": the system share with no app chosen
        shadowOf(openShareBoard(settings)).clickOnItem(6);
        // The wrapped intent has no component, so the system picks the app; the text and type
        // match the targeted share.
        shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(shared.getComponent());
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).matches(shareText));
    }

    // Job 49: with social sharing on and the platform's app id configured, the share SDK shares
    @Test
    public void shareBoardSharesThroughTheShareSdk() throws Exception {
        // Turns social sharing on and stores the platform's app id, which initPlatformConfig
        // passes to the share SDK.
        PreferenceUtils.putString(app, "social_enable", "1");
        PreferenceUtils.putString(app, "social_weixin_appid", "wx5f1e2d3c4b5a6978");
        ShareHelper.initPlatformConfig(app); // as the main screen does at start
        EasySettingActivity settings = start(EasySettingActivity.class);
        shadowOf(openShareBoard(settings)).clickOnItem(2);
        // The share SDK path reports success with a toast instead of opening a chooser.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    // Job 50: the about page's WeChat, Weibo and QQ group rows
    @Test
    public void aboutOpensTheQqGroupWeiboAndWeixin() throws Exception {
        // Loads the server start-up config, which supplies the account names and group number
        // shown on the page.
        loadPreload();
        EasyAboutActivity about = start(EasyAboutActivity.class);
        String screen = screenText(about);
        assertTrue(screen, screen.contains("微信公众号 : 每日优惠券\n微博 : 每日优惠券官方微博\nQQ群 : 512345678\n"));
        tap(about.findViewById(R.id.about_qq_group));
        // Without the matching app installed, a row only shows a toast.
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        tap(about.findViewById(R.id.about_weibo));
        assertEquals("未安装微博", ShadowToast.getTextOfLatestToast());

        // Fake apps with launcher screens let the rows resolve their intents.
        installApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity", launcher());
        installApp("com.sina.weibo", "com.sina.weibo.SplashActivity", launcher());
        installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", launcher());
        tap(about.findViewById(R.id.about_qq_group));
        // The group row opens a deep link limited to that app's package.
        Intent qq = nextStarted();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DXk3pQ9vT2mLw8RzA", qq.getDataString());
        tap(about.findViewById(R.id.about_weibo));
        Intent weibo = nextStarted();
        // The blog row opens an explicit profile screen and passes the account uid as an extra.
        assertEquals(new ComponentName("com.sina.weibo", "com.sina.weibo.page.ProfileInfoActivity"), weibo.getComponent());
        assertEquals("5830010000", weibo.getStringExtra("uid"));
        tap(about.findViewById(R.id.about_weixin));
        // The chat row launches the app and copies the account name so the user can search for it
        // there.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), nextStarted().getComponent());
        assertEquals("每日优惠券", clipboard());
        assertEquals("公众号已复制，请在微信中搜索关注", ShadowToast.getTextOfLatestToast());
    }

    // Job 51: the prompt in goods detail shows on every fourth visit, until it is answered
    @Test
    @Config(qualifiers = "h2000dp")
    public void goodsDetailInvitesToRateOrGiveFeedback() throws Exception {
        loadPreload();
        // An installed market app lets the rate button's market link resolve.
        IntentFilter marketView = filter(Intent.ACTION_VIEW);
        marketView.addDataScheme("market");
        installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", marketView);
        // Neither the first nor the second visit shows the prompt.
        assertFalse(screenText(openDetail()).contains("喜欢这个应用吗"));
        assertFalse(screenText(openDetail()).contains("喜欢这个应用吗"));
        GoodsDetailActivity detail = openDetail();
        // The third visit shows the prompt with its feedback and rate buttons.
        assertTrue(screenText(detail).contains("喜欢这个应用吗？给我们评个分吧\n我要吐槽\n去评分\n"));
        tap(detail.findViewById(R.id.comment_invite_ok));
        Intent market = nextStarted();
        // Rating opens the store page for the app's own package.
        assertEquals("market://details?id=cn.drabevex.android", market.getDataString());
        // answered for this version: not asked on the 7th visit
        PreferenceUtils.putInt(app, "comment_invite_show_times", 6);
        assertFalse(screenText(openDetail()).contains("喜欢这个应用吗"));

        // A stored version code of 0 ties the earlier answer to another version, and with a count
        // of 10 the next visit shows the prompt again.
        PreferenceUtils.putInt(app, "comment_invite_show_app_vercode", 0);
        PreferenceUtils.putInt(app, "comment_invite_show_times", 10);
        detail = openDetail();
        tap(detail.findViewById(R.id.comment_invite_feedback));
        // The feedback button opens the app's feedback screen.
        assertEquals("cn.drabevex.android.feedback.FeedbackActivity", nextStarted().getComponent().getClassName());
    }

    /** The scan screen's picture button: the selector (one picture at a time) and the picture at this position. */
    private void pickPicture(ZxingCaptureActivity capture, int position) throws Exception {
        // The second right slot holds the picture button added by enableDecodePicture.
        tap(titleItem(capture, R.id.titlebar_right_second_layout));
        ImageSelectorActivity selector = startNext();
        // The storage permission screen.
        startNext();
        final RecyclerView grid = selector.findViewById(R.id.image_selector_recyclerview);
        // The camera tile plus the two pictures.
        waitFor(() -> grid.getChildCount() == 3);
        tap(item(grid, position));
        // In single-pick mode the selector finishes on the first tap.
        assertTrue(selector.isFinishing());
        // Robolectric does not pass the result from one started activity to another, so it is
        // relayed here, with the selector's own launch intent identifying the request.
        shadowOf(capture).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private GoodsDetailActivity openDetail() throws Exception {
        // Opens a goods item and waits for its title, so callers check a page that has finished
        // loading.
        final GoodsDetailActivity detail = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100101"));
        waitFor(() -> screenText(detail).contains("法式碎花雪纺连衣裙"));
        return detail;
    }

    /** Taps the view as a user would, past the double-tap guard. */

    private static View item(RecyclerView grid, int position) {
        // Returns the item view at an adapter position; fails if that position is not laid out
        // yet, so callers wait first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View titleItem(Activity activity, int slotId) {
        // Title bar slots are containers whose first child is the actual button.
        return ((ViewGroup) activity.findViewById(slotId)).getChildAt(0);
    }

    private Intent nextStarted() throws Exception {
        // A one-slot array lets the lambda store the intent it polls for.
        final Intent[] next = new Intent[1];
        // Each poll removes an intent from the queue, so the returned intent is consumed.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private String clipboard() {
        // Reads the text of the primary clip's first item; fails if nothing was copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the settings' share row; the short link comes from the server, the board opens after the storage permission. */
    private AlertDialog openShareBoard(EasySettingActivity settings) throws Exception {
        // Clears the last dialog so the wait below sees only the board this call opens.
        ShadowAlertDialog.reset();
        tap(settings.findViewById(R.id.setting_share));
        // The storage permission screen.
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Puts another app on the phone, with one screen that takes these intents. */
    private void installApp(String packageName, String activityName, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(packageName, activityName);
        // Adding only when absent means installing the same component twice creates no second
        // activity.
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit starts carry the default category, so a filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = filter(Intent.ACTION_MAIN);
        // The main action plus the launcher category, the pair a package's launch intent resolves
        // against.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** Runs the app's start-up configuration request against the server replacement. */
    private void loadPreload() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        final boolean[] loaded = {false};
        // Result code 0 marks a successful load; any other code leaves the flag false, and the
        // wait keeps polling.
        PreloadLoader.loadPreload(host, result -> loaded[0] = result.code == 0);
        waitFor(() -> loaded[0]);
    }

    /** The phone's media store: these pictures, newest first, written as real PNG files. */
    private List<String> mediaStore(String... relativePaths) throws Exception {
        List<String> paths = new ArrayList<>();
        // Start time in seconds, lowered by one per file so each later path is older: the first
        // row gets this value and the second one second less.
        long time = 1715000000L;
        for (String relativePath : relativePaths) {
            File file = new File(Environment.getExternalStorageDirectory(), relativePath);
            file.getParentFile().mkdirs();
            // A 40 by 40 picture with one coloured pixel, so each file is a real, decodable PNG
            // even when its name ends in jpg.
            BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            image.setRGB(5, 5, 0xff8800);
            ImageIO.write(image, "png", file);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            row.put(MediaStore.Images.Media.DATE_ADDED, time--);
            // The MIME type follows the file extension, even though the bytes are always PNG.
            row.put(MediaStore.Images.Media.MIME_TYPE, relativePath.endsWith(".png") ? "image/png" : "image/jpeg");
            row.put(MediaStore.Images.Media.SIZE, file.length());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private static void writeQrPicture(File file, String text) throws Exception {
        // Encodes the text as a 300 by 300 QR matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Dark modules are drawn black and the rest white, so the scanner can read the
                // code back.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", file);
    }
}
