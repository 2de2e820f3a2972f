/*
 * Carries a share request through the storage-permission check that
 * ShareHelper.shareWithStoragePermission starts. On grant it opens a share board listing the
 * platforms from getSharePlatforms, with the object's title as text and no cancel button. Web
 * objects get copy-link and more buttons and a WebShareBoardListener; other objects get only the
 * more button and a PlainShareBoardListener. Both listeners read this instance's object, activity
 * and listener when a button is tapped.
 */
package com.dalviria.easyandroid.share2;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.helper.ToastUtils;

import java.util.List;

final class SharePermissionCallback implements PermissionHelper.PermissionCallback {
    /**
     * These fields are package-visible so the board listeners can reuse them. listener may be
     * null, in which case ShareHelper.createShareListener supplies toast feedback.
     */
    final BaseMediaObject object;
    final EasyActivity activity;
    final UMShareListener listener;

    SharePermissionCallback(BaseMediaObject object, EasyActivity activity, UMShareListener listener) {
        this.object = object;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        if (object instanceof UMWeb) {
            new ShareAction(activity).setDisplayList(ShareHelper.getSharePlatforms(activity))
                    .withText(object.getTitle())
                    .addButton(activity.getString(R.string.social_copy_link), "social_copy_link",
                            "social_copy_link",
                            "social_copy_link")
                    .addButton
                            (activity.getString(R.string.social_more), "social_more", "social_more",
                                    "social_more")
                    .setShareboardclickCallback(new WebShareBoardListener(this))
                    .open(new ShareBoardConfig().setCancelButtonVisibility(false));
        } else {
            new ShareAction(activity).setDisplayList(ShareHelper.getSharePlatforms(activity))
                    .withText(object.getTitle())
                    .addButton
                            (activity.getString(R.string.social_more), "social_more", "social_more",
                                    "social_more")
                    .setShareboardclickCallback(new PlainShareBoardListener(this))
                    .open(new ShareBoardConfig().setCancelButtonVisibility(false));
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        // A denial only shows a toast, and no board is opened.
        ToastUtils.showToast(activity, R.string.easypermission_rationale_dialog_message);
    }
}
