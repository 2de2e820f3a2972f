/*
 * Fetches the preload key/value list from the server on an IO thread, saves every pair into
 * preferences, and hands the result to the caller's consumer on the main thread. When a pair has
 * the key "timestamp", a locally measured time is also saved under "timestamp_offset". A null
 * response and any thrown error both reach the same consumer as a result with code -1 and null
 * data, so callers handle one callback only.
 */
package cn.drabevex.android.preload;

import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.http.EasyHttp;

import cn.drabevex.android.user.UserApi;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class PreloadLoader {

    public static void loadPreload(EasyActivity activity, Consumer<ApiListResult<Preload>> consumer) {
        long starttime = System.currentTimeMillis();
        Observable.create((ObservableOnSubscribe<ApiListResult<Preload>>) emitter -> {
            ApiListResult<Preload> apiListResult = EasyHttp.post(activity)
                .url("/api/common/preloadlist")
                .params(UserApi.commonParams(activity))
                .executeToEasyList(Preload.class);
            if (apiListResult != null) {
                // Example: a start of 999 and an end of 1400 give 1400 + (-401 / 2) = 1400 - 200 =
                // 1200. Integer division truncates toward zero, so an odd gap rounds toward the
                // end time.
                long endtime = System.currentTimeMillis();
                // midpoint between request start and response
                long timestamp = endtime + (starttime - endtime) / 2L;
                if (apiListResult.data != null && apiListResult.data.size() > 0) {
                    for (Preload p : apiListResult.data) {
                        if (TextUtils.equals(p.getKey(), "timestamp")) {
                            // The stored value is the local midpoint, not the server's value; the
                            // server's value is still saved under "timestamp" by the next line.
                            PreferenceUtils.putString(activity, "timestamp_offset", timestamp + "");
                        }
                        // Later pairs overwrite earlier ones, so with duplicate keys the last
                        // value wins.
                        PreferenceUtils.putString(activity, p.getKey(), p.getValue());
                    }
                }
                emitter.onNext(apiListResult);
            } else {
                emitter.onNext(new ApiListResult<>(-1, "", null, null));
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(consumer, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    // Errors reach the success consumer with the throwable's message, which may be
                    // null.
                    consumer.accept(new ApiListResult<>(-1, throwable.getMessage(), null, null));
                }
            });
    }
}
