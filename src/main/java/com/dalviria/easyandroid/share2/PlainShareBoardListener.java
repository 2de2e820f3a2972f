/*
 * Handles taps on the share board that SharePermissionCallback opens for non-web content, and
 * takes the activity, media object and listener from that callback. A platform choice goes on to
 * ShareHelper.share. The added "social_more" button instead passes the text from
 * ShareHelper.buildShareText to SocialShare.shareImages with no target platform.
 */
package com.dalviria.easyandroid.share2;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;

/**
 * The callback's fields supply the activity, object and listener that every branch below uses.
 */
class PlainShareBoardListener implements ShareBoardlistener {
    final SharePermissionCallback callback;

    PlainShareBoardListener(SharePermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
        // A platform tap goes to share(). Added buttons are recognised by the keyword given to
        // addButton in SharePermissionCallback.
        if (share_media != null) {
            ShareHelper.share(callback.activity, share_media, callback.object,
                    callback.listener);
        } else if (snsPlatform != null && snsPlatform.mKeyword.equals("social_copy_link")) {
            ToastUtils.showToast(callback.activity, R.string.social_copy_link_success);
            ClipboardUtils.copyToClipboard(callback.activity, ShareHelper
                    .buildShareText(callback.activity, callback.object));
        } else if (snsPlatform != null && snsPlatform.mKeyword.equals("social_more")) {
            // The last argument is null here, whereas the fallback in ShareHelper.share passes the
            // tapped platform.
            SocialShare.shareImages(callback.activity, ShareHelper.buildShareText(callback.activity,
                    callback.object), null, null, null);
        }
    }
}
