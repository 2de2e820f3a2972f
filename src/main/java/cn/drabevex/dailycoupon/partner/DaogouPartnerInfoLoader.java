/*
 * Fetches the current user's partner record off the main thread and stores its pid, relation id,
 * commission rate and group number in preferences. It then hands the result to the caller's
 * consumer on the main thread. When the response has no data, the stored values are blanked and a
 * code -1 result is emitted. When the request throws, the same consumer receives a -1 result
 * carrying the error message, so callers handle a single result type.
 */
package cn.drabevex.dailycoupon.partner;

import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.http.EasyHttp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 获取导购分销商信息，并缓存到本地配置
 */
public class DaogouPartnerInfoLoader {
    public static void loadPartnerInfo(final EasyActivity activity, final Consumer<ApiObjectResult<DaogouPartner>> consumer) {
        Observable.create(new ObservableOnSubscribe<ApiObjectResult<DaogouPartner>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ApiObjectResult<DaogouPartner>> emitter) throws Exception {
                // This blocking request runs on an io thread because of the subscribeOn below.
                ApiObjectResult<DaogouPartner> result = EasyHttp.post(activity).url("/api/daogouPartner/partnerInfo")
                        .executeToEasyObject(DaogouPartner.class);
                if (result.data != null) {
                    PreferenceUtils.putString(activity, "daogou_partner_pid", result.data.getPid());
                    PreferenceUtils.putString(activity, "daogou_partner_relation_id", result.data.getRelation_id());
                    PreferenceUtils.putFloat(activity, "daogou_partner_commission_rate", result.data.getCommissionRate());
                    // A null or empty group number is saved as an empty string.
                    PreferenceUtils.putString(activity, "daogou_partner_qq_group_number", !TextUtils.isEmpty(result.data.getQqGrooupNumber()) ? result.data.getQqGrooupNumber() : "");
                    emitter.onNext(result);
                } else {
                    PreferenceUtils.putString(activity, "daogou_partner_pid", "");
                    PreferenceUtils.putString(activity, "daogou_partner_relation_id", "");
                    PreferenceUtils.putFloat(activity, "daogou_partner_commission_rate", 0);
                    PreferenceUtils.putString(activity, "daogou_partner_qq_group_number", "");
                    // A code -1 result replaces the server response here, so callers see -1 even
                    // if the server sent another code without data.
                    emitter.onNext(new ApiObjectResult<DaogouPartner>(-1, "", null, null));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Errors become a -1 result passed to the same consumer. In this case the
                        // preferences keep whatever values they held before.
                        consumer.accept(new ApiObjectResult<DaogouPartner>(-1, throwable.getMessage(), null, null));
                    }
                });
    }
}
