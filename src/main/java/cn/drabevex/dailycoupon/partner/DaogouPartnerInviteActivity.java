/*
 * Shows invite posters in a pager and lets the user share one. onInitData, on an io thread, builds
 * a share link, swaps in a shortened version when the shortener succeeds, then parses the stored
 * template list and renders one poster file per usable template. The resulting paths reach the
 * pager adapter on the main thread, which loads each one into an image view. The share button
 * copies the title and link and saves the poster currently shown. It depends on shareAppUrl, which
 * only the load sets.
 */
package cn.drabevex.dailycoupon.partner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.android.shorturl.ShortUrl;
import cn.drabevex.android.shorturl.ShortUrlApi;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.view.viewpager.EasyViewPager;
import com.dalviria.easyandroid.view.viewpager.ItemPagerAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 导购分销商邀请页，展示邀请海报并分享
 */
public class DaogouPartnerInviteActivity extends ShareTokenActivity implements View.OnClickListener {
    private LoadingLayout mLoadingLayout;
    private TitleBar mTitleBar;
    /**
     * Tells the user where saved images go; onCreate sets it once from the storage helper.
     */
    private TextView savePathTextView;
    /**
     * Holds the local poster paths produced by onInitData, one page per path.
     */
    private ItemPagerAdapter<String> mPagerAdapter;
    private EasyViewPager mEasyViewPager;
    /**
     * The share link holds the long form first, then the short one when shortening succeeds. It is
     * written on the io thread and read by the share click.
     */
    private String shareAppUrl;

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.daogou_partner_invite_bottom_share) {
            // The share click first copies the title and link to the clipboard, then saves only
            // the poster on the current page, if there is one. Before the load has made the link
            // it does nothing.
            if (TextUtils.isEmpty(shareAppUrl)) {
                return;
            }
            ToastUtils.showToast(this, getString(R.string.social_copy_text_success));
            ClipboardUtils.copyToClipboard(this, ShareHelper.getShareTitle(this) + "\n" + shareAppUrl);
            List<String> list = new ArrayList<>();
            // getCurrentItem indexes into the adapter's list, which this check ensures is
            // non-empty.
            if (mPagerAdapter.getCount() > 0) {
                list.add(mPagerAdapter.getItem(mEasyViewPager.getCurrentItem()));
            }
            SocialShare.saveImagesWithPermission(this, ShareHelper.getShareTitle(this), shareAppUrl, list);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daogou_partner_invite_activity);
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        savePathTextView = (TextView) ViewUtils.findActivityView(this, R.id.daogou_partner_invite_bottom_save_path);
        mEasyViewPager = (EasyViewPager) ViewUtils.findActivityView(this, R.id.daogou_partner_invite_view_pager);
        ViewUtils.setOnClickListener(this, R.id.daogou_partner_invite_bottom_share, this);
        mTitleBar.setTitle(R.string.daogou_partner_info_invite);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        // The label text is followed directly by the image directory path.
        savePathTextView.setText(getString(R.string.daogou_partner_invite_bottom_save_path) + StorageUtils.getImageDir(this));
        mPagerAdapter = new ItemPagerAdapter<String>(this, R.layout.daogou_partner_invite_item_layout) {
            @Override
            public void bindItem(View view, String item, int position) {
                // A null path leaves the page showing only its layout, with no image request.
                if (item != null) {
                    ImageLoader.with(activity).load(item)
                            .placeholder(R.drawable.image_default)
                            .into((ImageView) ViewUtils.findChildView(view, R.id.daogou_partner_invite_item_image));
                }
            }
        };
        mEasyViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onInitData() {
        // Without a network no request is made. The error view's retry button calls onInitData
        // again, as do the retry handlers below.
        if (NetworkUtils.isNetworkAvailable(this)) {
            mLoadingLayout.showLoading("");
            // defer runs the body only at subscribe time, on the io thread chosen by subscribeOn,
            // so the network calls and poster rendering stay off the main thread.
            Observable.defer(new Callable<ObservableSource<ApiListResult<String>>>() {
                @Override
                public ObservableSource<ApiListResult<String>> call() throws Exception {
                    shareAppUrl = ShareHelper.buildShareUrl(DaogouPartnerInviteActivity.this);
                    ApiObjectResult<ShortUrl> result = ShortUrlApi.buildShortenRequest(DaogouPartnerInviteActivity.this, shareAppUrl)
                            .executeToEasyObject(ShortUrl.class);
                    // If shortening fails, the long link built above stays in shareAppUrl and is
                    // still drawn on the posters.
                    if (result.code == 0) {
                        shareAppUrl = result.data.getShortUrl();
                    }
                    List<String> list = new ArrayList<>();
                    // The template list is a string of entries separated by ';'. Each entry is
                    // split by ',' into an image url and two points, each point's numbers joined
                    // by '_'. For example, "u,10_20,30_40" gives image u, start {10,20} and end
                    // {30,40}.
                    String temps = DaogouPartnerHelper.getInviteTemplateList(DaogouPartnerInviteActivity.this);
                    if (!TextUtils.isEmpty(temps)) {
                        String[] tempList = temps.split(";");
                        for (int i = 0; tempList.length > 0 && i < tempList.length; i++) {
                            String tempStr = tempList[i];
                            // Empty entries, as between two adjacent ';', are skipped, and entries
                            // with fewer than three comma parts are ignored.
                            if (!TextUtils.isEmpty(tempStr)) {
                                DaogouPartnerInviteTemplate template = new DaogouPartnerInviteTemplate();
                                String[] temp = tempStr.split(",");
                                if (temp.length >= 3) {
                                    template.setImageUrl(temp[0]);
                                    template.setPointStart(temp[1].split("_"));
                                    template.setPointEnd(temp[2].split("_"));
                                    // Renders a poster file for this template carrying
                                    // shareAppUrl. An empty returned path means no poster was
                                    // made, and this template is dropped.
                                    String posterPath = DaogouPartnerHelper.createInvitePoster(DaogouPartnerInviteActivity.this, template, shareAppUrl, 720);
                                    if (!TextUtils.isEmpty(posterPath)) {
                                        list.add(posterPath);
                                    }
                                }
                            }
                        }
                    }
                    // Always reports code 0 with whatever posters were made, possibly none. An
                    // exception inside this body goes to the error consumer instead.
                    return Observable.just(new ApiListResult<String>(0, "", list, null));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ApiListResult<String>>() {
                        @Override
                        public void accept(ApiListResult<String> result) throws Exception {
                            mLoadingLayout.hide();
                            if (result.code == 0) {
                                // Keeps every poster page alive offscreen so the pager does not
                                // rebuild pages while swiping; with a null list the limit is 1.
                                mEasyViewPager.setOffscreenPageLimit(result.data != null ? result.data.size() : 1);
                            }
                            // setData receives the loading layout, the pager, the result code,
                            // message and list, and a retry listener that reruns the whole load.
                            mPagerAdapter.setData(DaogouPartnerInviteActivity.this, mLoadingLayout, mEasyViewPager, result.code, result.message, result.data, 1, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onInitData();
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // An exception anywhere in the deferred body, including the shortener
                            // or poster rendering, lands here and shows its message with a retry.
                            mLoadingLayout.showError(throwable.getMessage(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onInitData();
                                }
                            });
                        }
                    });
        } else {
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }
}
