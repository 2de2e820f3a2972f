/*
 * Runs runtime permission requests through EasyPermissionActivity and reports grant or denial to
 * one static PermissionCallback. A caller builds a PermissionRequest, registers a callback (and
 * optionally a RationaleListener), and start launches EasyPermissionActivity. That activity calls
 * requestPermissions, then dispatchResult, which either notifies success or, on denial, shows a
 * rationale dialog (request again) or a settings dialog (open app settings). Both listeners are
 * static fields shared by every request, so a second request started before the first ends
 * replaces the first one's callback.
 */
package com.dalviria.easyandroid.easypermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {

    /**
     * Used by PermissionRequest.start when no positive request code was set.
     */
    public static final int DEFAULT_REQUEST_CODE = 10031;

    protected static RationaleListener rationaleListener;
    protected static PermissionCallback permissionCallback;

    public static void setPermissionCallback(PermissionCallback callback) {
        PermissionHelper.permissionCallback = callback;
    }

    /**
     * True only when checkPermissions returns 0, i.e. every permission passed both checks.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        return checkPermissions(context, perms) == 0;
    }

    public static void showSettingsDialog(final EasyActivity activity, final int requestCode, final String... permissions) {
        // A registered RationaleListener takes over: it is told settings would be opened, and the
        // activity finishes without calling the PermissionCallback.
        if (rationaleListener != null) {
            rationaleListener.onSettingsOpened(requestCode, Arrays.asList(permissions));
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // The dialog is not cancelable, so the user must pick a button. OK opens app settings,
            // whose return is handled by EasyPermissionActivity.onActivityResult; Cancel reports
            // denial (-1).
            EasyAlertDialogFragment.newInstance()
                    .title(R.string.easypermission_settings_dialog_title)
                    .message(R.string.easypermission_settings_dialog_message)
                    .cancelable(false)
                    .positiveButton(R.string.easypermission_settings_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            openAppSettings(activity, requestCode);
                        }
                    })
                    .negativeButton(android.R.string.cancel, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            notifyResult(activity, requestCode, Arrays.asList(permissions), -1);
                        }
                    }).show(activity);
        }
    }

    public static void showRationaleDialog(final EasyActivity activity, final int requestCode, final String... permissions) {
        // With a RationaleListener set, the listener handles the rationale and the activity
        // finishes without a PermissionCallback call.
        if (rationaleListener != null) {
            rationaleListener.onRationaleConfirmed(requestCode, Arrays.asList(permissions));
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            EasyAlertDialogFragment.newInstance()
                    .title(R.string.easypermission_rationale_dialog_title)
                    .message(R.string.easypermission_rationale_dialog_message)
                    .cancelable(false)
                    .positiveButton(R.string.easypermission_rationale_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // Asking again sends the answer back through
                            // onRequestPermissionsResult into dispatchResult, so this dialog can
                            // come back while a rationale still applies.
                            requestPermissions(activity, requestCode, permissions);
                        }
                    })
                    .negativeButton(android.R.string.cancel, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            notifyResult(activity, requestCode, Arrays.asList(permissions), -1);
                        }
                    }).show(activity);
        }
    }

    public static void setRationaleListener(RationaleListener listener) {
        PermissionHelper.rationaleListener = listener;
    }

    public static void requestPermissions(EasyActivity activity, int requestCode, String... permissions) {
        // The result is delivered to the activity's onRequestPermissionsResult under this request
        // code.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static PermissionRequest newRequest(EasyActivity activity) {
        return new PermissionRequest(activity);
    }

    public static void openAppSettings(EasyActivity activity, int requestCode) {
        // Opens this app's details page in system settings; startActivityForResult lets the caller
        // see the return under the same requestCode.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static PermissionRequest newRequest(EasyFragment fragment) {
        return new PermissionRequest(fragment);
    }

    public static PermissionRequest newRequest(Context context) {
        return new PermissionRequest(context);
    }

    public static boolean shouldShowRationale(EasyActivity activity, String... permissions) {
        // Below API 23 permissions are granted at install time, so there is never a rationale to
        // show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // True as soon as any one permission needs a rationale, so a mix of rationale and
        // never-ask-again permissions goes to the rationale dialog.
        for (String p : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when all are granted, -1 at the first permission refused by ContextCompat, and -2
     * at the first one that passes that check but fails PermissionChecker, which also looks at
     * app-op state. Checks stop at the first failure. A null context or API below 23 counts as
     * granted.
     */
    public static int checkPermissions(Context context, String... perms) {

        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        for (String permission : perms) {
            int result = ContextCompat.checkSelfPermission(context, permission);

            if (result != PackageManager.PERMISSION_GRANTED) {
                LogUtils.logDebug("checkSelfPermission -1 " + permission);
                return -1;
            }

            result = PermissionChecker.checkSelfPermission(context, permission);
            if (result != PermissionChecker.PERMISSION_GRANTED) {
                LogUtils.logDebug("checkSelfPermission -2 " + permission);
                return -2;
            }
        }

        return 0;
    }

    public static void dispatchResult(EasyActivity activity, int requestCode, String[] permissions) {
        // Each permission is checked one at a time, so granted and denied together always cover
        // the whole array.
        List<String> denied = new ArrayList<>();
        List<String> granted = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (hasPermissions(activity, perm) == false) {
                denied.add(perm);
            } else {
                granted.add(perm);
            }
        }
        // Results are handled only while a callback is registered.
        if (permissionCallback != null) {
            // Example: with three permissions and two granted, sizes differ, so the user gets a
            // rationale or settings dialog rather than a partial success.
            if (granted.size() == permissions.length) {
                notifyResult(activity, requestCode, granted, 0);
            } else {
                if (shouldShowRationale(activity, permissions)) {
                    showRationaleDialog(activity, requestCode, permissions);
                } else {
                    showSettingsDialog(activity, requestCode, permissions);
                }
            }
        }
    }

    /**
     * A permissionResult of 0 means granted; any other value means denied. The activity always
     * finishes with RESULT_OK, so the launcher's onActivityResult cannot tell the two apart; the
     * outcome reaches callers only through the callback.
     */
    public static void notifyResult(EasyActivity activity, int requestCode, List<String> permissions, int permissionResult) {

        if (permissionCallback != null) {
            if (permissionResult == 0) {
                permissionCallback.onPermissionGranted(requestCode, permissions);
            } else {
                permissionCallback.onPermissionDenied(requestCode, permissions);
            }
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public static void openNotificationSettings(EasyActivity activity, int requestCode) {
        // API 26 and up: use the documented EXTRA_APP_PACKAGE, but only if some activity resolves
        // the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            if (IntentUtils.isIntentAvailable(activity, intent)) {
                activity.startActivityForResult(intent, requestCode);
                return;
            }
        }
        // API 21 to 25, and API 26+ when the first intent did not resolve: the "app_package" and
        // "app_uid" extras are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            if (IntentUtils.isIntentAvailable(activity, intent)) {
                activity.startActivityForResult(intent, requestCode);
                return;
            }
        }
        // If no notification settings screen resolves, the app details page is the fallback.
        openAppSettings(activity, requestCode);
    }

    /**
     * Receives the final outcome; both methods get the request code and the permission list passed
     * to notifyResult.
     */
    public interface PermissionCallback {

        void onPermissionGranted(int requestCode, List<String> permissions);

        void onPermissionDenied(int requestCode, List<String> permissions);
    }

    /**
     * When set, replaces the built-in rationale and settings dialogs; the activity finishes
     * straight after either call.
     */
    public interface RationaleListener {

        void onRationaleConfirmed(int requestCode, List<String> permissions);

        void onSettingsOpened(int requestCode, List<String> permissions);
    }

    /**
     * Builder for one request. target is an EasyActivity, EasyFragment or plain Context, and
     * decides how EasyPermissionActivity is launched. Callback and listener are stored in
     * PermissionHelper's static fields, not in this object.
     */
    public static class PermissionRequest {

        private String[] permissions;
        private Object target;
        private int requestCode;

        public PermissionRequest(@NonNull EasyActivity activity) {
            target = activity;
        }

        public PermissionRequest(@NonNull EasyFragment frag) {
            target = frag;
        }

        public PermissionRequest(@NonNull Context context) {
            target = context;
        }

        public PermissionRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Shorthand for withCallback then start.
         */
        public void requestWithCallback(PermissionCallback callback) {
            withCallback(callback).start();
        }

        public PermissionRequest setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequest withCallback(PermissionCallback callback) {
            PermissionHelper.setPermissionCallback(callback);
            return this;
        }

        public PermissionRequest withRationaleListener(RationaleListener listener) {
            PermissionHelper.setRationaleListener(listener);
            return this;
        }

        /**
         * start only launches once a callback is registered, so withCallback must come before it.
         */
        public void start() {
            if (permissionCallback == null) {
                LogUtils.logWarning("permission callback is null");
                return;
            }

            int request = requestCode;
            // A request code of zero or below, including the default 0 when setRequestCode was
            // never called, becomes DEFAULT_REQUEST_CODE (10031).
            if (requestCode <= 0) {
                request = DEFAULT_REQUEST_CODE;
            }

            // EasyActivity is tested before Context because an EasyActivity is also a Context and
            // would otherwise take the new-task branch below.
            if (target instanceof EasyActivity) {
                EasyActivity easyActivity = (EasyActivity) target;
                Intent intent = new Intent(easyActivity, EasyPermissionActivity.class);
                intent.putExtra(EasyPermissionActivity.EX_REQUEST_CODE, request);
                intent.putExtra(EasyPermissionActivity.EX_PERMISSIONS, permissions);
                easyActivity.startActivityForResult(intent, request);
            } else if (target instanceof EasyFragment) {
                EasyFragment easyFragment = (EasyFragment) target;
                Intent intent = new Intent(easyFragment.getContext(), EasyPermissionActivity.class);
                intent.putExtra(EasyPermissionActivity.EX_REQUEST_CODE, request);
                intent.putExtra(EasyPermissionActivity.EX_PERMISSIONS, permissions);
                easyFragment.startActivityForResult(intent, request);
            } else if (target instanceof Context) {
                Context context = (Context) target;
                Intent intent = new Intent(context, EasyPermissionActivity.class);
                intent.putExtra(EasyPermissionActivity.EX_REQUEST_CODE, request);
                intent.putExtra(EasyPermissionActivity.EX_PERMISSIONS, permissions);
                // A plain Context is not an activity, so it needs FLAG_ACTIVITY_NEW_TASK and
                // cannot receive an activity result; the outcome comes only through the callback.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
