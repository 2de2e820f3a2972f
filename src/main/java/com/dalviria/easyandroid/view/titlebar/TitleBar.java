/*
 * Toolbar that inflates its own bar holding a title, three single-item slots (left, right and a
 * second right) and a search box. Actions are described by TitleItem objects: createItemView
 * builds a text or icon view for an item, stores the item as the view's tag and sends clicks to
 * onClick. onClick drops fast repeated clicks and calls the item's onAction. setSearchMode swaps
 * the title for the search input, which it sets up either as a clickable button or as a text field
 * with a clear icon. The nested item classes supply going back and starting an activity.
 */
package com.dalviria.easyandroid.view.titlebar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.res.DimenUtils;

/**
 * Clicks from every item view and from a button-style search input arrive at this class's onClick.
 */
public class TitleBar extends Toolbar implements View.OnClickListener {
    /**
     * These are set by initView and used without null checks by setSearchMode and the add methods.
     */
    protected TextView titleView;
    protected LinearLayout leftLayout, rightLayout, rightSecondLayout;
    protected RelativeLayout searchLayout;
    protected LayoutInflater inflater;

    public TitleBar(Context context) {
        super(context);
        initView(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the bar layout without attaching it, looks up the child views, then adds it as a
     * child of the toolbar. In the layout editor it returns early, leaving every view field null.
     */
    public void initView(Context context) {
        if (isInEditMode()) {
            return;
        }
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.titlebar, this, false);
        titleView = (TextView) ViewUtils.findChildView(view, R.id.titlebar_title);
        leftLayout = (LinearLayout) ViewUtils.findChildView(view, R.id.titlebar_left_layout);
        rightLayout = (LinearLayout) ViewUtils.findChildView(view, R.id.titlebar_right_layout);
        rightSecondLayout = (LinearLayout) ViewUtils.findChildView(view, R.id.titlebar_right_second_layout);
        searchLayout = (RelativeLayout) ViewUtils.findChildView(view, R.id.titlebar_search_layout);
        this.addView(view);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces whatever the left slot held; returns the new view, or null for a null item.
     */
    public View addLeftItem(TitleItem item) {
        return attachItemView(leftLayout, createItemView(item));
    }

    public View addRightItem(TitleItem item) {
        return attachItemView(rightLayout, createItemView(item));
    }

    public View addRightSecondItem(TitleItem item) {
        return attachItemView(rightSecondLayout, createItemView(item));
    }

    /**
     * Each slot shows one item, so existing children are removed first. An ImageView gets fixed
     * width and height from dimension resources, and a TextView wraps its width at that same
     * height; the item then fills the slot. A null view only empties the slot and leaves its
     * visibility as it was.
     */
    private View attachItemView(ViewGroup layout, View view) {
        layout.removeAllViews();
        if (view != null) {
            if (view instanceof ImageView) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.width = getResources().getDimensionPixelSize(R.dimen.titlebar_item_width);
                params.height = getResources().getDimensionPixelSize(R.dimen.titlebar_item_height);
                layout.setLayoutParams(params);
            }
            if (view instanceof TextView) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = getResources().getDimensionPixelSize(R.dimen.titlebar_item_height);
                layout.setLayoutParams(params);
            }
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Text comes before an icon: non-empty text gives a centered TextView, otherwise an iconRes
     * above zero gives a stretched ImageView, otherwise an empty TextView. Items with no text and
     * iconRes -1, such as EmptyTitleItem, take the last path. A null item gives null.
     */
    @SuppressLint("SetTextI18n")
    private View createItemView(TitleItem item) {
        View view = null;
        if (item != null) {
            if (!TextUtils.isEmpty(item.getText())) {
                TextView text = new TextView(getContext());
                view = text;
                text.setText("" + item.getText());
                text.setGravity(Gravity.CENTER);
                // getDimension already returns pixels, so the size is set in pixel units to avoid
                // scaling it twice.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.easy_text_size_medium));
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.titlebar_item_text));
            } else if (item.getIconRes() > 0) {
                ImageView image = new ImageView(getContext());
                view = image;
                image.setImageResource(item.getIconRes());
                image.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                view = new TextView(getContext());
            }
            int padding = DimenUtils.dpToPx(getContext(), 9.0F);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundResource(R.drawable.titlebar_item_background);
            // The tag carries the item to onClick, which is how a click finds its action.
            view.setTag(item);
            view.setOnClickListener(this);
        }

        return view;
    }

    /**
     * ClickGuard filters fast repeated taps before any action runs; views whose tag is not a
     * TitleItem are ignored.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof TitleItem) {
            ((TitleItem) tag).onAction(v);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The bar is shown on every call; an empty title keeps the previous text.
        setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            if (titleView != null) titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int resId) {
        // Zero and negative ids are ignored instead of being looked up.
        if (resId > 0)
            setTitle(getResources().getString(resId));
    }

    public void setTitleColor(int color) {
        // A color value of zero is ignored.
        if (color != 0 && titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setTitleGravity(int gravity) {
        if (titleView != null) {
            titleView.setGravity(gravity);
        }
    }

    /**
     * mode is compared as text: empty or null restores the normal bar, "1" shows only the search
     * input, and "2" shows the input with the left and right slots but hides the second right
     * slot. Any other value leaves visibility as it was. The input is set up in every case and
     * returned.
     */
    public EditText setSearchMode(String mode, final EmptyTitleItem input) {
        if (TextUtils.isEmpty(mode)) {//origin titlebar
            titleView.setVisibility(VISIBLE);
            searchLayout.setVisibility(GONE);

            leftLayout.setVisibility(VISIBLE);
            rightLayout.setVisibility(VISIBLE);
            rightSecondLayout.setVisibility(VISIBLE);
        } else if (TextUtils.equals(mode, "1")) {//only input
            titleView.setVisibility(GONE);
            searchLayout.setVisibility(VISIBLE);

            leftLayout.setVisibility(GONE);
            rightLayout.setVisibility(GONE);
            rightSecondLayout.setVisibility(GONE);
        } else if (TextUtils.equals(mode, "2")) {//input and back
            titleView.setVisibility(GONE);
            searchLayout.setVisibility(VISIBLE);

            leftLayout.setVisibility(VISIBLE);
            rightLayout.setVisibility(VISIBLE);
            rightSecondLayout.setVisibility(GONE);
        }

        final EditText editText = (EditText) ViewUtils.getChildView(searchLayout, R.id.titlebar_search_input);
        // With an item the input acts as a button: without a key listener nothing can be typed, it
        // cannot take focus, and its clicks reach input.onAction through the tag and onClick.
        if (input != null) {
            editText.setTag(input);
            editText.setOnClickListener(this);
            editText.setKeyListener(null);
            editText.setGravity(Gravity.CENTER);
            editText.setFocusable(false);
        } else {
            // Without an item the input becomes an editable, left-aligned field.
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            editText.setFocusable(true);

            final ImageView deleteView = (ImageView) ViewUtils.getChildView(searchLayout, R.id.titlebar_search_delete);
            deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.setText(searchLayout, R.id.titlebar_search_input, "");
                }
            });
            // Shows the clear icon only while the field holds text; the icon's visibility changes
            // only when the text changes.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() <= 0) {
                        deleteView.setVisibility(GONE);
                    } else {
                        deleteView.setVisibility(VISIBLE);
                    }
                }
            });
        }

        return editText;
    }

    /**
     * An implementation with non-empty text is shown as text; otherwise an icon id above zero is
     * shown.
     */
    public interface TitleItem {
        /**
         * @return icon drawable
         */
        int getIconRes();

        /**
         * @return display text
         */
        String getText();

        /**
         * process action
         *
         * @param v
         */
        void onAction(View v);
    }

    /**
     * Holds either text or an icon; the unused one is null or -1, which createItemView treats as
     * absent.
     */
    public static abstract class BaseTitleItem implements TitleItem {
        protected String text;
        protected int iconRes;

        public BaseTitleItem(String text) {
            this.text = text;
            this.iconRes = -1;
        }

        public BaseTitleItem(int iconRes) {
            this.iconRes = iconRes;
            this.text = null;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /**
     * Has neither text nor icon, so it renders as an empty view; setSearchMode uses one as the
     * click action of a button-style search input.
     */
    public abstract static class EmptyTitleItem extends BaseTitleItem {

        public EmptyTitleItem() {
            super(-1);
        }
    }

    /**
     * Back action that uses the default back icon unless another is given; with a null activity a
     * click does nothing.
     */
    public static class BackTitleItem extends BaseTitleItem {

        protected Activity activity;

        public BackTitleItem(Activity activity) {
            super(R.drawable.ic_action_back);
            this.activity = activity;
        }

        public BackTitleItem(Activity activity, int iconRes) {
            super(iconRes);
            this.activity = activity;
        }

        @Override
        public void onAction(View v) {
            if (activity != null)
                activity.onBackPressed();
        }
    }

    public static class IntentTitleItem extends BaseTitleItem {

        protected Context context;
        protected Intent intent;

        public IntentTitleItem(Context context, Intent intent, String text) {
            super(text);
            this.context = context;
            this.intent = intent;
        }

        public IntentTitleItem(Context context, Intent intent, int iconRes) {
            super(iconRes);
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void onAction(View v) {
            try {
                // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; it is added
                // to the stored intent itself, so it stays set on later clicks.
                if (context instanceof Activity) {
                    context.startActivity(intent);
                } else {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (ActivityNotFoundException e) {
                // A missing target activity is logged instead of crashing the click.
                LogUtils.logError(e, e.getMessage());
            }
        }
    }
}
