/*
 * Dialog fragment that shows one image on a translucent, cancelable dialog. The builder methods
 * fill a private bundle, and show() installs it as the arguments and adds the fragment at once
 * under a fresh tag. onCreateDialog reads the image URL and the type/action/args from those
 * arguments, so the builder calls must come before show(). A tap runs the action only when type
 * and action are both non-empty.
 */
package com.dalviria.easyandroid.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;

/**
 * 大图弹框: shows one image alone. A tap on it runs the type/action pair and closes the dialog.
 */
public class EasyTypeBigImageDialogFragment extends AppCompatDialogFragment {

    /**
     * This static tag is shared by all instances and replaced with a timestamp on each show(), so
     * it holds only the tag used most recently.
     */
    public static String TAG = "EasyTypeBigImageDialogFragment";

    /**
     * These values become the fragment arguments only in show(), which is also how they survive
     * recreation of the fragment.
     */
    private Bundle bundle = new Bundle();

    public static EasyTypeBigImageDialogFragment newInstance() {
        return new EasyTypeBigImageDialogFragment();
    }

    public EasyTypeBigImageDialogFragment img(String img) {
        bundle.putString("img", img);
        return this;
    }

    public EasyTypeBigImageDialogFragment type(String type) {
        bundle.putString("type", type);
        return this;
    }

    public EasyTypeBigImageDialogFragment action(String action) {
        bundle.putString("action", action);
        return this;
    }

    public EasyTypeBigImageDialogFragment args(String args) {
        bundle.putString("args", args);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getContext(), R.style.EasyAndroid_Dialog_Translucent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        ImageView img = new ImageView(getContext());
        img.setAdjustViewBounds(true);
        // getArguments() is non-null here only if show() ran first, since show() is what sets the
        // bundle.
        ImageLoader.with(getContext()).load(getArguments().getString("img")).into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // args may be null or empty; only type and action are required.
                if (!TextUtils.isEmpty(getArguments().getString("type")) && !TextUtils.isEmpty(getArguments().getString("action"))) {
                    EasyTypeAction.performAction(getActivity(), "", getArguments().getString("type"), getArguments().getString("action"), getArguments().getString("args"));
                }
                // The dialog closes on every tap, whether or not an action ran.
                dismiss();
            }
        });
        dialog.setContentView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }

    public void show(EasyActivity activity) {
        // No transaction is attempted for a finishing or destroyed host.
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }

        // A timestamp tag keeps separate shows from clashing on one tag in the fragment manager.
        TAG = System.currentTimeMillis() + "";
        setArguments(bundle);
        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(this, TAG);
            // The commit runs synchronously and is allowed after the host's state was saved, in
            // which case the dialog is not restored later.
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            // Failures such as adding an instance that is already added are logged and not
            // rethrown.
            LogUtils.logError(e, e.getMessage());
        }
    }
}
