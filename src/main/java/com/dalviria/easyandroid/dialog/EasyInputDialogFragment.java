package com.dalviria.easyandroid.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 使用AppCompatDialogFragment来进行输入弹窗
 */
public class EasyInputDialogFragment extends AppCompatDialogFragment {
    /**
     * Separate from the alert's TAG. It is reassigned to a timestamp on each show(), so
     * dismissCurrent() reaches only the latest input dialog.
     */
    public static String TAG = "EasyInputDialogFragment";
    private Bundle bundle;
    /**
     * Held in fields, not arguments. After the framework recreates the fragment, the buttons still
     * show, but clicks only dismiss.
     */
    private InputClickListener positiveClickListener;
    private InputClickListener negativeClickListener;

    public EasyInputDialogFragment() {
        this.bundle = new Bundle();
    }

    /**
     * Dismisses the input dialog under the current TAG only while it is showing; a null context or
     * no match does nothing.
     */
    public static void dismissCurrent(EasyActivity context) {
        if (context != null) {
            Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment != null && fragment instanceof EasyInputDialogFragment) {
                EasyInputDialogFragment temp = (EasyInputDialogFragment) fragment;
                if (temp.getDialog() != null && temp.getDialog().isShowing()) {
                    temp.dismissAllowingStateLoss();
                }
            }
        }
    }

    public static EasyInputDialogFragment newInstance() {
        return new EasyInputDialogFragment();
    }

    public EasyInputDialogFragment cancelable(boolean cancelable) {
        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param content dialog show content
     * @return this class,chain op
     */
    public EasyInputDialogFragment content(@NonNull CharSequence content) {
        // Prefills the edit field's text, unlike the alert dialog, where content becomes the
        // message.
        bundle.putCharSequence("content", content);
        return this;
    }

    /**
     * set the dialog hint
     *
     * @param hint dialog hint
     * @return this class,chain op
     */
    public EasyInputDialogFragment hint(@NonNull String hint) {
        bundle.putCharSequence("hint", hint);
        return this;
    }

    /**
     * set the dialog negative button text and click listener
     *
     * @param negativeText     dialog negative button text
     * @param negativeListener dialog negative click listener
     * @return this class,chain op
     */
    public EasyInputDialogFragment negativeButton(@NonNull CharSequence negativeText, @Nullable InputClickListener negativeListener) {
        bundle.putCharSequence("negativeText", negativeText);
        negativeClickListener = negativeListener;
        return this;
    }

    /**
     * A null parent is passed because the dialog supplies the container through setView.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View inputEditView = inflater.inflate(R.layout.easy_input_dialog_layout, null);
        // The cast relies on easy_input_dialog_edit in this layout being an EditText.
        EditText editText = (EditText) ViewUtils.findChildView(inputEditView, R.id.easy_input_dialog_edit);
        editText.setText(getArguments().getCharSequence("content", ""));
        editText.setHint(getArguments().getCharSequence("hint", ""));
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Unlike the alert dialog, the title is set even when it is empty.
        builder.setTitle(getArguments().getCharSequence("title", ""));
        builder.setView(inputEditView);
        CharSequence positiveText = getArguments().getCharSequence("positiveText", "");
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveClickListener != null) {
                        // The EditText itself is handed over, so the listener reads the current
                        // text before dismiss() runs.
                        positiveClickListener.onClick(EasyInputDialogFragment.this, editText);
                    }
                    dismiss();
                }
            });
        }
        CharSequence negativeText = getArguments().getCharSequence("negativeText", "");
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeClickListener != null) {
                        negativeClickListener.onClick(EasyInputDialogFragment.this, editText);
                    }
                    dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Defaults to true. No cancel listener exists here, so a cancel closes the dialog without
        // telling either listener.
        setCancelable(getArguments().getBoolean("cancelable", true));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancelable", true));
        // The keyboard is requested on show, once the edit view sits in the dialog's window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                showKeyboard(editText);
            }
        });
        return dialog;
    }

    /**
     * set the dialog positive button text and click listener
     *
     * @param positiveText     dialog positive button text
     * @param positiveListener dialog positive click listener
     * @return this class,chain op
     */
    public EasyInputDialogFragment positiveButton(@NonNull CharSequence positiveText, @Nullable InputClickListener positiveListener) {
        bundle.putCharSequence("positiveText", positiveText);
        positiveClickListener = positiveListener;
        return this;
    }

    public void show(EasyActivity activity) {
        if (IntentUtils.isActivityFinished(activity)) return;
        // Timestamp tag, as in the alert dialog. It is assigned before the add below, which
        // registers the fragment under it.
        TAG = System.currentTimeMillis() + "";
        // keys ending with "sId" hold array resource ids, other keys ending with "Id" hold string resource ids;
        // resolve them into the key without the "Id" suffix
        Iterator<String> it = new ArrayList<>(bundle.keySet()).iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!TextUtils.isEmpty(key) && key.endsWith("sId")) {
                String realKey = key.substring(0, key.length() - 2);
                // Only keys ending in "sId" become arrays, and none of this class's setters write
                // such a key. In practice only string ids are resolved, e.g. "hintId" becomes
                // "hint".
                bundle.putCharSequenceArray(realKey, activity.getResources().getStringArray(bundle.getInt(key, 0)));
            } else if (!TextUtils.isEmpty(key) && key.endsWith("Id")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequence(realKey, activity.getString(bundle.getInt(key, 0)));
            }
        }
        // Must come before the add, because onCreateDialog reads every value from getArguments().
        setArguments(bundle);
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, TAG);
            // Synchronous and tolerant of saved state. Failures are only logged, and show()
            // returns normally either way.
            fragmentTransaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    /**
     * A null view does nothing. Focus is requested first because showSoftInput targets the focused
     * view; SHOW_IMPLICIT leaves the final decision to the system.
     */
    public void showKeyboard(EditText et) {
        if (null != et) {
            et.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * set the dialog title
     *
     * @param title dialog title
     * @return this class,chain op
     */
    public EasyInputDialogFragment title(@NonNull CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param contentId dialog content resId in string.xml
     * @return this class,chain op
     */
    public EasyInputDialogFragment content(@StringRes int contentId) {
        bundle.putInt("contentId", contentId);
        return this;
    }

    /**
     * set the dialog hint
     *
     * @param hintId dialog hint
     * @return this class,chain op
     */
    public EasyInputDialogFragment hint(@StringRes int hintId) {
        bundle.putInt("hintId", hintId);
        return this;
    }

    /**
     * set the dialog title
     *
     * @param titleId dialog title resId in string.xml
     * @return this class,chain op
     */
    public EasyInputDialogFragment title(@StringRes int titleId) {
        bundle.putInt("titleId", titleId);
        return this;
    }

    /**
     * set the dialog negative button text and click listener
     *
     * @param negativeTextId   dialog negative button text resId in string.xml
     * @param negativeListener dialog negative click listener
     * @return this class,chain op
     */
    public EasyInputDialogFragment negativeButton(@StringRes int negativeTextId, @Nullable InputClickListener negativeListener) {
        bundle.putInt("negativeTextId", negativeTextId);
        negativeClickListener = negativeListener;
        return this;
    }

    /**
     * set the dialog positive button text and click listener
     *
     * @param positiveTextId   dialog positive button text resId in string.xml
     * @param positiveListener dialog positive click listener
     * @return this class,chain op
     */
    public EasyInputDialogFragment positiveButton(@StringRes int positiveTextId, @Nullable InputClickListener positiveListener) {
        bundle.putInt("positiveTextId", positiveTextId);
        positiveClickListener = positiveListener;
        return this;
    }

    public interface InputClickListener {
        void onClick(EasyInputDialogFragment dialog, EditText edit);
    }
}
