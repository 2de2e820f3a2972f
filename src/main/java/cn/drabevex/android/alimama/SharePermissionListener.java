/*
 * Continues a single-goods share after the storage permission answer. On grant it shows a loading
 * dialog, runs ShareUrlCallable on the io scheduler, and hands its result to ShareResultConsumer
 * on the main thread. Both that consumer and the error handler dismiss the dialog.
 */
package cn.drabevex.android.alimama;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.Goods;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.helper.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

final class SharePermissionListener implements PermissionHelper.PermissionCallback {
    final EasyActivity activity;
    final Goods goods;

    SharePermissionListener(EasyActivity activity, Goods goods) {
        this.activity = activity;
        this.goods = goods;
    }

    @Override
    public void onPermissionDenied(int i, List<String> list) {
        ToastUtils.showToast(this.activity, R.string.easypermission_rationale_dialog_message);
    }

    @Override
    public void onPermissionGranted(int i, List<String> list) {
        LoadingDialogFragment.newInstance().show(this.activity);
        // The error consumer also catches exceptions thrown inside ShareUrlCallable, and shows
        // their message as a toast.
        Observable.defer(new ShareUrlCallable(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ShareResultConsumer(this), new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable th) throws Exception {
                LoadingDialogFragment.dismissCurrent(SharePermissionListener.this.activity);
                ToastUtils.showToast(SharePermissionListener.this.activity, th.getMessage());
            }
        });
    }
}
