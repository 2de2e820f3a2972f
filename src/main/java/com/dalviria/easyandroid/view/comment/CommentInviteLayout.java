/*
 * Shows an invite to rate the app or send feedback. It is inflated only when the store channel
 * does not exclude it, the prompt has not been answered for the current version code, and it is
 * not turned off in preferences. Both buttons store the current version code, which suppresses the
 * invite for that version, then open the app market or the feedback screen through the hosting
 * EasyActivity. recordInviteShow counts showings in preferences and decides visibility, and does
 * nothing unless the invite was inflated.
 */
package com.dalviria.easyandroid.view.comment;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.util.app.AppRateHelper;

public class CommentInviteLayout extends FrameLayout {
    protected LayoutInflater inflater;
    protected boolean invitePrompted;

    public CommentInviteLayout(@NonNull Context context) {
        super(context);
        setupInviteView();
    }

    public CommentInviteLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupInviteView();
    }

    public CommentInviteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupInviteView();
    }

    public CommentInviteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupInviteView();
    }

    public void setupInviteView() {
        if (isInEditMode()) {
            return;
        }
        // Any early return leaves inflater null, which recordInviteShow reads as no invite to
        // show.
        if (ServerUrls.isStoreChannelValid(getContext())) {
            return;
        }
        if ("google".equalsIgnoreCase(AppInfoUtils.getMetaData(getContext(), "UMENG_CHANNEL"))) {
            //google商店不显示评论引导
            return;
        }
        if (PreferenceUtils.getInt(getContext(), "comment_invite_show_app_vercode", 0) == AppInfoUtils.getVersionCode(getContext())) {
            //当前版本已点击过好评或反馈，不再显示
            return;
        }
        // The enable flag defaults to 1, so the invite shows unless the preference is explicitly
        // set to 0.
        if (PreferenceUtils.getInt(getContext(), "comment_invite_show_enable", 1) == 0) {
            return;
        }
        inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.comment_invite_layout, this, false);
        ViewUtils.setOnClickListener(view, R.id.comment_invite_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击好评或者反馈后记录当前版本号，本版本不再显示
                PreferenceUtils.putInt(getContext(), "comment_invite_show_app_vercode", AppInfoUtils.getVersionCode(getContext()));
                AppRateHelper.openAppMarket(getActivityFromView());
            }
        });
        ViewUtils.setOnClickListener(view, R.id.comment_invite_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.putInt(getContext(), "comment_invite_show_app_vercode", AppInfoUtils.getVersionCode(getContext()));
                EasyTypeAction.performAction(getActivityFromView(), "", "class", "cn.drabevex.android.feedback.FeedbackActivity", "");
            }
        });

        addView(view);
    }

    /**
     * 记录评论引导显示，间隔为4
     *
     * @return -1表示不变，1表示显示，0表示隐藏
     */
    public int recordInviteShowDefault() {
        return recordInviteShow(4);
    }

    /**
     * 记录评论引导显示次数，次数对间隔取余等于3时显示
     *
     * @param showInterval 默认如果小于4，则按4来算
     * @return -1表示不变，1表示显示，0表示隐藏
     */
    public int recordInviteShow(int showInterval) {
        if (inflater == null || invitePrompted) {
            return -1;
        }
        // Counting happens at most once per view instance; later calls return -1 without touching
        // the counter.
        invitePrompted = true;
        PreferenceUtils.putInt(getContext(), "comment_invite_show_times", PreferenceUtils.getInt(getContext(), "comment_invite_show_times", 0) + 1);
        // Intervals below 4 become 4. With 4, stored counts of 3, 7, 11 and so on leave remainder
        // 3 and show the invite; with 5, counts of 3, 8 and 13 do.
        if (PreferenceUtils.getInt(getContext(), "comment_invite_show_times", 0) % (showInterval < 4 ? 4 : showInterval) == 3) {
            setVisibility(View.VISIBLE);
            return 1;
        } else {
            setVisibility(View.GONE);
        }
        return 0;

    }

    /**
     * Walks the ContextWrapper chain to the first EasyActivity and returns null if none wraps the
     * view's context, such as an application context.
     */
    public EasyActivity getActivityFromView() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof EasyActivity) {
                return (EasyActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
