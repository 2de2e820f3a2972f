package com.dalviria.easyandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 使用AppCompatDialogFragment来进行弹窗
 */
public class EasyAlertDialogFragment extends AppCompatDialogFragment {
    /**
     * Reassigned to a timestamp on every show(), so it always names the most recently shown alert.
     * dismissCurrent() can reach only that one; earlier alerts stay open.
     */
    public static String TAG = "EasyAlertDialogFragment";
    /**
     * Holds all builder settings until show(), where it becomes the fragment arguments. Text and
     * resource ids are kept here; listeners are not.
     */
    private Bundle bundle;
    /**
     * Listeners live only in fields. A fragment the framework recreates through the no-arg
     * constructor shows the same buttons from its arguments, but its clicks just dismiss.
     */
    private ClickListener positiveClickListener;
    private ClickListener negativeClickListener;
    private ClickListener neutralClickListener;
    private ClickListener itemClickListener;
    private ClickListener cancelListener;
    private MultiChoiceListener multiChoiceClickListener;

    public EasyAlertDialogFragment() {
        this.bundle = new Bundle();
    }

    /**
     * Dismisses the alert under the current TAG only while its dialog is showing; a null context
     * or no match does nothing. Allowing state loss lets this run after the activity has saved its
     * state.
     */
    public static void dismissCurrent(EasyActivity context) {
        if (context != null) {
            Fragment fragment = context.getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment != null && fragment instanceof EasyAlertDialogFragment) {
                EasyAlertDialogFragment temp = (EasyAlertDialogFragment) fragment;
                if (temp.getDialog() != null && temp.getDialog().isShowing()) {
                    temp.dismissAllowingStateLoss();
                }
            }
        }
    }

    public static EasyAlertDialogFragment newInstance() {
        return new EasyAlertDialogFragment();
    }

    /**
     * Defaults to true when never called. A non-null cancel listener overrides false, see
     * onCreateDialog.
     */
    public EasyAlertDialogFragment cancelable(boolean cancelable) {
        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param content dialog show content
     * @return this class,chain op
     */
    public EasyAlertDialogFragment content(@NonNull CharSequence content) {
        bundle.putCharSequence("content", content);
        return this;
    }

    /**
     * Shares itemClickListener with singleChoiceItems, so whichever of them is called last keeps
     * its listener.
     */
    public EasyAlertDialogFragment items(@NonNull CharSequence[] items, @Nullable ClickListener listener) {
        bundle.putCharSequenceArray("items", items);
        itemClickListener = listener;
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param content dialog show content
     * @return this class,chain op
     */
    public EasyAlertDialogFragment message(@NonNull CharSequence content) {
        return content(content);
    }

    /**
     * A null checkedItems shows every entry unchecked. A given array is indexed by item position.
     */
    public EasyAlertDialogFragment multiChoiceItems(@NonNull CharSequence[] items, @Nullable boolean[] checkedItems, @Nullable MultiChoiceListener listener) {
        bundle.putCharSequenceArray("multiChoiceItems", items);
        bundle.putBooleanArray("checkedItems", checkedItems);
        multiChoiceClickListener = listener;
        return this;
    }

    /**
     * set the dialog negative button text and click listener
     *
     * @param negativeText     dialog negative button text
     * @param negativeListener dialog negative click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment negativeButton(@NonNull CharSequence negativeText, @Nullable ClickListener negativeListener) {
        bundle.putCharSequence("negativeText", negativeText);
        negativeClickListener = negativeListener;
        return this;
    }

    /**
     * set the dialog neutral button text and click listener
     *
     * @param neutralText     dialog neutral button text
     * @param neutralListener dialog neutral click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment neutralButton(@NonNull CharSequence neutralText, @Nullable ClickListener neutralListener) {
        bundle.putCharSequence("neutralText", neutralText);
        neutralClickListener = neutralListener;
        return this;
    }

    /**
     * set the dialog positive button text and click listener
     *
     * @param positiveText     dialog positive button text
     * @param positiveListener dialog positive click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment positiveButton(@NonNull CharSequence positiveText, @Nullable ClickListener positiveListener) {
        bundle.putCharSequence("positiveText", positiveText);
        positiveClickListener = positiveListener;
        return this;
    }

    /**
     * set the dialog cancel listener
     *
     * @param cancel   cancel listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment cancelListener(@NonNull ClickListener cancel) {
        cancelListener = cancel;
        return this;
    }

    /**
     * Does nothing if the activity is unavailable. Resource ids are resolved here rather than in
     * the setters because an activity's Resources is only at hand now.
     */
    public void show(EasyActivity activity) {
        if (IntentUtils.isActivityFinished(activity)) return;
        TAG = System.currentTimeMillis() + "";
        // keys ending with "sId" hold array resource ids, other keys ending with "Id" hold string resource ids;
        // resolve them into the key without the "Id" suffix
        Iterator<String> it = new ArrayList<>(bundle.keySet()).iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Example: "itemsId" ends with "sId", and dropping its last two characters gives
            // "items"; "titleId" gives "title". The plain key is overwritten, so a resource id
            // beats text set directly for the same field.
            if (!TextUtils.isEmpty(key) && key.endsWith("sId")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequenceArray(realKey, activity.getResources().getTextArray(bundle.getInt(key, 0)));
            } else if (!TextUtils.isEmpty(key) && key.endsWith("Id")) {
                String realKey = key.substring(0, key.length() - 2);
                bundle.putCharSequence(realKey, activity.getString(bundle.getInt(key, 0)));
            }
        }
        // Must come before the transaction adds the fragment, because onCreateDialog reads
        // everything from getArguments().
        setArguments(bundle);
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, TAG);
            // Runs the add synchronously and tolerates saved state. Any failure is only logged, so
            // the caller gets no sign that the dialog did not appear.
            fragmentTransaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    /**
     * checkedItem is the preselected index; -1 selects nothing.
     */
    public EasyAlertDialogFragment singleChoiceItems(@NonNull CharSequence[] items, int checkedItem, @Nullable ClickListener itemListener) {
        bundle.putCharSequenceArray("singleChoiceItems", items);
        bundle.putInt("checkedItem", checkedItem);
        this.itemClickListener = itemListener;
        return this;
    }

    /**
     * set the dialog title
     *
     * @param title dialog title
     * @return this class,chain op
     */
    public EasyAlertDialogFragment title(@NonNull CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param contentId dialog content resId in string.xml
     * @return this class,chain op
     */
    public EasyAlertDialogFragment content(@StringRes int contentId) {
        bundle.putInt("contentId", contentId);
        return this;
    }

    /**
     * set the dialog show content
     *
     * @param contentId dialog content resId in string.xml
     * @return this class,chain op
     */
    public EasyAlertDialogFragment message(@StringRes int contentId) {
        return content(contentId);
    }

    /**
     * set the dialog title
     *
     * @param titleId dialog title resId in string.xml
     * @return this class,chain op
     */
    public EasyAlertDialogFragment title(@StringRes int titleId) {
        bundle.putInt("titleId", titleId);
        return this;
    }

    public EasyAlertDialogFragment items(@ArrayRes int items, @Nullable ClickListener listener) {
        bundle.putInt("itemsId", items);
        itemClickListener = listener;
        return this;
    }

    /**
     * set the dialog negative button text and click listener
     *
     * @param negativeTextId   dialog negative button text resId in string.xml
     * @param negativeListener dialog negative click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment negativeButton(@StringRes int negativeTextId, @Nullable ClickListener negativeListener) {
        bundle.putInt("negativeTextId", negativeTextId);
        negativeClickListener = negativeListener;
        return this;
    }

    /**
     * set the dialog neutral button text and click listener
     *
     * @param neutralTextId   dialog neutral button text resId in string.xml
     * @param neutralListener dialog neutral click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment neutralButton(@StringRes int neutralTextId, @Nullable ClickListener neutralListener) {
        bundle.putInt("neutralTextId", neutralTextId);
        neutralClickListener = neutralListener;
        return this;
    }

    /**
     * set the dialog positive button text and click listener
     *
     * @param positiveTextId   dialog positive button text resId in string.xml
     * @param positiveListener dialog positive click listener
     * @return this class,chain op
     */
    public EasyAlertDialogFragment positiveButton(@StringRes int positiveTextId, @Nullable ClickListener positiveListener) {
        bundle.putInt("positiveTextId", positiveTextId);
        positiveClickListener = positiveListener;
        return this;
    }

    public EasyAlertDialogFragment multiChoiceItems(@ArrayRes int multiChoiceItems, @Nullable boolean[] checkedItems, @Nullable MultiChoiceListener listener) {
        bundle.putInt("multiChoiceItemsId", multiChoiceItems);
        bundle.putBooleanArray("checkedItems", checkedItems);
        multiChoiceClickListener = listener;
        return this;
    }

    public EasyAlertDialogFragment singleChoiceItems(@ArrayRes int items, int checkedItem, @Nullable ClickListener itemListener) {
        bundle.putInt("singleChoiceItemsId", items);
        bundle.putInt("checkedItem", checkedItem);
        this.itemClickListener = itemListener;
        return this;
    }

    /**
     * A missing or empty title, message or button text is left out, so only configured parts
     * appear. Every button and plain-list tap calls its listener first, then dismisses.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        CharSequence title = getArguments().getCharSequence("title", "");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence content = getArguments().getCharSequence("content", "");
        if (!TextUtils.isEmpty(content)) {
            builder.setMessage(content);
        }
        CharSequence positiveText = getArguments().getCharSequence("positiveText", "");
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveClickListener != null) {
                        positiveClickListener.onClick(EasyAlertDialogFragment.this, which);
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
                        negativeClickListener.onClick(EasyAlertDialogFragment.this, which);
                    }
                    dismiss();
                }
            });
        }
        CharSequence neutralText = getArguments().getCharSequence("neutralText", "");
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutralClickListener != null) {
                        neutralClickListener.onClick(EasyAlertDialogFragment.this, which);
                    }
                    dismiss();
                }
            });
        }
        CharSequence[] items = getArguments().getCharSequenceArray("items");
        if (items != null && items.length > 0) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(EasyAlertDialogFragment.this, which);
                    }
                    dismiss();
                }
            });
        }
        CharSequence[] singleChoiceItems = getArguments().getCharSequenceArray("singleChoiceItems");
        if (singleChoiceItems != null && singleChoiceItems.length > 0) {
            // -1 applies only when no checkedItem was stored, and it selects nothing. A single tap
            // reports the index and closes the dialog at once.
            builder.setSingleChoiceItems(singleChoiceItems, getArguments().getInt("checkedItem", -1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(EasyAlertDialogFragment.this, which);
                    }
                    dismiss();
                }
            });
        }
        CharSequence[] multiChoiceItems = getArguments().getCharSequenceArray("multiChoiceItems");
        if (multiChoiceItems != null && multiChoiceItems.length > 0) {
            boolean[] checkedItems = getArguments().getBooleanArray("checkedItems") != null ? getArguments().getBooleanArray("checkedItems") : null;
            // Toggles never dismiss. The dialog stays open until a button or a cancel closes it.
            builder.setMultiChoiceItems(multiChoiceItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (multiChoiceClickListener != null) {
                        multiChoiceClickListener.onMultiChoiceClick(EasyAlertDialogFragment.this, which, isChecked);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        // A registered cancel listener forces back-press and outside-touch cancelling on, even
        // after cancelable(false).
        setCancelable(cancelListener != null || getArguments().getBoolean("cancelable", true));
        dialog.setCanceledOnTouchOutside(cancelListener != null || getArguments().getBoolean("cancelable", true));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // A cancel has no item index, so 0 is passed as which.
            cancelListener.onClick(this, 0);
        }
    }

    public interface ClickListener {
        void onClick(EasyAlertDialogFragment dialog, int which);
    }

    public interface MultiChoiceListener {
        void onMultiChoiceClick(EasyAlertDialogFragment dialog, int which, boolean isChecked);
    }
}
