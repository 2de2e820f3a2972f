package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: social sign-in. No platform app
 * exists here, so getPlatformInfo reads the platform's account from a small UTF-8 properties file,
 * the one named by the system property "umeng.accounts", else stubs/umeng-accounts.properties under
 * the working directory. Its keys are "PLATFORM.field" (e.g. WEIXIN.uid); the fields of the
 * platform come back through onComplete, and a platform without any ends in onError.
 */
public class UMShareAPI {
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI instance;
    private UMShareConfig shareConfig;

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        shareConfig = config;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, String> data = new HashMap<>();
        try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("umeng.accounts", "stubs/umeng-accounts.properties")), "UTF-8")) {
            Properties accounts = new Properties();
            accounts.load(reader);
            String prefix = platform.name() + ".";
            for (String key : accounts.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    data.put(key.substring(prefix.length()), accounts.getProperty(key));
                }
            }
        } catch (IOException e) {
            listener.onError(platform, ACTION_GET_PROFILE, e);
            return;
        }
        if (data.isEmpty()) {
            listener.onError(platform, ACTION_GET_PROFILE, new Throwable("没有" + platform.name() + "的账号"));
        } else {
            listener.onComplete(platform, ACTION_GET_PROFILE, data);
        }
    }

    // Sign-in ends within getPlatformInfo here, so no activity result is waited for.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Nothing is held for the activity.
    public void release() {
    }
}
