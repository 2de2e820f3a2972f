/*
 * Shows a web page in a fragment and decides, link by link, whether the page loads in the web view
 * or is handled natively by starting another screen, an app or a download, or by closing this
 * screen with a result. Fragment arguments and URL query parameters go into one string map keyed
 * by URL plus name, which the title bar, bottom bar, back handling and link routing all read. The
 * starting URL is read in onCreate, the views are built in onViewCreated, and onInitData either
 * routes the starting URL away or loads it through onRefresh. Every navigated link passes through
 * onEasyWebCalled, and some static files may be served from a local cache when the page requests
 * them.
 */
package com.dalviria.easyandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.app.ActivityScreenshot;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.open.ExternalUrlHandler;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.http.download.DownloadService;
import com.dalviria.easyandroid.http.utils.FileDownloadUtils;
import com.dalviria.easyandroid.widget.web.EasyWebView;
import com.dalviria.easyandroid.util.encryption.HashUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class EasyWebFragment extends EasyFragment implements View.OnKeyListener, EasyWebView.EasyWebListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Starting URL from the "url" argument. onRefresh loads it, and getUrlArgs falls back to
     * values stored under it.
     */
    protected String mUrl = "";
    /**
     * URL of the latest link passed to shouldOverrideUrlLoading. The one-argument getUrlArgs and
     * setUrlArgs use it as their key prefix.
     */
    protected String curUrl = "";
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    protected EasyWebView mWebView;
    protected LinearLayout mBottomLayout;
    /**
     * Becomes true on the first onPageFinished and is never reset here. Until then, several
     * routing branches close the whole screen, because no page has been shown yet.
     */
    protected boolean firstFinish;
    /**
     * Set to true in onInitData just before the first load. On the routing call from the first
     * onInitData it is still false, so a class action takes the six-argument call.
     */
    protected boolean firstCheck;
    /**
     * Keys are the URL and the name joined with no separator. Values are strings, and the map is
     * created on the first write.
     */
    protected ArrayMap<String, String> urlArgsMap;

    /**
     * Reads a value for the current link, falling back to the starting URL's value and then to an
     * empty string.
     */
    public String getUrlArgs(String key) {
        return getUrlArgs(curUrl, key);
    }

    public void setUrlArgs(String key, String value) {
        setUrlArgs(curUrl, key, value);
    }

    public String getUrlArgs(String url, String key) {
        return getUrlArgs(url, key, "");
    }

    /**
     * Creates the map on first use; a later write for the same URL and key replaces the value.
     */
    public void setUrlArgs(String url, String key, String value) {
        if (urlArgsMap == null) {
            urlArgsMap = new ArrayMap<>();
        }
        urlArgsMap.put(url + key, value);
    }

    public String getUrlArgs(String url, String key, String def) {
        if (urlArgsMap != null && urlArgsMap.containsKey(url + key)) {
            return urlArgsMap.get(url + key);
        } else if (urlArgsMap != null && urlArgsMap.containsKey(mUrl + key)) {
            return urlArgsMap.get(mUrl + key);
        }
        return def;
    }

    /**
     * Flags are the strings "1" and "0", which is the form every TextUtils.equals check in this
     * class compares against.
     */
    public EasyWebFragment() {
        put("title", "");
        put("url", "");
        put("showTitleBar", "1");
        put("showBackAction", "1");
        put("showBottomBar", "0");
        put("rightAction", "");// close、share、refresh
        put("canChangeTitle", "1");
        put("canGoBack", "1");
        put("openClient", "1");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the layout is inflated here; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.easyweb_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout) ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findChildView(view, R.id.titlebar);
        // The web view is created in code with the activity as context and placed into the
        // layout's frame.
        mWebView = new EasyWebView(activity);
        FrameLayout mWebViewLayout = (FrameLayout) ViewUtils.findChildView(view, R.id.easyweb_webview_layout);
        mWebViewLayout.addView(mWebView);
        mRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is turned off. The refresh layout's spinner is still started in
        // onActivityResult and stopped when loading ends.
        mRefreshLayout.setRefreshEnabled(false);
        mBottomLayout = (LinearLayout) ViewUtils.findChildView(view, R.id.easyweb_bottom_layout);
        // The bar is shown only when showBottomBar is exactly "1". onCreate has already stored the
        // arguments, so the value is available here.
        mBottomLayout.setVisibility(!TextUtils.equals(getUrlArgs("showBottomBar"), "1") ? View.GONE : View.VISIBLE);
        ViewUtils.setOnClickListener(view, R.id.easyweb_bottom_back, this);
        ViewUtils.setOnClickListener(view, R.id.easyweb_bottom_forward, this);
        ViewUtils.setOnClickListener(view, R.id.easyweb_bottom_delete, this);
        ViewUtils.setOnClickListener(view, R.id.easyweb_bottom_share, this);
        ViewUtils.setOnClickListener(view, R.id.easyweb_bottom_refresh, this);
        // initTitleBar must run after mTitleBar is found, because its setTitle call writes to the
        // bar. initWebView needs mWebView already created.
        initTitleBar();
        initWebView();
    }

    protected void initTitleBar() {
        String showTitleBarArg = getUrlArgs("showTitleBar");
        String showBackActionArg = getUrlArgs("showBackAction");
        String rightActionArg = getUrlArgs("rightAction");
        setTitle("" + (getArguments() != null ? getArguments().getString("title") : ""));
        if (TextUtils.equals(showTitleBarArg, "1")) {
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
        }
        if (TextUtils.equals(showBackActionArg, "1")) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        }
        // Each right-side item calls onClick with the matching bottom-bar button, so it acts
        // exactly like that button, click guard included, even when the bar itself is GONE.
        if (TextUtils.equals(rightActionArg, "close")) {
            mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_delete) {
                @Override
                public void onAction(View v) {
                    EasyWebFragment.this.onClick(ViewUtils.findChildView(mBottomLayout, R.id.easyweb_bottom_delete));
                }
            });
        } else if (TextUtils.equals(rightActionArg, "share")) {
            mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_share) {
                @Override
                public void onAction(View v) {
                    EasyWebFragment.this.onClick(ViewUtils.findChildView(mBottomLayout, R.id.easyweb_bottom_share));
                }
            });
        } else if (TextUtils.equals(rightActionArg, "refresh")) {
            mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_refresh) {
                @Override
                public void onAction(View v) {
                    EasyWebFragment.this.onClick(ViewUtils.findChildView(mBottomLayout, R.id.easyweb_bottom_refresh));
                }
            });
        }
    }

    protected void initWebView() {
        // Registers this fragment for EasyWebView's callbacks (page start, finish, error,
        // downloads, external pages). The two clients below handle routing, caching, titles and
        // dialogs.
        mWebView.setListener(activity, this);
        mWebView.setOnKeyListener(this);
        mWebView.setWebViewClient(new EasyWebViewClient());
        mWebView.setWebChromeClient(new EasyWebChromeClient());
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        // Only a value starting with "#" is passed on, since Color.parseColor throws
        // IllegalArgumentException for a name it does not know.
        if (mBottomLayout != null && mBottomLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(themeColor) && themeColor.startsWith("#")) {
            mBottomLayout.setBackgroundColor(Color.parseColor(themeColor));
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            // The web view is paused before the fragment's own pause.
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // Destroying the web view before super releases it while the fragment's views are
            // still in place.
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the web view before any checks.
        mWebView.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from any request reloads the starting URL with the spinner shown.
        // RESULT_CANCELED closes this screen only for a class action and only when backOnCancel is
        // "1".
        if (resultCode == Activity.RESULT_OK) {
            if (mWebView != null) {
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == EasyTypeAction.REQUEST_CODE_CLASS && TextUtils.equals(getUrlArgs("backOnCancel"), "1")) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before any id is checked.
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        // These are separate if statements rather than else-if, but each tests a different id, so
        // at most one runs per click.
        if (v.getId() == R.id.easyweb_bottom_back) {
            // Goes back in the page history only when canGoBack is "1" and history exists;
            // otherwise the activity handles back.
            if (TextUtils.equals(getUrlArgs("canGoBack"), "1") && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                activity.onBackPressed();
            }
        }
        if (v.getId() == R.id.easyweb_bottom_forward && mWebView.canGoForward()) {
            mWebView.goForward();
        }
        if (v.getId() == R.id.easyweb_bottom_delete) {
            activity.onBackPressed();
        }
        if (v.getId() == R.id.easyweb_bottom_share) {
            String url = mWebView.getUrl();
            String title = mWebView.getTitle();
            // Uses the web view's content description when set, otherwise the shared default
            // description.
            String description = TextUtils.isEmpty(mWebView.getContentDescription()) ? ShareHelper.getShareDescription(activity) : mWebView.getContentDescription().toString();
            // A screenshot of the activity becomes the thumbnail; if capture gives null, the share
            // has no thumbnail.
            Bitmap screenshotBitmap = ActivityScreenshot.capture(activity);
            UMImage thumb = screenshotBitmap != null ? new UMImage(activity, screenshotBitmap) : null;
            UMWeb umWeb = new UMWeb(url, title, description, thumb);
            ShareHelper.shareWithStoragePermission(activity, umWeb, null);
        }
        if (v.getId() == R.id.easyweb_bottom_refresh) {
            mWebView.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a non-empty "url" argument, nothing is stored and the activity is finished.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("url"))) {
            mUrl = getArguments().getString("url");
            this.curUrl = mUrl;
            Bundle bundle = getArguments();
            // Every argument is stored as text under the starting URL; "" + value turns numbers
            // and booleans into strings.
            for (String key : bundle.keySet()) {
                setUrlArgs(key, "" + bundle.get(key));
            }
            ArrayMap<String, String> extras = null;
            if (mUrl != null && mUrl.contains("?")) {
                extras = ExtrasUtils.parseArgs(mUrl.substring(mUrl.indexOf("?") + 1));
            } else {
                extras = new ArrayMap<>();
            }
            if (extras != null && extras.size() > 0) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    setUrlArgs(entry.getKey(), entry.getValue());
                }
            }
        } else if (!IntentUtils.isActivityFinished(activity)) {
            activity.finish();
        }
    }

    @Override
    public void onInitData() {
        // If routing handles the starting URL natively, this screen closes with a slide animation.
        // Otherwise it shows the loading view and loads the page. Both error views retry by
        // calling this method again.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (onEasyWebCalled(mWebView, mUrl)) {
                if (!IntentUtils.isActivityFinished(activity)) {
                    activity.finish(R.anim.easy_push_right_in, R.anim.easy_push_left_out);
                }
            } else {
                firstCheck = true;
                mLoadingLayout.showLoading("");
                onRefresh();
            }
        } else {
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled. The back key is consumed either way: it goes back in the
        // history when allowed, otherwise it passes back to the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (TextUtils.equals(getUrlArgs("canGoBack"), "1") && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    activity.onBackPressed();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer) {
        // Any URL containing ".apk" anywhere goes to the download action. Other non-empty URLs go
        // to the download service, and an empty URL is ignored.
        if (!TextUtils.isEmpty(url) && url.contains(".apk")) {
            EasyTypeAction.performAction(activity, "", "download", url);
        } else if (!TextUtils.isEmpty(url)) {
            DownloadService.newDownloadIntent().url(url).start(activity);
        }
    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * 交给本模块处理
     */
    public boolean onEasyWebCalled(WebView webView, String url) {
        // An empty URL counts as handled, so onInitData closes the screen. The tag compared next
        // is set to the finished URL by onPageFinished and cleared by onPageStarted, so that
        // branch matches only between a finish and the next start.
        if (TextUtils.isEmpty(url)) {
            return true;
        } else if (webView.getTag(R.string.app_name) != null && TextUtils.equals(webView.getTag(R.string.app_name).toString(), url)) {
            // 此链接已处理过一次，直接加载
            webView.loadUrl(url);
            return true;
        }
        ArrayMap<String, String> urlExtras;
        // 网址包含外带参数，绑定外带参数
        if (!url.contains("?")) {
            // Without "?", there are no query parameters to parse.
            urlExtras = new ArrayMap<String, String>();
        } else {
            urlExtras = ExtrasUtils.parseArgs(url.substring(url.indexOf("?") + 1));
        }
        if (TextUtils.isEmpty(urlExtras.get("args"))) {
            urlExtras.put("args", url.substring(url.indexOf("?") + 1));
        }
        // Values are stored under this URL, so the reads below see them first and fall back to the
        // starting URL's values.
        if (urlExtras != null && urlExtras.size() > 0) {
            for (Map.Entry<String, String> entry : urlExtras.entrySet()) {
                setUrlArgs(url, entry.getKey(), entry.getValue());
            }
        }
        // openClient defaults to "1" through the constructor's value stored under the starting
        // URL.
        String openClientArg = getUrlArgs(url, "openClient");
        String targetArg = getUrlArgs(url, "target");
        String titleArg = getUrlArgs(url, "title");
        String typeArg = getUrlArgs(url, "type");
        String actionArg = getUrlArgs(url, "action");
        String argsArg = getUrlArgs(url, "args");
        // When openClient is "1", this fires if the external handler accepts the URL. When
        // openClient is "0", it fires for three fixed custom schemes. Either way the page is not
        // loaded.
        if ((TextUtils.equals(openClientArg, "1") && ExternalUrlHandler.handleUrl(activity, url)) || (TextUtils.equals(openClientArg, "0") && (url.startsWith("taobao://") || url.startsWith("tmall://") || url.startsWith("tbopen://")))) {
            if (!firstFinish) {
                // 如果是第一页，未正常加载，则需要关闭此界面
                webView.stopLoading();
                activity.setResult(Activity.RESULT_CANCELED);
                if (!IntentUtils.isActivityFinished(activity)) {
                    activity.finish();
                }
            }
            return true;
        }
        // The action must name a class present in the app's own package. After the first load, one
        // fixed class name is started without closing this screen. Any other class also closes the
        // screen if no page has finished yet.
        if ("class".equalsIgnoreCase(typeArg) && !TextUtils.isEmpty(actionArg) && IntentUtils.isClassAvailable(activity, activity.getPackageName(), actionArg)) {
            webView.stopLoading();
            if (firstCheck) {
                if (TextUtils.equals(actionArg, "cn.drabevex.android.user.UserLoginActivity")) {
                    EasyTypeAction.performAction(activity, "" + titleArg, "class", actionArg, argsArg);
                } else {
                    EasyTypeAction.performAction(activity, "" + titleArg, "class", actionArg, argsArg);
                    if (!firstFinish) {
                        webView.stopLoading();
                        activity.setResult(Activity.RESULT_CANCELED);
                        if (!IntentUtils.isActivityFinished(activity)) {
                            activity.finish();
                        }
                    }
                }
            } else {
                // Reached on the first routing call from onInitData, before firstCheck is set.
                EasyTypeAction.performAction(activity, "" + titleArg, "class", actionArg, argsArg, 0, true);
            }
            return true;
        } else if ("app".equalsIgnoreCase(typeArg) && !TextUtils.isEmpty(actionArg)) {
            if (EasyTypeAction.performAction(activity, "" + titleArg, "app", actionArg, argsArg)) {
                webView.stopLoading();
                if (!firstFinish) {
                    // 如果是第一页，未正常加载，则需要关闭此界面
                    webView.stopLoading();
                    activity.setResult(Activity.RESULT_CANCELED);
                    if (!IntentUtils.isActivityFinished(activity)) {
                        activity.finish();
                    }
                }
            } else {
                ToastUtils.showToast(activity, getString(R.string.tips_no_install) + titleArg);
            }
            return true;
        } else if (TextUtils.equals(targetArg, "pay")) {
            webView.stopLoading();
            if (!firstFinish) {
                // 如果是第一页，未正常加载，则需要关闭此界面
                webView.stopLoading();
                activity.setResult(Activity.RESULT_CANCELED);
                if (!IntentUtils.isActivityFinished(activity)) {
                    activity.finish();
                }
            }
            return true;
        } else if (TextUtils.equals(targetArg, "back")) {
            webView.stopLoading();
            activity.setResult(Activity.RESULT_CANCELED);
            if (!IntentUtils.isActivityFinished(activity)) {
                activity.finish();
            }
            return true;
        } else if (TextUtils.equals(targetArg, "close")) {
            webView.stopLoading();
            Intent backIntent = new Intent();
            for (Map.Entry<String, String> entry : urlExtras.entrySet()) {
                backIntent.putExtra("" + entry.getKey(), "" + entry.getValue());
            }
            activity.setResult(Activity.RESULT_OK, backIntent);
            if (!IntentUtils.isActivityFinished(activity)) {
                activity.finish();
            }
            return true;
        } else if (TextUtils.equals(targetArg, "logout")) {
            webView.stopLoading();
            EasyHttpCookie.setCookie(activity, ServerUrls.getServerUrl(activity), "token", "");
            activity.setResult(Activity.RESULT_OK);
            if (!IntentUtils.isActivityFinished(activity)) {
                activity.finish();
            }
            return true;
        } else if (firstFinish && TextUtils.equals(targetArg, "blank")) {
            // 已经加载过页面，在新界面中打开此链接
            webView.stopLoading();
            EasyTypeAction.performAction(activity, TextUtils.isEmpty(titleArg) ? "" : titleArg, "url", url, argsArg);
            return true;
        } else if ((url.equals("about:blank") || url.trim().startsWith("http:") || url.trim().startsWith("https:"))) {
            return false;
        } else {
            // Any other scheme is offered to apps that can view it. The method returns true even
            // when none can, so such a link is dropped without loading.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (IntentUtils.isIntentAvailable(activity, intent)) {
                EasyTypeAction.performAction(activity, "", "action", url);
                if (!firstFinish) {
                    // 如果是第一页，未正常加载，则需要关闭此界面
                    webView.stopLoading();
                    activity.setResult(Activity.RESULT_CANCELED);
                    if (!IntentUtils.isActivityFinished(activity)) {
                        activity.finish();
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap icon) {
        // When the preference is "1", network images are blocked until onPageFinished lifts the
        // block.
        mWebView.setTag(R.string.app_name, "");// 清空已处理链接的标记
        if (TextUtils.equals(PreferenceUtils.getString(activity, "easy_web_block_network_image", "0"), "1")) {
            mWebView.getSettings().setBlockNetworkImage(true);
        }
    }

    @Override
    public void onPageFinished(String url) {
        // From here on, routed links no longer close the screen.
        firstFinish = true;
        mLoadingLayout.hide();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        // Stores the finished URL so that routing loads this same URL directly if it is requested
        // again.
        mWebView.setTag(R.string.app_name, url);
        // The page title is shown only if setTitle's checks allow it.
        setTitle(mWebView.getTitle());
        // Lifts the image block set in onPageStarted and turns automatic image loading back on.
        if (TextUtils.equals(PreferenceUtils.getString(activity, "easy_web_block_network_image", "0"), "1")) {
            mWebView.getSettings().setBlockNetworkImage(false);
            if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
            }
        }
        String loadPageJsRegex = PreferenceUtils.getString(activity, "webview_load_js_regex", "");
        String loadPageJsContent = PreferenceUtils.getString(activity, "webview_load_js_content", "");
        if (!TextUtils.isEmpty(loadPageJsRegex) && !TextUtils.isEmpty(loadPageJsContent)) {
            if (Pattern.matches(loadPageJsRegex, url)) {
                // The stored script runs in the finished page as a javascript: URL.
                mWebView.loadUrl("javascript:" + loadPageJsContent);
            }
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // The retry runs onInitData again, which repeats the network check and the routing.
        mLoadingLayout.showError(getString(R.string.tips_loading_error), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Does nothing once the activity is finishing or gone.
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            // Always loads the starting URL built by EasyHttp.getUrl, not the current page. The
            // bottom bar's refresh button, by contrast, reloads the current page.
            mWebView.loadUrl(EasyHttp.getUrl(getContext(), mUrl).toString());
        } else {
            // Offline after a page has been shown, the page stays and a toast appears. Before any
            // page has been shown, an error view with a retry is displayed instead.
            if (firstFinish) {
                mLoadingLayout.hide();
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setLoading(false);
                ToastUtils.showToast(activity, R.string.tips_no_network);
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

    /**
     * Serves some http and https responses from packaged assets or a local cache directory. A null
     * result lets the web view fetch the resource normally.
     */
    public class EasyWebViewClient extends WebViewClient {

        public WebResourceResponse loadCachedResponse(Context context, String url) {
            if (!(url.trim().startsWith("http:") || url.trim().startsWith("https:"))) {
                return null;
            }

            String _url = (url.contains("?") ? url.substring(0, url.indexOf("?")) : url);
            // The suffix is the text after the last dot anywhere in the query-less URL. For a path
            // with no extension it may come from the host. Such a URL matches none of the
            // extension checks below, so it is only served if a matching asset exists.
            String fileSuffix = _url.contains(".") ? _url.substring(_url.lastIndexOf(".")) : "";
            String domain = Uri.parse(_url).getHost();
            String path = Uri.parse(_url).getLastPathSegment();
            String fileNameWithSuffix = HashUtils.hashString(url) + fileSuffix;
            // Extra host names come from a ";"-separated preference.
            List<String> otherDomains = Arrays.asList(PreferenceUtils.getString(context, "intercept_cache_web_request_domains", "").split(";"));
            // Caching needs three things: a host found in the server URL text or in the extra
            // list, the enable preference at its default "1", and both storage permissions.
            if ((ServerUrls.getServerUrl(context).contains(domain) || otherDomains.contains(domain)) && TextUtils.equals(PreferenceUtils.getString(context, "intercept_cache_web_request_enable", "1"), "1") && PermissionHelper.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // 优先使用 assets 中打包的资源
                if (FileUriUtils.assetExists(context, path + File.separator + fileNameWithSuffix)) {
                    try {
                        // The MIME type is looked up from the text after the last dot of the file
                        // name. If the asset cannot be opened, the code falls through to the cache
                        // files.
                        return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileNameWithSuffix.substring(fileNameWithSuffix.lastIndexOf(".") + 1)), "utf-8", context.getAssets().open(path + File.separator + fileNameWithSuffix));
                    } catch (IOException e) {
                    }
                }
                File savePathFile = null;
                // Scripts and stylesheets are stored in a folder named after the last path
                // segment. Images are stored flat in the image cache. Other types get no file.
                if (_url.endsWith(".js") || _url.endsWith(".css")) {
                    savePathFile = new File(StorageUtils.getWebCacheDir(context), path + File.separator + fileNameWithSuffix);
                }
                if (_url.endsWith(".jpg") || _url.endsWith(".png") || _url.endsWith(".webp")) {
                    savePathFile = new File(StorageUtils.getImageCacheDir(context), fileNameWithSuffix);
                }
                try {
                    // An existing file is served directly. Otherwise, if online, the resource is
                    // downloaded synchronously, saved and then served. An IOException falls
                    // through to null, so the web view loads the resource itself.
                    if (savePathFile != null && savePathFile.exists()) {
                        return new WebResourceResponse(FileUriUtils.getMimeType(savePathFile), "UTF-8", new FileInputStream(savePathFile));
                    } else if (savePathFile != null && NetworkUtils.isNetworkAvailable(context)) {
                        File _file = FileDownloadUtils.saveFile(context, EasyHttp.get(context).url(url).execute(), savePathFile.getParent(), savePathFile.getName());
                        return new WebResourceResponse(FileUriUtils.getMimeType(_file), "UTF-8", new FileInputStream(_file));
                    }
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Keeps the default handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The two overloads are split by API level, so each request goes through the cache
            // lookup once: this one on Lollipop and later, the string one before.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.getUrl() != null) {
                WebResourceResponse response = loadCachedResponse(view.getContext(), request.getUrl().toString());
                if (response != null) {
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(url)) {
                WebResourceResponse response = loadCachedResponse(view.getContext(), url);
                if (response != null) {
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // curUrl is updated before routing, so the one-argument lookups refer to this link
            // even when it is handled natively.
            EasyWebFragment.this.curUrl = url;
            // A handled link is blocked. Otherwise the base class's answer, false, lets the web
            // view load it.
            return onEasyWebCalled(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

    }

    public class EasyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At 100% progress, the loading view and spinners are hidden if still shown, in
            // addition to onPageFinished.
            if (progress == 100 && mLoadingLayout.getVisibility() != View.GONE) {
                mLoadingLayout.hide();
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setLoading(false);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts appear as toasts and are confirmed at once, so the page's script does not
            // wait.
            ToastUtils.showToast(activity, "" + message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Requests for a new window get a hidden WebView. It stops at its first page start and
            // routes that URL, opening it in a new screen when routing does not handle it.
            WebView wv = new WebView(getActivity());
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    view.stopLoading();
                    if (onEasyWebCalled(view, url)) {
                        return;
                    }
                    EasyTypeAction.performAction(activity, "", "url", url);
                }
            });
            // The new web view is handed back through the message. sendToTarget must come after
            // setWebView, or the page gets no window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(wv);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Page titles go through setTitle's checks.
            setTitle(title);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Only pages of the app's own server pass links through a prompt; other pages get the plain prompt
            Uri origin = Uri.parse("" + url);
            Uri server = Uri.parse(ServerUrls.getServerUrl(activity));
            if (!TextUtils.equals(origin.getScheme(), server.getScheme()) || !TextUtils.equals(origin.getAuthority(), server.getAuthority())) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            // The prompt's message is routed as a URL, its result is ignored, and the prompt is
            // confirmed without text.
            onEasyWebCalled(view, message);
            result.confirm();
            return true;
        }
    }

    public void setTitle(String title) {
        String showTitleBarArg = getUrlArgs("showTitleBar");
        String canChangeTitleArg = getUrlArgs("canChangeTitle");
        if (TextUtils.equals(showTitleBarArg, "1") && TextUtils.equals(canChangeTitleArg, "1") && !URLUtil.isNetworkUrl(title)) {
            mTitleBar.setTitle(TextUtils.isEmpty(title) ? "" : title);
        }
    }
}
