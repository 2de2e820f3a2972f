/*
 * Continues the share flow after the storage permission request made by
 * SocialShare.saveImagesWithPermission. On grant it resolves each image entry to a local path off
 * the main thread. Network URLs are downloaded into the image directory, and other non-empty
 * entries are kept as they are. The resulting list goes to ShareBoardConsumer on the main thread.
 * On denial it only shows a rationale toast. The four fields are read later by ShareBoardConsumer
 * and ShareBoardClickListener, so this one instance carries the activity, text and link through
 * the whole flow.
 */
package com.dalviria.easyandroid.share;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.http.utils.FileDownloadUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import android.text.TextUtils;
import android.webkit.URLUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Response;

final class SharePermissionCallback implements PermissionHelper.PermissionCallback {

    /**
     * Raw list whose elements are cast to String. It may be null or may mix network URLs, local
     * paths and empty strings.
     */
    final List imagePaths;
    final EasyActivity activity;
    final String text;
    final String link;

    SharePermissionCallback(List imagePaths, EasyActivity activity, String text, String link) {
        this.imagePaths = imagePaths;
        this.activity = activity;
        this.text = text;
        this.link = link;
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        ToastUtils.showToast(activity, R.string.easypermission_rationale_dialog_message);
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        // defer runs the loop only on subscription, so subscribeOn(Schedulers.io()) keeps the
        // blocking HTTP calls off the main thread.
        Observable.defer(new Callable<ObservableSource<ArrayList<String>>>() {
            @Override
            public ObservableSource<ArrayList<String>> call() throws Exception {
                ArrayList<String> shareUriList = new ArrayList<String>();

                if (imagePaths != null && imagePaths.size() > 0) {

                    String path = null;
                    Iterator iterator = imagePaths.iterator();

                    while (iterator.hasNext()) {
                        path = (String) iterator.next();

                        // Empty entries are dropped, so the result can be shorter than the input,
                        // while the remaining entries keep their order.
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }

                        if (URLUtil.isNetworkUrl(path)) {

                            File file = null;
                            try {
                                Response response = com.dalviria.easyandroid.http.EasyHttp
                                        .get(activity)
                                        .url(path)
                                        .execute();

                                // The name is a hash of the URL plus an extension picked by
                                // suffix. A URL ending in "png" gets ".png" and one ending in
                                // ".webp" gets ".jpg". The same naming is used in
                                // SocialShare.saveImages.
                                String imageFileName = HashUtils.hashString(path) + (path.endsWith("png") ? ".png" : ".jpg");

                                file = FileDownloadUtils.saveFile(activity, response, StorageUtils.getImageDir(activity), imageFileName);
                            } catch (IOException e) {
                                // A failed download drops this image only.
                            }

                            // file is still null when the request or save threw IOException. Only
                            // that image is skipped and the rest continue.
                            if (file == null || !file.exists()) {
                                continue;
                            }

                            shareUriList.add(file.getAbsolutePath());

                        } else {

                            // Non-URL entries are passed on without checking that the file exists.
                            shareUriList.add(path);

                        }

                    }

                }

                // A null or empty input yields an empty list, and the board still opens with
                // text-only options.
                return Observable.just(shareUriList);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ShareBoardConsumer(SharePermissionCallback.this), new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }
}
