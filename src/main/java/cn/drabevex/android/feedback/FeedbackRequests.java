/*
 * Builds and sends the feedback server calls. submitFeedback does all its work on an io thread.
 * For a logged-in user it first uploads each local image through a requested upload URL and
 * collects the returned file URLs. It then posts the feedback with those URLs as a JSON list and
 * hands the result to the caller's consumer on the main thread. The other methods only build POST
 * requests from the shared base parameters and leave sending to the caller.
 */
package cn.drabevex.android.feedback;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.drabevex.android.oss.OssUploadApi;
import cn.drabevex.android.oss.OssUploadUrl;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FeedbackRequests {
    //添加
    private static EasyHttpPost buildAddRequest(EasyActivity activity, String parentId, String deviceToken, String content, String img, String contactInfo, String tag){
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("parentId", parentId);
        params.put("deviceToken", "" + PushHelper.getDeviceToken(activity.getApplicationContext()));
        params.put("content", content);
        params.put("img", img);
        params.put("contactInfo", contactInfo);
        params.put("tag", tag);
        return EasyHttp.post(activity).url("/api/feedback/add").params(params);
    }

    /**
     * Errors anywhere in the chain reach the consumer as an ApiBaseResult with code -1 and the
     * throwable's message, so the consumer is the only callback. The returned Disposable lets the
     * caller cancel.
     */
    public static Disposable submitFeedback(final EasyActivity activity, final String parentId, final String deviceToken, final String content,
            final List<String> images, final String contactInfo, final String tag,final Consumer<ApiBaseResult> consumer){
        return Observable.create(new ObservableOnSubscribe<ApiBaseResult>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<ApiBaseResult> e) throws Exception {
                List<String> imagesList = new ArrayList<>();
                // Without a logged-in user, no image is uploaded and an empty list is sent.
                if(UserManager.getLoginUser(activity, false) != null) {
                    for (int i = 0; images != null && i < images.size(); i++) {
                        // A failure on one image is swallowed, so the feedback is still sent with
                        // the images that did upload.
                        try {
                            // Each image takes two steps: ask the server for an upload URL and a
                            // file URL, then upload the file to the upload URL.
                            ApiObjectResult<OssUploadUrl> ossUploadResult = OssUploadApi.requestUploadUrl(activity, "pics", images.get(i)).executeToEasyObject(OssUploadUrl.class);
                            if(ossUploadResult != null && ossUploadResult.code == 0){
                                String result = OssUploadApi.uploadFile(activity, ossUploadResult.data.getUploadUrl(), images.get(i)).executeToString();
                                // An empty response body counts as a successful upload, and only
                                // then is the file URL kept.
                                if(TextUtils.isEmpty(result)){
                                    imagesList.add(ossUploadResult.data.getFileUrl());
                                }
                            }
                        } catch (Exception ex) {
                            //捕获oss图片上传错误
                        }
                    }
                }
                ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
                params.put("parentId", parentId);
                params.put("deviceToken", deviceToken);
                params.put("content", content);
                params.put("images", JsonUtils.toJson(imagesList));
                params.put("contactInfo", contactInfo);
                params.put("tag", tag);
                // A blocking call on the io thread whose result is the single value emitted.
                e.onNext(EasyHttp.post(activity).url("/api/feedback/add").params(params).executeToEasyBase());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        consumer.accept(new ApiBaseResult(-1, throwable.getMessage()));
                    }
                });
    }

    //单个详情
    public static EasyHttpPost buildDetailRequest(EasyActivity activity, int id){
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("id", ""+id);
        return EasyHttp.post(activity).url("/api/feedback/detail").params(params);
    }

    //我的所有列表
    public static EasyHttpPost buildUserListRequest(EasyActivity activity, int count, int page){
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("deviceToken", "" + PushHelper.getDeviceToken(activity.getApplicationContext()));
        params.put("count", ""+count);
        // Pages start at 1, so page 0 or -3 is sent as 1; count is sent unchanged.
        params.put("page", page < 1 ? "1" : ""+page);
        return EasyHttp.post(activity).url("/api/feedback/userList").params(params);
    }
}
