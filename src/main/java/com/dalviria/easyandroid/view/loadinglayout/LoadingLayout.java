package com.dalviria.easyandroid.view.loadinglayout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalviria.easyandroid.R;

/**
 * Overlay over a page's content: a spinner while loading, a message that retries on tap after an
 * error, and GONE otherwise.
 */
public class LoadingLayout extends FrameLayout {
    private ProgressBar progressBar;
    private TextView messageView;

    public LoadingLayout(Context context) {
        super(context);
        initView();
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Hidden until a page asks for it; some pages carry the view but never show it.
        setVisibility(View.GONE);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.easy_activity_background));
        // Taps never reach the content below while the overlay shows.
        setClickable(true);

        LinearLayout centerLayout = new LinearLayout(getContext());
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        centerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        progressBar = new ProgressBar(getContext());
        centerLayout.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.easy_item_second_text));
        centerLayout.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(centerLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showLoading(CharSequence message) {
        setOnClickListener(null);
        progressBar.setVisibility(View.VISIBLE);
        setMessage(message);
        setVisibility(View.VISIBLE);
    }

    /**
     * A tap anywhere on the overlay calls retry.
     */
    public void showError(CharSequence message, View.OnClickListener retry) {
        setOnClickListener(retry);
        progressBar.setVisibility(View.GONE);
        setMessage(message);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
