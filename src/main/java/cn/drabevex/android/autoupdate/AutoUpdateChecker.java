/*
 * Checks for a newer app build and reacts on the UI. For the channel named google it only opens
 * the app market, and only on a manual check. For other channels it posts the installed version
 * code and channel to the update endpoint, then chooses a forced-update dialog, an optional-update
 * dialog or a toast from the returned AutoUpdate. The manual flag changes the cache time, whether
 * an ignored version is skipped and whether quiet outcomes show any toast. A version the user
 * ignores is kept in preferences under ignore_version_code, which suppresses later automatic
 * prompts for that exact version code.
 */
package cn.drabevex.android.autoupdate;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.system.AppUtils;
import com.dalviria.easyandroid.util.app.AppRateHelper;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.download.DownloadService;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

/**
 * Holds only static code; the one state kept between calls is the ignore_version_code preference.
 */
public class AutoUpdateChecker {
    /**
     * 检查更新
     * @param activity 上下文
     * @param manual 是否手动检查
     */
    public static void checkUpdate(final EasyActivity activity, final boolean manual) {
        // Calling equalsIgnoreCase on the literal is null-safe, so a missing UMENG_CHANNEL
        // meta-data value falls into the server-check branch.
        if ("google".equalsIgnoreCase(AppInfoUtils.getMetaData(activity, "UMENG_CHANNEL"))) {
            if (manual) {
                // On this channel an automatic check does nothing at all.
                AppRateHelper.openAppMarket(activity);
            }
        } else {
            ArrayMap<String, String> map = ExtrasUtils.getBaseParams(activity);
            final long versionCode = AppInfoUtils.getVersionCode(activity);
            // Concatenation with "" turns the long into text, so version code 42 is sent as
            // verCode=42.
            map.put("verCode", "" + versionCode);
            // A missing channel value is sent as the text "null", because string concatenation
            // renders null that way.
            map.put("channel", "" + AppInfoUtils.getMetaData(activity, "UMENG_CHANNEL"));
            // Manual checks pass a cache time of 0, while automatic checks pass 86400, so only
            // automatic checks can share a stored response.
            EasyHttp.post(activity).url("/api/common/autoUpdate").params(map)
                .cacheTime(manual ? 0 : 86400)
                .observeToEasyObject(AutoUpdate.class).subscribe(new Consumer<ApiObjectResult<AutoUpdate>>() {
                    @Override
                    public void accept(@NonNull ApiObjectResult<AutoUpdate> result) throws Exception {
                        // A non-zero code or missing data takes the same path as a request that
                        // found no update.
                        if (result.code == 0 && result.data != null) {
                            final AutoUpdate update = result.data;
                            // Manual checks bypass the ignore setting. Automatic checks stop
                            // silently when the server's verCode equals the saved ignored code,
                            // and this applies even to a forced update. The default of 0 ignores
                            // nothing unless the server reports version 0.
                            if (manual || update.getVerCode() != PreferenceUtils.getInt(activity, "ignore_version_code", 0)) {
                                // A positive store version code equal to the installed one counts
                                // as up to date even if verCode is higher. For example, installed
                                // 42, storeVerCode 42 and verCode 45 give the no-update toast on a
                                // manual check and nothing otherwise.
                                if (update.getStoreVerCode() > 0 && update.getStoreVerCode() == versionCode) {
                                    if (manual) {
                                        ToastUtils.showToast(activity, R.string.tips_check_update_dialog_no_update);
                                    }
                                    return;
                                }
                                // The version name follows a space, so with no name the title ends
                                // in a trailing space.
                                String title = activity.getString(R.string.tips_check_update_dialog_find_version_title) + " " + (TextUtils.isEmpty(update.getVerName()) ? "" : update.getVerName());
                                String content = TextUtils.isEmpty(update.getUpdateContent()) ? activity.getString(R.string.tips_check_update_dialog_find_version_message) : update.getUpdateContent();
                                // When the server names a download package different from its app
                                // package, the text switches to the ad wording built from the
                                // download app name. An empty download package keeps the version
                                // text.
                                if (!TextUtils.isEmpty(update.getDownloadAppPackage()) && !TextUtils.equals(update.getDownloadAppPackage(), update.getAppPackage())) {
                                    title = activity.getString(R.string.tips_check_update_dialog_find_ad_title);
                                    content = String.format(activity.getString(R.string.tips_check_update_dialog_find_ad_message), update.getDownloadAppName());
                                }
                                // Checked before the newer-version case, so an installed code at
                                // or below minVerCode forces this dialog on both manual and
                                // automatic checks (installed 30 with minVerCode 30 is forced). It
                                // shows the fixed too-low message instead of content and is not
                                // cancelable.
                                if (versionCode <= update.getMinVerCode()) {
                                    String tips = activity.getString(R.string.tips_check_update_dialog_find_version_to_low);
                                    EasyAlertDialogFragment.newInstance().title(title).content(tips)
                                            .positiveButton(R.string.tips_check_update_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                                                @Override
                                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                    // The download service starts only when
                                                    // AppUtils.canDownload returns true; otherwise the
                                                    // click does nothing here.
                                                    if (AppUtils.canDownload(activity)) {
                                                        DownloadService.newDownloadIntent().url(update.getDownloadUrl()).start(activity);
                                                    }
                                                }
                                            })
                                            .negativeButton(R.string.tips_check_update_dialog_close, new EasyAlertDialogFragment.ClickListener() {
                                                @Override
                                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                    // Closing the forced dialog sends a back press to
                                                    // the activity.
                                                    activity.onBackPressed();
                                                }
                                            })
                                            .cancelable(false).show(activity);
                                } else if (versionCode < update.getVerCode()) {
                                    // Reached only when the server's verCode is strictly higher. A
                                    // manual check gets a two-button dialog, while an automatic
                                    // one also offers an ignore button.
                                    if (manual) {
                                        EasyAlertDialogFragment.newInstance().title(title).content(content)
                                                .positiveButton(R.string.tips_check_update_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                                                    @Override
                                                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                        if (AppUtils.canDownload(activity)) {
                                                            DownloadService.newDownloadIntent().url(update.getDownloadUrl()).start(activity);
                                                        }
                                                    }
                                                })
                                                .negativeButton(R.string.dialog_cancel, null)
                                                .show(activity);
                                    } else {
                                        EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).title(title).content(content)
                                            .positiveButton(R.string.tips_check_update_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                                                @Override
                                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                    if (AppUtils.canDownload(activity)) {
                                                        DownloadService.newDownloadIntent().url(update.getDownloadUrl()).start(activity);
                                                    }
                                                }
                                            })
                                            .negativeButton(R.string.dialog_cancel, null)
                                            .neutralButton(R.string.tips_check_update_dialog_ignore, new EasyAlertDialogFragment.ClickListener() {
                                                @Override
                                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                    // Saves the offered verCode, which automatic checks
                                                    // compare against before showing anything. A later,
                                                    // different verCode prompts again.
                                                    PreferenceUtils.putInt(activity, "ignore_version_code", update.getVerCode());
                                                }
                                            })
                                            .show(activity);
                                    }
                                } else {
                                    // The installed code is at or above verCode. Only a manual
                                    // check reports this, and the message depends on whether the
                                    // network is currently available.
                                    if (manual && NetworkUtils.isNetworkAvailable(activity)) {
                                        ToastUtils.showToast(activity, R.string.tips_check_update_no);
                                    } else if (manual) {
                                        ToastUtils.showToast(activity, R.string.tips_no_network);
                                    }
                                }
                            }
                        } else {
                            // A failed or empty response gets the same toast choice, so with the
                            // network up the user is told there is no update.
                            if (manual && NetworkUtils.isNetworkAvailable(activity)) {
                                ToastUtils.showToast(activity, R.string.tips_check_update_no);
                            } else if (manual) {
                                ToastUtils.showToast(activity, R.string.tips_no_network);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Request errors are also silent on automatic checks; on manual ones the
                        // no-network toast appears only if the device reports no network.
                        if (manual && NetworkUtils.isNetworkAvailable(activity)) {
                            ToastUtils.showToast(activity, R.string.tips_check_update_no);
                        } else if (manual) {
                            ToastUtils.showToast(activity, R.string.tips_no_network);
                        }
                    }
                });
        }
    }
}
