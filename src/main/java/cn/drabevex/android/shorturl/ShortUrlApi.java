/*
 * Shortens a URL with a GET request that runs on an IO thread, and delivers the result on the main
 * thread. A null response and any error both become a code -1 result. Its data still carries the
 * original long URL with an empty short URL, so callers can fall back to the long link.
 */
package cn.drabevex.android.shorturl;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.text.UrlEncodeUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpGet;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ShortUrlApi {

    public static EasyHttpGet buildShortenRequest(EasyActivity activity, String longUrl) {
        // The long URL is UTF-8 URL-encoded into the query, so characters such as "&" or "?" in it
        // do not split the parameter.
        return EasyHttp.get(activity)
            .url("/api/common/shorten?longUrl=" + UrlEncodeUtils.encode(longUrl, "UTF-8"));
    }

    public static void shortenUrl(EasyActivity activity, String longUrl, Consumer<ApiObjectResult<ShortUrl>> consumer) {
        Observable.create((ObservableOnSubscribe<ApiObjectResult<ShortUrl>>) emitter -> {
            // Executes the request synchronously inside the emitter, so it blocks the IO thread
            // until the response arrives.
            ApiObjectResult<ShortUrl> apiObjectResult = buildShortenRequest(activity, longUrl).executeToEasyObject(ShortUrl.class);
            if (apiObjectResult != null) {
                emitter.onNext(apiObjectResult);
            } else {
                emitter.onNext(new ApiObjectResult<ShortUrl>(-1, "", new ShortUrl("", longUrl), null));
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(consumer, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    // The error path also builds a result with code -1 and the long-URL fallback,
                    // carrying the throwable's message.
                    consumer.accept(new ApiObjectResult<ShortUrl>(-1, throwable.getMessage(), new ShortUrl("", longUrl), null));
                }
            });
    }
}
