/*
 * Shows the user's own page: avatar, nickname, invite code, partner-level status and a list of
 * entries that open other screens or actions. Two argument flags, both defaulting to "1", decide
 * whether partner views and browsing history appear. updateUserInfo draws everything from
 * UserManager.getLoginUser and DaogouPartnerHelper.getPartnerLevel, and runs on resume and after
 * each refresh. A pull-to-refresh or any activity result triggers a token login; its JSON goes
 * through UserManager.handleUserResult into onEventMainThread, which stops the spinner and
 * redraws. Every clickable row routes through onClick, which holds one shared double-click guard.
 */
package cn.drabevex.android.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.partner.DaogouPartnerHelper;
import cn.drabevex.dailycoupon.partner.DaogouPartnerInfoFragment;
import cn.drabevex.dailycoupon.ui.goods.GoodsBrowsingHistoryActivity;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.encode.InviteCodeUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.util.app.AppRateHelper;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.ui.EasySettingActivity;
import com.dalviria.easyandroid.util.res.ResIdUtils;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;

import io.reactivex.functions.Consumer;

public class UserMineFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private RefreshLayout mRefreshLayout;


    private ImageView userMineAvatarImageView;
    private TextView userMineUserTypeTextView;
    private TextView userMineCodeTextView;

    private TextView userMineNickNameTextView;
    private View userMineCodeLayout;
    private LinearLayout userMineDaogouPartnerInfoLayout;
    private TextView userMineJoinPartner;

    //getArguments()
    private String showDaogouPartner;
    private String showDaogouHistory;

    /**
     * Sets both flags to "1" by default; onViewCreated reads the same keys back from
     * getArguments().
     */
    public UserMineFragment() {
        put("showDaogouPartner", "1");
        put("showDaogouHistory", "1");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_mine_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showDaogouPartner = getArguments().getString("showDaogouPartner");
        showDaogouHistory = getArguments().getString("showDaogouHistory");

        userMineAvatarImageView = (ImageView) ViewUtils.findChildView(view, R.id.user_mine_avatar);
        userMineNickNameTextView = (TextView) ViewUtils.findChildView(view, R.id.user_mine_nick_name);
        userMineUserTypeTextView = (TextView) ViewUtils.findChildView(view, R.id.user_mine_user_type);
        userMineCodeLayout = ViewUtils.findChildView(view, R.id.user_mine_code_layout);
        userMineCodeTextView = (TextView) ViewUtils.findChildView(view, R.id.user_mine_code_content);

        userMineJoinPartner = (TextView) ViewUtils.findChildView(view, R.id.user_mine_join_partner);
        userMineDaogouPartnerInfoLayout = (LinearLayout) ViewUtils.findChildView(view, R.id.user_mine_daogou_partner_info_layout);

        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);

        ViewUtils.setOnClickListener(view, R.id.user_mine_user_info, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_code_copy, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_join_partner, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_browsing_history, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_feedback, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_contact, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_haoping, this);
        ViewUtils.setOnClickListener(view, R.id.user_mine_setting, this);


        // The history row needs the flag set to "1", feedback needs a non-empty push device token,
        // contact needs a non-empty qq_group_number config value, and the rating row shows only
        // when isStoreChannelValid returns false.
        ViewUtils.setVisible(view, R.id.user_mine_browsing_history, TextUtils.equals(showDaogouHistory, "1"));
        ViewUtils.setVisible(view, R.id.user_mine_feedback, !TextUtils.isEmpty(PushHelper.getDeviceToken(activity)));
        ViewUtils.setVisible(view, R.id.user_mine_contact, !TextUtils.isEmpty(ConfigReader.readConfigValue(activity, "qq_group_number")));
        ViewUtils.setVisible(view, R.id.user_mine_haoping, !ServerUrls.isStoreChannelValid(activity));

        SmallBannerHelper.showSmallBanner(activity, R.id.user_mine_banner_layout);

        // The partner fragment is attached only when the flag is "1"; commitNowAllowingStateLoss
        // runs the transaction synchronously, so the container is already filled when
        // onViewCreated returns.
        if (TextUtils.equals(showDaogouPartner, "1")) {
            getChildFragmentManager().beginTransaction().replace(R.id.user_mine_daogou_partner_info_layout, new DaogouPartnerInfoFragment()).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result triggers a refresh, whatever its request or result code; the null
        // check skips the case where the view has not been created yet.
        super.onActivityResult(requestCode, resultCode, data);
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUserVisibleHint keeps a page that is resumed but not shown to the user, such as one
        // in a pager, from redrawing.
        if (getUserVisibleHint()) {
            updateUserInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so it is not still showing when the user comes back to the page.
        mRefreshLayout.setRefreshing(false);
    }

    @SuppressLint("SetTextI18n")
    public void updateUserInfo() {
        final UserBase user = UserManager.getLoginUser(activity, false);
        if (user != null) {
            ImageLoader.with(activity).load(user.getAvatar()).placeholder(R.drawable.avatar_default).circleCrop().into(userMineAvatarImageView);
            userMineNickNameTextView.setText(user.getNickName());
            // The invite code is the numeric user id encoded by InviteCodeUtils and upper-cased;
            // Integer.parseInt throws if the id is not a plain integer.
            userMineCodeTextView.setText(getString(R.string.daogou_partner_info_code_content) + ":" + InviteCodeUtils.encode(Integer.parseInt(user.getUserId())).toUpperCase());
        } else {
            ImageLoader.with(activity).load("").placeholder(R.drawable.avatar_default).circleCrop().into(userMineAvatarImageView);
            userMineNickNameTextView.setText(R.string.daogou_partner_info_user_type_0);
            userMineCodeTextView.setText("");
        }

        // Worked levels with the flag set to "1": at 25 the info layout, code and label show, the
        // label is selected and the join button is hidden. At 20 the same views show, and the join
        // button is visible with the auth text. At 11 the info layout is gone, the code is
        // invisible, the label shows unselected and the join button offers apply. At 10 the label
        // is hidden too. With the flag not "1", all four views are hidden.
        int level = DaogouPartnerHelper.getPartnerLevel(activity);

        userMineDaogouPartnerInfoLayout.setVisibility(TextUtils.equals(showDaogouPartner, "1") && level >= 20 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the code row's space in the layout, while GONE on the info layout
        // removes it entirely.
        userMineCodeLayout.setVisibility(TextUtils.equals(showDaogouPartner, "1") && level >= 20 ? View.VISIBLE : View.INVISIBLE);
        userMineJoinPartner.setText(level == 20 ? R.string.daogou_partner_info_auth : R.string.daogou_partner_info_apply);
        userMineJoinPartner.setVisibility(TextUtils.equals(showDaogouPartner, "1") && level <= 20 ? View.VISIBLE : View.GONE);

        userMineUserTypeTextView.setVisibility(TextUtils.equals(showDaogouPartner, "1") && level >= 11 ? View.VISIBLE : View.INVISIBLE);
        // The label string is looked up by a name built from the level, so level 11 reads
        // daogou_partner_info_user_type_11.
        userMineUserTypeTextView.setText(ResIdUtils.getStringId(activity, "daogou_partner_info_user_type_" + level));
        userMineUserTypeTextView.setSelected(level >= 20);
    }

    public void onEventMainThread(UserApi.UserResult result) {
        // The login callback can arrive after the fragment has been detached, so nothing is
        // touched then; the result argument itself is not read.
        if (!isAdded()) return;

        mRefreshLayout.setRefreshing(false);
        updateUserInfo();
    }

    public void onMineUserInfoClick(View v) {
        if (ClickGuard.isFastDoubleClick()) return;

        // requireLoginUser returns null when no user is available, and then nothing else happens.
        final UserBase user = UserManager.requireLoginUser(activity);
        if (user != null) {
            Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_USER_INFO");
            activity.startActivityForResult(new Intent(activity, UserBaseInfoActivity.class), 0);
        }
    }

    public void onMineCodeCopyClick(View v) {
        final UserBase user = UserManager.requireLoginUser(activity);
        if (user != null) {
            Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_CODE_COPY");
            // Copies the same encoded invite code that updateUserInfo displays.
            ClipboardUtils.copyToClipboard(activity, "" + InviteCodeUtils.encode(Integer.parseInt(user.getUserId())).toUpperCase());
            ToastUtils.showToast(activity, getString(R.string.social_copy_text_success));
        }
    }

    public void onJoinPartnerClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_JOIN_PARTNER");
        EasyTypeAction.performAction(activity, activity.getString(R.string.daogou_partner_info_apply), "url", "https://coupon-portal.example/daogou/partnerApply");
    }

    public void onBrowsingHistoryClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_BROWSING_HISTORY");
        startActivity(new Intent(activity, GoodsBrowsingHistoryActivity.class));
    }

    public void onFeedbackClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_FEEDBACK");
        EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.feedback.FeedbackActivity");
    }

    public void onContactClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_CONTACT");
        // A false return from openQqGroup is reported with the not-installed toast.
        if (!SocialShare.openQqGroup(activity, null)) {
            ToastUtils.showToast(activity, R.string.social_qq_not_install);
        }
    }

    public void onHaopingClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_HAOPING");
        AppRateHelper.openAppMarket(activity);
    }

    public void onSettingClick(View v) {
        Analytics.onEvent(activity, "USER_CENTER_ITEM", "USER_MINE_SETTING");
        activity.startActivity(new Intent(activity, EasySettingActivity.class));
    }

    @Override
    public void onRefresh() {
        // With no network, no request is made and the spinner stops.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // The token login re-reads the user; handleUserResult turns the JSON into a UserResult,
        // and onEventMainThread then stops the spinner and redraws.
        UserApi.tokenLogin(activity, new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                onEventMainThread(UserManager.handleUserResult(activity, jsonObject, UserApi.UserResult.TYPE_TOKEN, false));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One guard covers every row; the ids are compared in turn and at most one handler
        // matches.
        if (ClickGuard.isFastDoubleClick()) return;
        if (v.getId() == R.id.user_mine_user_info) onMineUserInfoClick(v);
        if (v.getId() == R.id.user_mine_code_copy) onMineCodeCopyClick(v);
        if (v.getId() == R.id.user_mine_join_partner) onJoinPartnerClick(v);
        if (v.getId() == R.id.user_mine_browsing_history) onBrowsingHistoryClick(v);
        if (v.getId() == R.id.user_mine_feedback) onFeedbackClick(v);
        if (v.getId() == R.id.user_mine_contact) onContactClick(v);
        if (v.getId() == R.id.user_mine_haoping) onHaopingClick(v);
        if (v.getId() == R.id.user_mine_setting) onSettingClick(v);
    }

}
