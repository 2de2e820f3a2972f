/*
 * Takes the image list built for a list share on the main thread and closes the loading dialog. It
 * passes the list to SocialShare with the listener's title and share URL, or shows the share error
 * toast when the list is null or empty.
 */
package cn.drabevex.android.alimama;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share.SocialShare;

import io.reactivex.functions.Consumer;

import java.util.List;

class ShareListConsumer implements Consumer<List<String>> {
    final ShareListPermissionListener listener;

    ShareListConsumer(ShareListPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(List<String> list) throws Exception {
        LoadingDialogFragment.dismissCurrent(this.listener.activity);
        if (list == null || list.size() <= 0) {
            ToastUtils.showToast(this.listener.activity, R.string.social_share_error);
            return;
        }
        SocialShare.saveImagesWithPermission(this.listener.activity, this.listener.text, this.listener.shareUrl, list);
    }
}
