/*
 * Shows a partner's earnings summary and links to the partner pages. Each onResume asks
 * DaogouPartnerInfoLoader for fresh partner data and fills the five amount views that
 * onViewCreated looked up. Android calls onViewCreated before onResume, so those fields are set by
 * the time the callback runs on the main thread. A successful result at partner level 20 or above
 * shows the real amounts and may prompt the user about a missing relation id; any other result
 * shows zeros. Clicks on the registered areas open a web page built from a server path, or the
 * invite activity.
 */
package cn.drabevex.dailycoupon.partner;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.http.EasyHttp;

import io.reactivex.functions.Consumer;

/**
 * 我的-成为导购分销商之后的信息布局
 */
public class DaogouPartnerInfoFragment extends EasyFragment implements View.OnClickListener {
    /**
     * The five amount views are assigned in onViewCreated and written only by the loader callback
     * in onResume.
     */
    private TextView todayPreCommissionView, curMonthPreCommission, lastMonthPreCommission, lastMonthPreSettlement, redMoneyView;

    @Override
    public void onClick(View v) {
        // Drops a click that comes too soon after the previous one, so a double tap opens only one
        // page.
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        // requireLoginUser returns null when nobody is logged in, and the click stops here, so a
        // guest can open none of the pages below.
        if (UserManager.requireLoginUser(activity) == null) {
            return;
        }
        // Each branch compares the clicked id with one registered in onViewCreated, so at most one
        // branch runs for a given view. The withdraw, order and fans pages use their own titles
        // and paths, while the five amount areas all open the same partner page.
        if (v.getId() == R.id.daogou_partner_info_withdraw) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_withdraw), "url", EasyHttp.getUrl(activity, "/daogou/partnerWithdraw")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_today_pre_commission_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_title), "url", EasyHttp.getUrl(activity, "/daogou/partner")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_cur_month_pre_commission_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_title), "url", EasyHttp.getUrl(activity, "/daogou/partner")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_last_month_pre_commission_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_title), "url", EasyHttp.getUrl(activity, "/daogou/partner")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_last_month_pre_settlement_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_title), "url", EasyHttp.getUrl(activity, "/daogou/partner")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_money_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_title), "url", EasyHttp.getUrl(activity, "/daogou/partner")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_order_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_order), "url", EasyHttp.getUrl(activity, "/daogou/partnerOrderList")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_fans_layout) {
            EasyTypeAction.performAction(activity, getString(R.string.daogou_partner_info_fans), "url", EasyHttp.getUrl(activity, "/daogou/partnerFansList")
                    .toString());
        }
        if (v.getId() == R.id.daogou_partner_info_invite_layout) {
            // Opens the invite screen by class name rather than by url, with an empty title.
            EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.partner.DaogouPartnerInviteActivity", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.daogou_partner_info_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the request when the fragment is not attached, because the callback uses activity
        // and the views.
        if (isAdded()) {
            DaogouPartnerInfoLoader.loadPartnerInfo(activity, new Consumer<ApiObjectResult<DaogouPartner>>() {
                @Override
                public void accept(ApiObjectResult<DaogouPartner> result) throws Exception {
                    // Real amounts appear only when the request returned code 0 with data and the
                    // stored partner level is at least 20. A level of 19, or the -1 result the
                    // loader builds on failure, falls through to the zero branch.
                    if (result.code == 0 && result.data != null && DaogouPartnerHelper.getPartnerLevel(activity) >= 20) {
                        todayPreCommissionView.setText("￥" + result.data.getTodayPreCommission());
                        curMonthPreCommission.setText("￥" + result.data.getCurMonthPreCommission());
                        lastMonthPreCommission.setText("￥" + result.data.getLastMonthPreCommission());
                        lastMonthPreSettlement.setText("￥" + result.data.getLastMonthPreSettlement());
                        // The balance comes from the locally stored login user, not from the
                        // partner response; with no logged-in user it shows 0.0.
                        redMoneyView.setText("￥" + (UserManager.getLoginUser(activity, false) != null ? UserManager.getLoginUser(activity, false).getRedMoney() : 0.0));
                        // The prompt appears only when the server has no relation id for this
                        // partner and the preference flag is 1, which is also its value when the
                        // flag was never written.
                        if (TextUtils.isEmpty(result.data.getRelation_id()) && PreferenceUtils.getInt(activity, "show_daogou_partner_relation_apply_dialog", 1) == 1) {
                            // Dismisses the alert the library tracks as current before showing
                            // this one, so resuming again while the prompt is open does not stack
                            // a second copy.
                            EasyAlertDialogFragment.dismissCurrent(activity);
                            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).message(R.string.daogou_partner_relation_dialog_message).positiveButton(R.string.daogou_partner_relation_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                    // The positive button opens the login activity named by this
                                    // class string; the negative button only closes the dialog.
                                    EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.alimama.AliMamaLoginActivity", "");
                                }
                            }).negativeButton(R.string.daogou_partner_relation_dialog_cancel, null).show(activity);
                        }
                    } else {
                        // Failure, missing data or a level below 20 all reset the views, so
                        // amounts from an earlier resume do not linger.
                        todayPreCommissionView.setText("￥0");
                        curMonthPreCommission.setText("￥0");
                        lastMonthPreCommission.setText("0");
                        lastMonthPreSettlement.setText("0");
                        redMoneyView.setText("￥0");
                    }
                    // After every load, successful or not, the parent fragment's onResume is
                    // called directly so the parent refreshes along with this panel.
                    if (getParentFragment() != null) {
                        getParentFragment().onResume();
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up once here; the onResume callback relies on these fields being
        // non-null.
        todayPreCommissionView = (TextView) ViewUtils.findChildView(view, R.id.daogou_partner_info_today_pre_commission);
        curMonthPreCommission = (TextView) ViewUtils.findChildView(view, R.id.daogou_partner_info_cur_month_pre_commission);
        lastMonthPreCommission = (TextView) ViewUtils.findChildView(view, R.id.daogou_partner_info_last_month_pre_commission);
        lastMonthPreSettlement = (TextView) ViewUtils.findChildView(view, R.id.daogou_partner_info_last_month_pre_settlement);
        redMoneyView = (TextView) ViewUtils.findChildView(view, R.id.daogou_partner_info_red_money);
        // Every clickable area routes to this fragment's onClick, which tells them apart by id.
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_withdraw, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_today_pre_commission_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_cur_month_pre_commission_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_last_month_pre_commission_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_last_month_pre_settlement_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_money_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_order_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_fans_layout, this);
        ViewUtils.setOnClickListener(view, R.id.daogou_partner_info_invite_layout, this);
    }
}
