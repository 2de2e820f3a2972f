/*
 * Shows a progress dialog with a single line of text, using the same bundle-then-show pattern as
 * the alert fragment. Setters fill a private Bundle. show() resolves the textId entry into text,
 * installs the bundle as arguments and adds the fragment under a fresh time-based tag. Before
 * that, show() dismisses the loading dialog tracked under the previous tag, so each call replaces
 * the one it last tracked.
 */
package com.dalviria.easyandroid.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;

public class LoadingDialogFragment extends AppCompatDialogFragment {

    /**
     * Replaced with the current time in milliseconds by every show(). dismissCurrent looks up the
     * dialog by this value.
     */
    public static String TAG = "LoadingDialogFragment";

    private Bundle bundle = new Bundle();

    public static void dismissCurrent(EasyActivity activity) {

        if (activity != null) {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialog != null && dialog instanceof LoadingDialogFragment) {
                LoadingDialogFragment fragment = (LoadingDialogFragment) dialog;
                if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }
    }

    public static LoadingDialogFragment newInstance() {

        return new LoadingDialogFragment();
    }

    public LoadingDialogFragment cancelable(boolean cancelable) {

        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppCompatDialog mLoadingDialog = new AppCompatDialog(getContext(), R.style.EasyAndroid_Dialog_Translucent);

        // Touch-outside cancellation follows the cancelable option, which defaults to true.
        mLoadingDialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancelable", true));
        mLoadingDialog.setCancelable(getArguments().getBoolean("cancelable", true));

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog_layout, null);

        TextView text = ViewUtils.findChildView(contentView, R.id.loading_dialog_text);
        // With neither text nor textId given, the label falls back to the library's loading
        // string.
        text.setText(getArguments().getCharSequence("text", getString(R.string.loading)));

        mLoadingDialog.setContentView(contentView);

        return mLoadingDialog;
    }

    public void show(EasyActivity activity) {

        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }

        // This must run before TAG is replaced. It looks up the dialog under the old tag, which
        // nothing could find afterwards.
        dismissCurrent(activity);

        TAG = System.currentTimeMillis() + "";
        // Resolve resource ids stored under "...Id" / "...sId" keys into text values
        for (String key : bundle.keySet()) {
            // For example, "textId" loses its last two characters to become "text", so a resolved
            // id overwrites any text set directly.
            if (!TextUtils.isEmpty(key) && key.endsWith("sId")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequenceArray(realKey, activity.getResources().getStringArray(bundle.getInt(key, 0)));
            } else if (!TextUtils.isEmpty(key) && key.endsWith("Id")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequence(realKey, activity.getString(bundle.getInt(key, 0)));
            }
        }
        // The arguments are set only after resolution, so onCreateDialog sees text under "text".
        setArguments(bundle);

        try {
            FragmentTransaction transaction;
            transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(this, TAG);
            // The add is synchronous. Any exception from the transaction is only logged, so the
            // caller cannot tell that the dialog failed to show.
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    public LoadingDialogFragment text(CharSequence text) {

        bundle.putCharSequence("text", text);
        return this;
    }

    /**
     * The id is resolved in show() and takes precedence over text(CharSequence), whatever the call
     * order.
     */
    public LoadingDialogFragment text(int textId) {

        bundle.putInt("textId", textId);
        return this;
    }
}
