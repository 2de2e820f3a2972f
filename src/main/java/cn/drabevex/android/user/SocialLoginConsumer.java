/*
 * Receives the server reply to a social login and hands the parsed result to the login activity,
 * using the platform name as the login type.
 */
package cn.drabevex.android.user;

import com.google.gson.JsonObject;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

class SocialLoginConsumer implements Consumer<JsonObject> {
    final SocialAuthListener listener;

    SocialLoginConsumer(SocialAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(@NonNull JsonObject httpResult) throws Exception {
        // The platform enum name, such as "WEIXIN", becomes the login type that onEventMainThread
        // later reads.
        listener.activity.onEventMainThread(UserManager.handleUserResult(listener.activity, httpResult, listener.shareMedia.name(), true));
    }
}
