/*
 * Finishes a single-goods share on the main thread. It dismisses the loading dialog and formats
 * the token text for the goods, then shares it with the link and the poster path that
 * ShareUrlCallable stored in extra. Any other outcome shows an error toast.
 */
package cn.drabevex.android.alimama;

import cn.drabevex.android.R;
import cn.drabevex.android.taotoken.TaoTokenTextBuilder;

import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share.SocialShare;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

class ShareResultConsumer implements Consumer<ApiObjectResult<AliMamaULandInfo>> {
    final SharePermissionListener permissionListener;

    ShareResultConsumer(SharePermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void accept(ApiObjectResult<AliMamaULandInfo> apiObjectResult) throws Exception {
        LoadingDialogFragment.dismissCurrent(this.permissionListener.activity);
        if (apiObjectResult != null && apiObjectResult.code == 0) {
            String shareUrl = apiObjectResult.data.getShareUrl();
            String taoTokenText = TaoTokenTextBuilder.formatTaoTokenText(this.permissionListener.activity, this.permissionListener.goods, apiObjectResult.data.getTaoToken());
            // extra holds the poster path, so one image is shared along with the token text and
            // link.
            if (apiObjectResult.extra != null) {
                ArrayList<String> imagePaths = new ArrayList<>();
                imagePaths.add(apiObjectResult.extra.toString());
                SocialShare.saveImagesWithPermission(this.permissionListener.activity, taoTokenText, shareUrl, imagePaths);
                return;
            }
            // A successful result without a poster path gets the generic share error.
            ToastUtils.showToast(this.permissionListener.activity, R.string.social_share_error);
            return;
        }
        // A null result shows an empty message.
        ToastUtils.showToast(this.permissionListener.activity, apiObjectResult != null ? apiObjectResult.message : "");
    }
}
