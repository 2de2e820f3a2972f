/*
 * Hosts one permission request: it reads the request code and permission names from its launching
 * intent, asks the system for any that are not yet held, and reports the outcome through the
 * static callback kept by PermissionHelper. The system's answer arrives in
 * onRequestPermissionsResult and is passed to PermissionHelper.dispatchResult, which may show a
 * rationale or settings dialog. A return from the app settings screen arrives in onActivityResult
 * and is checked again. Finishing clears the shared listeners.
 */
package com.dalviria.easyandroid.easypermission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.helper.ToastUtils;

import java.util.Arrays;

/**
 * Requests the permissions passed in the intent and reports the result through {@link PermissionHelper}.
 */
public class EasyPermissionActivity extends EasyActivity {

    /**
     * Intent extra keys that PermissionRequest.start fills in; both sides must use these same
     * constants.
     */
    public static final String EX_REQUEST_CODE = "EX_REQUEST_CODE";
    public static final String EX_PERMISSIONS = "EX_PERMISSIONS";


    protected int requestCode;
    protected String[] permissions;

    @Override
    public void finish() {
        // PermissionHelper keeps its listeners in static fields, so clearing them here keeps one
        // request's callbacks from outliving it. PermissionHelper.notifyResult finishes through
        // this method.
        PermissionHelper.setPermissionCallback(null);
        PermissionHelper.setRationaleListener(null);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PermissionHelper.openAppSettings starts the settings screen with this same request code,
        // so a match means the user came back from settings; the permissions are checked again,
        // giving -1 (denied) or 0 (granted).
        if (requestCode == this.requestCode) {
            if (PermissionHelper.hasPermissions(this, permissions) == false) {
                PermissionHelper.notifyResult(this, requestCode, Arrays.asList(permissions), -1);
            } else {
                PermissionHelper.notifyResult(this, requestCode, Arrays.asList(permissions), 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra(EX_REQUEST_CODE, 0);
        permissions = getIntent().getStringArrayExtra(EX_PERMISSIONS);
        // A missing or empty permission array cannot be requested, so the activity reports
        // RESULT_CANCELED and closes.
        if (permissions == null || permissions.length < 1) {
            ToastUtils.showToast(this, "permissions is null");
            setResult(Activity.RESULT_CANCELED);
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
        }

    }

    @Override
    public void onInitData() {

        // When everything is already granted, no system prompt is shown and success (0) is
        // reported at once.
        if (PermissionHelper.hasPermissions(this, permissions) == false) {
            PermissionHelper.requestPermissions(this, requestCode, permissions);
        } else {
            PermissionHelper.notifyResult(this, requestCode, Arrays.asList(permissions), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not used; dispatchResult checks each permission again itself.
        PermissionHelper.dispatchResult(this, requestCode, permissions);
    }
}
