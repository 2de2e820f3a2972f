/*
 * Receives the resolved image paths on the main thread and opens the share board for them. The
 * platform list depends on the image count, and the custom buttons are added only when they apply:
 * copy-link needs a non-empty link, save-image needs at least one image, and "more" is always
 * added. Taps go to ShareBoardClickListener, which reads the callback held in this consumer.
 */
package com.dalviria.easyandroid.share;

import android.text.TextUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

class ShareBoardConsumer implements Consumer<ArrayList<String>> {

    final SharePermissionCallback callback;

    ShareBoardConsumer(SharePermissionCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void accept(ArrayList<String> imagePaths) throws Exception {

        // Closes the loading dialog before the board appears.
        LoadingDialogFragment.dismissCurrent(callback.activity);

        ShareAction action = new ShareAction(callback.activity);
        action.withText(callback.text);
        // With zero paths only the three text-capable platforms are listed; see getShareMedias.
        action.setDisplayList(SocialShare.getShareMedias(callback.activity, imagePaths.size()));

        if (!TextUtils.isEmpty(callback.link)) {
            // The keyword given here is what ShareBoardClickListener compares with mKeyword, so
            // the two strings must change together.
            action.addButton(callback.activity.getString(R.string.social_copy_link), "social_copy_link", "social_copy_link", "social_copy_link");
        }
        if (imagePaths != null && imagePaths.size() > 0) {
            action.addButton(callback.activity.getString(R.string.social_save_image), "social_save_image", "social_save_image", "social_save_image");
        }
        action.addButton(callback.activity.getString(R.string.social_more), "social_more", "social_more", "social_more");
        action.setShareboardclickCallback(new ShareBoardClickListener(ShareBoardConsumer.this, imagePaths));
        // The board opens without its cancel button.
        action.open(new ShareBoardConfig().setCancelButtonVisibility(false));

    }

}
