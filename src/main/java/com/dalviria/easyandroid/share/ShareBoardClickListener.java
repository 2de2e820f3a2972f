/*
 * Handles a tap on the share board that ShareBoardConsumer opens. It reads the activity, text and
 * link from the consumer's SharePermissionCallback and passes the already resolved image list on
 * to SocialShare. A tap on a platform entry arrives with a non-null media. The custom buttons
 * arrive with a null media and are told apart by keywords that must match the ones
 * ShareBoardConsumer registers.
 */
package com.dalviria.easyandroid.share;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;

import java.util.ArrayList;

class ShareBoardClickListener implements ShareBoardlistener {

    final ShareBoardConsumer consumer;
    /**
     * Local paths produced by SharePermissionCallback, where network URLs have already been
     * replaced by downloaded files, so this list is used instead of callback.imagePaths.
     */
    final ArrayList<String> list;

    ShareBoardClickListener(ShareBoardConsumer consumer, ArrayList<String> list) {
        super();
        this.consumer = consumer;
        this.list = list;
    }

    @Override
    public void onclick(SnsPlatform platform, SHARE_MEDIA media) {
        // Platform entries are tested first by media. The share text goes on the clipboard before
        // the share starts, so it can be pasted in the target app.
        if (media != null) {
            SharePermissionCallback callback = consumer.callback;
            EasyActivity activity = callback.activity;
            // 先复制分享文字，再调起对应平台
            ClipboardUtils.copyToClipboard(activity, SocialShare.buildShareText(activity, callback.text, callback.link));
            SocialShare.shareImages(callback.activity, callback.text, callback.link, list, media);
        } else if (platform != null && platform.mKeyword.equals("social_copy_link")) {
            ToastUtils.showToast(consumer.callback.activity, R.string.social_copy_link_success);
            SharePermissionCallback callback = consumer.callback;
            EasyActivity activity = callback.activity;
            ClipboardUtils.copyToClipboard(activity, SocialShare.buildShareText(activity, callback.text, callback.link));
        } else if (platform != null && platform.mKeyword.equals("social_save_image")) {
            SocialShare.saveImages(consumer.callback.activity, list);
        } else if (platform != null && platform.mKeyword.equals("social_more")) {
            SharePermissionCallback callback = consumer.callback;
            SocialShare.shareImages(callback.activity, callback.text, callback.link, list, null);
        }
    }
}
