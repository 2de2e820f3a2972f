/*
 * Abstract request builder: subclasses supply execute, and this class adds caching, a network
 * check and result parsing around it. executeToString keys its cache by the URL with params as a
 * query string and calls execute only on a miss. The executeToEasy* and executeToJson methods
 * parse that string and turn an IOException into a JSON body with code -2 instead of throwing.
 * Each observe* method defers the matching synchronous call to subscription time, runs it on the
 * io scheduler and delivers on the Android main thread. The self type S lets every setter return
 * the subclass for chaining.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.Response;

public abstract class EasyHttpRequest<S extends EasyHttpRequest> {

    protected boolean debug;
    protected Context context;
    /**
     * The maximum cache age passed to StorageUtils.getCache. At 0, the default, executeToString
     * never writes responses to the cache.
     */
    protected int cacheTime;
    /**
     * Used by a subclass's execute and by executeToString, which turns them into the cache key's
     * query string.
     */
    protected ArrayMap<String, String> params;
    protected ArrayMap<String, String> headers;
    protected String url;

    public EasyHttpRequest(Context context) {
        context(context);
    }

    public S cacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
        return (S) this;
    }

    public S context(Context context) {
        this.context = context;
        return (S) this;
    }

    public S debug(boolean debug) {
        this.debug = debug;
        return (S) this;
    }

    public abstract Response execute() throws IOException;

    /**
     * Failures, including no network, become a result instead of an exception. For the app's own
     * server the code is -2 with the exception message and class. For other URLs the empty JSON
     * parses to code -1 with an empty message. The next three methods handle errors the same way.
     */
    public ApiBaseResult executeToEasyBase() {
        try {
            return parseEasyBase(executeToString());
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            JsonObject json = new JsonObject();
            if (url.startsWith(ServerUrls.getServerUrl(context))) {
                json.addProperty("code", -2);
                json.addProperty("message", e.getMessage());
                json.addProperty("extra", e.getClass().getName());
            }
            return parseEasyBase(json.toString());
        }
    }

    public <T> ApiListResult<T> executeToEasyList(Class<T> clazz) {
        try {
            return parseEasyList(executeToString(), clazz);
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            JsonObject json = new JsonObject();
            if (url.startsWith(ServerUrls.getServerUrl(context))) {
                json.addProperty("code", -2);
                json.addProperty("message", e.getMessage());
                json.addProperty("extra", e.getClass().getName());
            }
            return parseEasyList(json.toString(), clazz);
        }
    }

    public <T> ApiObjectResult<T> executeToEasyObject(Class<T> clazz) {
        try {
            return parseEasyObject(executeToString(), clazz);
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            JsonObject json = new JsonObject();
            if (url.startsWith(ServerUrls.getServerUrl(context))) {
                json.addProperty("code", -2);
                json.addProperty("message", e.getMessage());
                json.addProperty("extra", e.getClass().getName());
            }
            return parseEasyObject(json.toString(), clazz);
        }
    }

    /**
     * Never returns null. The result is the parsed body, a -2 error object for the own server, or
     * an empty object.
     */
    public JsonObject executeToJson() {
        try {
            return parseJson(executeToString());
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            JsonObject json = new JsonObject();
            if (url.startsWith(ServerUrls.getServerUrl(context))) {
                json.addProperty("code", -2);
                json.addProperty("message", e.getMessage());
                json.addProperty("extra", e.getClass().getName());
            }
            return parseJson(json.toString());
        }
    }

    /**
     * A non-empty cache hit returns without any network access. On a miss with no network, this
     * throws an IOException carrying the localized no-network message. After an unsuccessful
     * response, it closes the response and returns whatever the cache lookup gave.
     */
    public String executeToString() throws IOException {
        String urlFull = EasyHttp.getUrl(context, url).params(params).toString();
        String result = StorageUtils.getCache(context, urlFull, cacheTime);
        if (TextUtils.isEmpty(result)) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                Response response = execute();
                // body().string() reads the whole body and closes it, so only the unsuccessful
                // branch needs its own close.
                if (response != null && response.isSuccessful() && response.body() != null) {
                    result = response.body().string();
                    if (cacheTime > 0 && !TextUtils.isEmpty(result)) {
                        // own server responses are cached only when successful
                        if (!TextUtils.isEmpty(urlFull) &&
                                urlFull.startsWith(ServerUrls.getServerUrl(context))) {
                            // Example: a body starting {"code":0,"message":… is stored, while one
                            // starting {"code":3,… is not.
                            if (result.startsWith("{\"code\":0,")) {
                                StorageUtils.putCache(context, urlFull, result);
                            }
                        }
                        // Responses from other hosts are cached whenever they are non-empty,
                        // whatever their content.
                        if (!TextUtils.isEmpty(urlFull) &&
                                !urlFull.startsWith(ServerUrls.getServerUrl(context))) {
                            StorageUtils.putCache(context, urlFull, result);
                        }
                    }
                } else if (response != null && response.body() != null) {
                    response.close();
                }
            } else {
                throw new IOException(context.getString(R.string.tips_no_network));
            }
        }
        return result;
    }

    public S header(String key, String value) {
        if (headers == null) {
            headers = new ArrayMap<>();
        }
        headers.put(key, value);
        return (S) this;
    }

    public S headers(ArrayMap<String, String> headers) {
        this.headers = headers;
        return (S) this;
    }

    /**
     * Unlike the parsed variants, an IOException from execute reaches the subscriber as onError,
     * because defer turns an exception thrown by the callable into an error. Each new subscription
     * sends the request again.
     */
    public Observable<Response> observe() {
        return Observable.defer(new Callable<ObservableSource<Response>>() {
            @Override
            public ObservableSource<Response> call() throws Exception {
                return Observable.just(execute());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * executeToEasyBase catches IOException, so failures arrive as a result with code -2 or -1
     * rather than as onError.
     */
    public Observable<ApiBaseResult> observeToEasyBase() {
        return Observable.defer(new Callable<ObservableSource<ApiBaseResult>>() {
            @Override
            public ObservableSource<ApiBaseResult> call() throws Exception {
                return Observable.just(executeToEasyBase());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public <T> Observable<ApiListResult<T>> observeToEasyList(Class<T> clazz) {
        return Observable.defer(new Callable<ObservableSource<ApiListResult<T>>>() {
            @Override
            public ObservableSource<ApiListResult<T>> call() throws Exception {
                return Observable.just(executeToEasyList(clazz));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public <T> Observable<ApiObjectResult<T>> observeToEasyObject(Class<T> clazz) {
        return Observable.defer(new Callable<ObservableSource<ApiObjectResult<T>>>() {
            @Override
            public ObservableSource<ApiObjectResult<T>> call() throws Exception {
                return Observable.just(executeToEasyObject(clazz));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<JsonObject> observeToJson() {
        return Observable.defer(new Callable<ObservableSource<JsonObject>>() {
            @Override
            public ObservableSource<JsonObject> call() throws Exception {
                return Observable.just(executeToJson());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * executeToString can throw, so no-network and I/O failures arrive as onError.
     */
    public Observable<String> observeToString() {
        return Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                return Observable.just(executeToString());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The map is created lazily. After params(), the passed map is written to directly, so the
     * caller's map gains the entry.
     */
    public S param(String key, String value) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        params.put(key, value);
        return (S) this;
    }

    public S params(ArrayMap<String, String> params) {
        this.params = params;
        return (S) this;
    }

    /**
     * The URL is stored as given. executeToString resolves it through EasyHttpUrl, but the error
     * handlers compare this raw string with the server address.
     */
    public S url(String url) {
        this.url = url;
        return (S) this;
    }

    /**
     * A body without both code and message maps to code -1 with an empty message.
     */
    private ApiBaseResult parseEasyBase(JsonObject json) {
        if (json != null && json.has("code") && json.has("message")) {
            return new ApiBaseResult(json.get("code").getAsInt(), json.get("message").getAsString());
        } else {
            return new ApiBaseResult(-1, "");
        }
    }

    private ApiBaseResult parseEasyBase(String result) {
        return parseEasyBase(parseJson(result));
    }

    private <T> ApiListResult<T> parseEasyList(JsonObject json, Class<T> clazz) {
        if (json != null && json.has("code") && json.has("message")) {
            String msg = json.get("message").getAsString();
            int code = json.get("code").getAsInt();
            // extra and data are read only when code is 0; any other code returns just the code
            // and the message.
            if (code == 0) {
                JsonElement extra = null;
                if (json.has("extra")) {
                    JsonElement extraObject = json.has("extra") && json.get("extra").isJsonObject() ?
                            json.get("extra").getAsJsonObject() : null;
                    JsonElement extraArray = json.has("extra") && json.get("extra").isJsonArray() ?
                            json.get("extra").getAsJsonArray() : null;
                    // An array extra is chosen over an object; a primitive or null extra leaves
                    // extra null.
                    extra = extraArray != null ? extraArray : extraObject;
                }
                if (json.has("data") && json.get("data").isJsonArray()) {
                    try {
                        // A parsing error is logged and gives null data, keeping code, message and
                        // extra.
                        ArrayList<T> data = JsonUtils.fromJsonList(json.get("data"), clazz);
                        return new ApiListResult<T>(code, msg, data, extra);
                    } catch (Exception e) {
                        LogUtils.logError(e, e.getMessage());
                        return new ApiListResult<T>(code, msg, null, extra);
                    }
                } else {
                    return new ApiListResult<T>(code, msg, null, extra);
                }
            } else {
                return new ApiListResult<T>(code, msg, null, null);
            }
        } else {
            return new ApiListResult<T>(-1, "", null, null);
        }
    }

    private <T> ApiListResult<T> parseEasyList(String result, Class<T> clazz) {
        return parseEasyList(parseJson(result), clazz);
    }

    private <T> ApiObjectResult<T> parseEasyObject(JsonObject json, Class<T> clazz) {
        if (json != null && json.has("code") && json.has("message")) {
            String msg = json.get("message").getAsString();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonElement extra = null;
                if (json.has("extra")) {
                    JsonElement extraObject = json.has("extra") && json.get("extra").isJsonObject() ?
                            json.get("extra").getAsJsonObject() : null;
                    JsonElement extraArray = json.has("extra") && json.get("extra").isJsonArray() ?
                            json.get("extra").getAsJsonArray() : null;
                    extra = extraArray != null ? extraArray : extraObject;
                }
                // data is parsed when it is an object, or in any form when clazz is String. A
                // string data is accepted for String.class, but for any other class it gives null
                // data.
                if (json.has("data") && (json.get("data").isJsonObject() || (!json.get("data").isJsonObject() && clazz == String.class))) {
                    try {
                        T data = JsonUtils.fromJson(json.get("data"), clazz);
                        return new ApiObjectResult<T>(code, msg, data, extra);
                    } catch (Exception e) {
                        LogUtils.logError(e, e.getMessage());
                        return new ApiObjectResult<T>(code, msg, null, extra);
                    }
                } else {
                    return new ApiObjectResult<T>(code, msg, null, extra);
                }
            } else {
                return new ApiObjectResult<T>(code, msg, null, null);
            }
        } else {
            return new ApiObjectResult<>(-1, "", null, null);
        }
    }

    private <T> ApiObjectResult<T> parseEasyObject(String result, Class<T> clazz) {
        return parseEasyObject(parseJson(result), clazz);
    }

    /**
     * Empty input, or a null parse result, gives an empty object, which the parse* methods map to
     * code -1. A parse exception gives a -2 object when url starts with the server address, and an
     * empty one otherwise.
     */
    private JsonObject parseJson(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JsonObject json = JsonUtils.fromJson(result, JsonObject.class);
                if (json != null) {
                    return json;
                }
            }
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
            JsonObject json = new JsonObject();
            if (url.startsWith(ServerUrls.getServerUrl(context))) {
                json.addProperty("code", -2);
                json.addProperty("message", e.getMessage());
                json.addProperty("extra", e.getClass().getName());
            }
            return json;
        }
        return new JsonObject();
    }
}
