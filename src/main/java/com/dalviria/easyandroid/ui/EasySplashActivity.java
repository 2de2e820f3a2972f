/*
 * Shows a splash screen that first obtains a configurable set of permissions, then runs a
 * once-per-second timer that opens the subclass's main screen. The main screen starts only when
 * the activity is in the foreground and at least showSeconds ticks have passed. In addition,
 * either the version check, token login and preload must all have reported back, or no network may
 * be available. Each of those three jobs sets one boolean flag, and the timer reads the flags on
 * the main thread. Subclasses supply the main intent and receive version-change and preload
 * callbacks. The splash image and its tap target come from stored preferences, so they can change
 * once preloading finishes.
 */
package com.dalviria.easyandroid.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
import cn.drabevex.android.preload.Preload;
import cn.drabevex.android.preload.PreloadLoader;
import cn.drabevex.android.user.UserApi;
import cn.drabevex.android.user.UserManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.statusbar.StatusBarUtils;
import com.dalviria.easyandroid.util.res.ResIdUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 易启动闪屏页面
 */
public abstract class EasySplashActivity extends EasyActivity implements View.OnClickListener {

    /**
     * Minimum number of timer ticks before the main screen may open. With the default 2, the first
     * tick (1) is ignored and the second (2) is the earliest that can proceed.
     */
    protected int showSeconds = 2;
    /**
     * Incremented once per tick on an io thread inside the timer; its new value is what each tick
     * emits.
     */
    protected int curSeconds;
    /**
     * True between onResume and onPause. The timer only leaves the splash while this is set, so a
     * splash that is paused when everything is ready waits for the first tick after it resumes.
     */
    private boolean resume;
    /**
     * Set when the version comparison in onSplash finishes, whether it succeeds or throws.
     */
    private boolean update;
    /**
     * Set only when the token-login callback runs.
     */
    private boolean login;
    /**
     * Set when the preload callback runs, just before the splash image is refreshed.
     */
    private boolean preload;
    /**
     * Handle of the repeating timer. It is disposed once the main screen is started, or in
     * onDestroy, so the sleeping loop stops.
     */
    private Disposable timingStartDisposable;

    /**
     * Supplies the main-screen intent. Each call site adds FLAG_ACTIVITY_CLEAR_TOP before starting
     * it.
     */
    public abstract Intent getMainActivityIntent();

    @Override
    public void onClick(View view) {
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (view.getId() == R.id.splash_image) {
            // The image acts as a link only when both splash_type and splash_action are non-empty.
            // In that case all four splash_ preferences become extras on the main intent and the
            // splash finishes; otherwise a tap does nothing.
            if (!TextUtils.isEmpty(PreferenceUtils.getString(this, "splash_type", "")) && !TextUtils.isEmpty(PreferenceUtils.getString(this, "splash_action", ""))) {
                startActivity(getMainActivityIntent()
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("splash_title", PreferenceUtils.getString(this, "splash_title", ""))
                        .putExtra("splash_type", PreferenceUtils.getString(this, "splash_type", ""))
                        .putExtra("splash_action", PreferenceUtils.getString(this, "splash_action", ""))
                        .putExtra("splash_args", PreferenceUtils.getString(this, "splash_args", "")));
                finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the splash finishes at once
        // without setting its layout, so it is not shown again.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
            return;
        }

        setContentView(R.layout.splash_activity);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer if it is still running, so its repeat loop does not keep sleeping and
        // ticking after the activity is gone.
        if (timingStartDisposable != null && !timingStartDisposable.isDisposed()) {
            timingStartDisposable.dispose();
        }
    }

    @Override
    public void onInitData() {
        // The permission list is a semicolon-separated preference. By default it holds the read
        // and write external storage permissions, which split(";") turns into two entries.
        String required_permission = PreferenceUtils.getString(this, "app_required_permission", "android.permission.READ_EXTERNAL_STORAGE;android.permission.WRITE_EXTERNAL_STORAGE");

        // Granting leads to onSplash. A denial or a confirmed rationale shows the rationale
        // dialog, and the settings-opened callback shows the dialog that offers the app settings.
        PermissionHelper.newRequest(this)
                .setPermissions(required_permission.split(";"))
                .withRationaleListener(new PermissionHelper.RationaleListener() {
                    @Override
                    public void onRationaleConfirmed(int requestCode, List<String> perms) {
                        showRationale();
                    }

                    @Override
                    public void onSettingsOpened(int requestCode, List<String> perms) {
                        showNeverAsk();
                    }
                }).requestWithCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms) {
                onSplash();
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms) {
                showRationale();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        resume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resume = true;

    }

    /**
     * Back presses are ignored, so the splash can only be left through the timer, a splash image
     * tap, an early finish in onCreate or a dialog's cancel button.
     */
    @Override
    public void onBackPressed() {

    }

    public void onSplash() {
        // The image is set first from whatever preferences are already stored, before any network
        // reply arrives. The preload callback sets it again later.
        setSplashContent();

        // A non-empty tool key is copied into a cookie named toolKey for the server URL.
        if (!TextUtils.isEmpty(AliMamaShareHelper.getToolKey(EasySplashActivity.this))) {
            EasyHttpCookie.setCookie(EasySplashActivity.this, ServerUrls.getServerUrl(EasySplashActivity.this), "toolKey", AliMamaShareHelper.getToolKey(EasySplashActivity.this));
        }

        // Counts launches that got past the permission step by incrementing the stored
        // app_open_times.
        PreferenceUtils.putInt(EasySplashActivity.this, "app_open_times", PreferenceUtils.getInt(EasySplashActivity.this, "app_open_times", 0) + 1);

        // Ticks once per second until the main screen can be opened
        timingStartDisposable = Observable.defer(new Callable<ObservableSource<Integer>>() {
            @Override
            public ObservableSource<Integer> call() throws Exception {
                // defer runs this body on each subscription, and repeat() resubscribes after each
                // completion. The sleep and increment therefore run again every time, emitting 1,
                // 2, 3 and so on about a second apart on an io thread.
                Thread.sleep(1000);
                curSeconds++;
                return Observable.just(curSeconds);
            }
        }).subscribeOn(Schedulers.io()).repeat().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer sec) throws Exception {
                if (sec < showSeconds) {
                    return;
                }

                // The splash is left only when in the foreground and either all three jobs have
                // reported or there is no network. For example, with a network and login never
                // reporting, the timer keeps ticking and the splash stays.
                if (resume && (((update && login && preload) || !NetworkUtils.isNetworkAvailable(EasySplashActivity.this)))) {
                    // The finished check keeps a tick that arrives after finish from starting the
                    // main screen a second time.
                    if (!IntentUtils.isActivityFinished(EasySplashActivity.this)) {
                        startActivity(getMainActivityIntent()
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
                        // Disposing ends the repeat loop, so no further ticks are emitted.
                        if (timingStartDisposable != null && !timingStartDisposable.isDisposed()) {
                            timingStartDisposable.dispose();
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any error in the timer skips the waiting conditions and goes straight to the
                // main screen, under the same finished check.
                if (!IntentUtils.isActivityFinished(EasySplashActivity.this)) {
                    startActivity(getMainActivityIntent()
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
                    if (timingStartDisposable != null && !timingStartDisposable.isDisposed()) {
                        timingStartDisposable.dispose();
                    }
                }
            }
        });

        Observable.defer(new Callable<ObservableSource<Integer>>() {
            @Override
            public ObservableSource<Integer> call() throws Exception {
                // The stored version code is kept as a string and parsed with Integer.parseInt. A
                // value that does not parse makes the deferred call throw, and that still ends in
                // the error consumer setting update.
                long last_ver_code = Integer.parseInt(PreferenceUtils.getString(EasySplashActivity.this, "last_ver_code", "0"));
                long cur_ver_code = AppInfoUtils.getVersionCode(EasySplashActivity.this);
                // onVersionUpdate runs only when the stored code is lower; for example, stored "0"
                // and current 5 gives onVersionUpdate(0, 5). It runs on the io thread, not the
                // main thread.
                if (last_ver_code < cur_ver_code) {
                    onVersionUpdate(last_ver_code, cur_ver_code);
                }
                return Observable.just(1);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                update = true;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Both outcomes set update on the main thread, so a failed version check never
                // holds the splash open.
                update = true;
            }
        });

        UserApi.tokenLogin(this, new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject response) throws Exception {
                // login is set before the response is handed to UserManager with the TOKEN type.
                login = true;
                UserManager.handleUserResult(EasySplashActivity.this, response, "TOKEN", false);
            }
        });

        PreloadLoader.loadPreload(EasySplashActivity.this, new Consumer<ApiListResult<Preload>>() {
            @Override
            public void accept(ApiListResult<Preload> result) throws Exception {
                // After the flag is set, the image is reloaded because preloading may have stored
                // new splash preferences. The result is then passed to the subclass.
                preload = true;
                setSplashContent();
                onPreloadFinish(result);
            }
        });

    }

    public void setSplashContent() {
        ImageView splashImage = (ImageView) ViewUtils.findActivityView(this, R.id.splash_image);
        if (splashImage != null) {
            splashImage.setOnClickListener(this);
            String default_url = PreferenceUtils.getString(this, "splash_image", "");
            // A channel-specific image wins over the default one. With UMENG_CHANNEL "google" the
            // key read is splash_image_google, and splash_image is used only when that is empty.
            String channel = AppInfoUtils.getMetaData(this, "UMENG_CHANNEL");
            String splash_url = PreferenceUtils.getString(this, "splash_image_" + channel, "");
            if (TextUtils.isEmpty(splash_url)) {
                splash_url = default_url;
            }
            // Only URLs that URLUtil.isNetworkUrl accepts are loaded remotely. Anything else falls
            // back to a bundled drawable named splash_image if its id is above 0; with neither,
            // the view is left unchanged.
            if (!TextUtils.isEmpty(splash_url) && URLUtil.isNetworkUrl(splash_url)) {
                ImageLoader.with(this).load(splash_url).dontAnimate().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false from both listener methods leaves the loader's normal
                        // handling in place, so a loaded image is still placed into the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The status bar is switched to dark mode only once an image has actually
                        // loaded.
                        StatusBarUtils.setDarkMode(EasySplashActivity.this);
                        return false;
                    }
                }).into(splashImage);
            } else {
                int resId = ResIdUtils.getDrawableId(this, "splash_image");
                if (resId > 0) {
                    ImageLoader.with(this).load(resId).dontAnimate().listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            StatusBarUtils.setDarkMode(EasySplashActivity.this);
                            return false;
                        }
                    }).into(splashImage);
                }
            }
        }
    }

    @Override
    protected void setStatusBar() {
        // Colour 0 is fully transparent in ARGB; together with the translucent setting, this lets
        // the splash content extend under the status bar.
        StatusBarUtils.setColor(this, 0, null);
        StatusBarUtils.setTranslucent(this);
    }

    /**
     * Called on the io thread when the stored version code is lower than the current one, so
     * implementations must not touch views directly.
     */
    public abstract void onVersionUpdate(long last_ver_code, long cur_ver_code);

    /**
     * Receives the preload result after the preload flag is set and the splash image is refreshed.
     */
    public abstract void onPreloadFinish(ApiListResult<Preload> result);

    public void showNeverAsk() {
        EasyAlertDialogFragment.newInstance()
                .title(R.string.easypermission_settings_dialog_title)
                .message(R.string.easypermission_settings_dialog_message)
                .cancelable(false)
                .positiveButton(
                        R.string.easypermission_settings_dialog_ok,
                        new EasyAlertDialogFragment.ClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // The dialog cannot be dismissed without choosing. This button
                                // opens the app's settings page with request code 10031, while
                                // cancel finishes the splash.
                                PermissionHelper.openAppSettings(EasySplashActivity.this, 10031);
                            }
                        })
                .negativeButton(android.R.string.cancel, new EasyAlertDialogFragment.ClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        finish(R.anim.easy_hold, R.anim.easy_fade_out);
                    }
                })
                .show(this);
    }

    public void showRationale() {
        EasyAlertDialogFragment.newInstance()
                .title(R.string.easypermission_rationale_dialog_title)
                .message(R.string.easypermission_rationale_dialog_message)
                .cancelable(false)
                .positiveButton(
                        R.string.easypermission_rationale_dialog_ok,
                        new EasyAlertDialogFragment.ClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // Confirming restarts the whole permission request through
                                // onInitData. The rationale can therefore repeat until the
                                // permissions are granted or the user cancels, which finishes the
                                // splash.
                                onInitData();
                            }
                        })
                .negativeButton(android.R.string.cancel, new EasyAlertDialogFragment.ClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        finish(R.anim.easy_hold, R.anim.easy_fade_out);
                    }
                })
                .show(this);
    }
}
