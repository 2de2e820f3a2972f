/*
 * Builds an alert dialog fragment through chained setters that store every option in a private
 * Bundle, while the two button listeners are kept in instance fields. show() turns resource-id
 * entries into text, installs the bundle as the fragment arguments and adds the fragment under a
 * fresh time-based tag. onCreateDialog then reads only those arguments to inflate an
 * image-and-text body and to wire the buttons. The positive button can also pass the stored type,
 * action and args to EasyTypeAction before dismissing. The static TAG, shared by every instance,
 * lets dismissCurrent find the most recently shown dialog.
 */
package com.dalviria.easyandroid.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;

import java.util.ArrayList;

public class EasyTypeDialogFragment extends AppCompatDialogFragment {

    /**
     * Overwritten with the current time in milliseconds by every show(), so it names only the most
     * recently shown dialog of this class.
     */
    public static String TAG = "EasyTypeDialogFragment";
    private ButtonClickListener negativeClickListener;
    private ButtonClickListener positiveClickListener;
    /**
     * Collects options until show(). Keys ending in "Id" or "sId" hold resource ids that show()
     * resolves.
     */
    private Bundle bundle = new Bundle();

    public static void dismissCurrent(EasyActivity activity) {
        if (activity != null) {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialog != null && dialog instanceof EasyTypeDialogFragment) {
                EasyTypeDialogFragment fragment = (EasyTypeDialogFragment) dialog;
                // Only a dialog that is still showing is dismissed. The state-loss variant lets
                // this run after the activity has saved its state.
                if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }
    }

    public static EasyTypeDialogFragment newInstance() {
        return new EasyTypeDialogFragment();
    }

    /**
     * The positive button triggers EasyTypeAction only when both this and type() are set to
     * non-empty strings.
     */
    public EasyTypeDialogFragment action(String action) {
        bundle.putString("action", action);
        return this;
    }

    public EasyTypeDialogFragment args(String args) {
        bundle.putString("args", args);
        return this;
    }

    public EasyTypeDialogFragment cancelable(boolean cancelable) {
        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    public EasyTypeDialogFragment content(CharSequence content) {
        bundle.putCharSequence("content", content);
        return this;
    }

    public EasyTypeDialogFragment img(String img) {
        bundle.putString("img", img);
        return this;
    }

    /**
     * The label goes into the bundle, but the listener is held only in this instance's field.
     */
    public EasyTypeDialogFragment negativeButton(CharSequence text, final ButtonClickListener clickListener) {
        bundle.putCharSequence("negativeText", text);
        this.negativeClickListener = clickListener;
        return this;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.easy_type_dialog_layout, null);

        ImageView img = ViewUtils.findChildView(contentView, R.id.easy_type_dialog_img);

        TextView content = ViewUtils.findChildView(contentView, R.id.easy_type_dialog_content);
        content.setText(getArguments().getCharSequence("content", ""));

        String uriPath = getArguments().getString("img");
        // Only network URLs are loaded. An empty, null or non-network path hides the image view
        // entirely, so the dialog shows text only.
        if (!TextUtils.isEmpty(uriPath) && URLUtil.isNetworkUrl(uriPath)) {
            img.setVisibility(View.VISIBLE);
            ImageLoader.with(getContext()).load(uriPath).into(img);
        } else {
            img.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getArguments().getCharSequence("title", ""));
        builder.setView(contentView);

        CharSequence positiveText = getArguments().getCharSequence("positiveText", "");
        // A button is added only when its label is non-empty. With neither positiveButton nor
        // positiveText called, the dialog has no positive button.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (positiveClickListener != null) {
                        positiveClickListener.onButtonClick(EasyTypeDialogFragment.this, i);
                    }

                    // The caller's listener runs first. EasyTypeAction then runs only when both
                    // type and action are non-empty, and the dialog is dismissed last in every
                    // case.
                    if (!TextUtils.isEmpty(getArguments().getString("type")) && !TextUtils.isEmpty(getArguments().getString("action"))) {
                        EasyTypeAction.performAction(getActivity(), getArguments().getString("title"), getArguments().getString("type"), getArguments().getString("action"), getArguments().getString("args"));
                    }
                    dismiss();
                }
            });
        }

        CharSequence negativeText = getArguments().getCharSequence("negativeText", "");
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (negativeClickListener != null) {
                        negativeClickListener.onButtonClick(EasyTypeDialogFragment.this, i);
                    }
                    dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();
        // cancelable defaults to true when never set. The same value controls cancellation on the
        // fragment and touch-outside cancellation on the dialog.
        setCancelable(getArguments().getBoolean("cancelable", true));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancelable", true));
        return dialog;
    }

    public EasyTypeDialogFragment positiveButton(CharSequence text, final ButtonClickListener clickListener) {
        bundle.putCharSequence("positiveText", text);
        this.positiveClickListener = clickListener;
        return this;
    }

    /**
     * Sets only the label, so a listener given earlier through positiveButton stays in place.
     */
    public EasyTypeDialogFragment positiveText(CharSequence text) {
        bundle.putCharSequence("positiveText", text);
        return this;
    }

    public void show(EasyActivity activity) {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }

        // Replacing the class-wide tag means an earlier dialog of this class can no longer be
        // found by dismissCurrent.
        TAG = System.currentTimeMillis() + "";
        // Resolve resource ids stored under "...Id" / "...sId" keys into text values
        for (String key : new ArrayList<>(bundle.keySet())) {
            // The "sId" test must come first because such keys also end in "Id". For example,
            // "itemsId" loses its last two characters to become "items" and receives a string
            // array, while "positiveTextId" becomes "positiveText" and receives one string.
            if (!TextUtils.isEmpty(key) && key.endsWith("sId")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequenceArray(realKey, activity.getResources().getStringArray(bundle.getInt(key, 0)));
            } else if (!TextUtils.isEmpty(key) && key.endsWith("Id")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequence(realKey, activity.getString(bundle.getInt(key, 0)));
            }
        }
        // This must follow the resolution loop so that onCreateDialog finds text values under the
        // plain keys.
        setArguments(bundle);
        try {
            FragmentTransaction transaction;
            transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(this, TAG);
            // The fragment is added synchronously, so its dialog exists before show returns. Any
            // exception from the transaction is logged, not thrown.
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    public EasyTypeDialogFragment title(CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    public EasyTypeDialogFragment type(String type) {
        bundle.putString("type", type);
        return this;
    }

    /**
     * The id is resolved in show() into "content", which overwrites any text given through
     * content(CharSequence), whatever the call order.
     */
    public EasyTypeDialogFragment content(int resId) {
        bundle.putInt("contentId", resId);
        return this;
    }

    public EasyTypeDialogFragment positiveText(int resId) {
        bundle.putInt("positiveTextId", resId);
        return this;
    }

    public EasyTypeDialogFragment title(int resId) {
        bundle.putInt("titleId", resId);
        return this;
    }

    public EasyTypeDialogFragment negativeButton(int resId, final ButtonClickListener clickListener) {
        bundle.putInt("negativeTextId", resId);
        this.negativeClickListener = clickListener;
        return this;
    }


    public EasyTypeDialogFragment positiveButton(int resId, final ButtonClickListener clickListener) {
        bundle.putInt("positiveTextId", resId);
        this.positiveClickListener = clickListener;
        return this;
    }

    /**
     * which is the button constant that the AlertDialog passes to its click handler for the
     * positive or negative button.
     */
    public interface ButtonClickListener {
        void onButtonClick(EasyTypeDialogFragment dialog, int which);
    }
}
