/*
 * Builds a WebView with JavaScript on and installs its own WebViewClient, WebChromeClient and
 * DownloadListener once in init; the overridden setters only store the caller's clients in fields
 * those built-in clients read on each event. Page start, finish and error go to the
 * EasyWebListener first and then to the caller's client, while external links and downloads go to
 * the listener. Other events go only to the caller's client or fall back to the default behavior.
 * File inputs open a picker through the weakly held Activity, and the host must pass its result
 * back through onActivityResult.
 */
package com.dalviria.easyandroid.widget.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * WebView that reports page events to an {@link EasyWebListener}. Its own clients stay installed:
 * the clients set through setWebViewClient / setWebChromeClient are called from them, so the
 * listener and the caller's clients both see every event.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EasyWebView extends WebView {
    /**
     * Request code given to startActivityForResult for the picker; onActivityResult ignores
     * results that carry any other code.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Held weakly so the view doesn't keep a finished Activity alive; it is null until setListener
     * runs, and until then onShowFileChooser declines every chooser.
     */
    private WeakReference<Activity> activity;
    private EasyWebListener listener;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;
    /**
     * Callback of the one chooser still waiting for a result; set when a picker starts and cleared
     * once a result is delivered.
     */
    private ValueCallback<Uri[]> fileUploadCallback;

    public EasyWebView(Context context) {
        super(context);
        init();
    }

    public EasyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Can be called at any time, since each event reads the fields when it fires; a null listener
     * just skips the listener calls.
     */
    public void setListener(Activity activity, EasyWebListener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Storing the client instead of calling super keeps the client from init in place; passing
        // null stops the forwarding.
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    /**
     * Below API 21 the call does nothing, as WebSettings has no mixed-content mode there.
     */
    public void setMixedContentAllowed(boolean allowed) {
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is process-wide, so this changes cookie acceptance for every WebView in
        // the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Third-party cookies are set per WebView and only from API 21.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
        }
    }

    /**
     * Hands the file picked for a page's file input back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the picker's request code with a chooser waiting is handled, so results for other
        // requests pass through untouched.
        if (requestCode == REQUEST_CODE_FILE_PICKER && fileUploadCallback != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            fileUploadCallback = null;
        }
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);

        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(url);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The caller's client gets the first say; if it handles the URL, the listener is
                // not told.
                if (customWebViewClient != null && customWebViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                // A link the WebView cannot show itself goes to the listener instead.
                if (!URLUtil.isNetworkUrl(url) && !url.startsWith("about:")) {
                    // For example a tel: or mailto: link goes to onExternalPageRequest and the
                    // WebView doesn't load it, even with no listener set; http, https and about:
                    // URLs reach the return false below and load in place.
                    if (listener != null) {
                        listener.onExternalPageRequest(url);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // When a caller's client is set, its answer is used as is, and a null answer means
                // the WebView loads the resource normally.
                return customWebViewClient != null ? customWebViewClient.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return customWebViewClient != null ? customWebViewClient.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // When a caller's client is set, it alone decides SSL errors; otherwise the
                // default handling applies.
                if (customWebViewClient != null) {
                    customWebViewClient.onReceivedSslError(view, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });

        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (customWebChromeClient != null) {
                    customWebChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (customWebChromeClient != null) {
                    customWebChromeClient.onReceivedTitle(view, title);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Each JS dialog hook returns the caller's answer when a client is set, otherwise
                // the default, which leaves the WebView to show its own dialog.
                return customWebChromeClient != null ? customWebChromeClient.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return customWebChromeClient != null ? customWebChromeClient.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return customWebChromeClient != null ? customWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg) : super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false without touching filePathCallback tells the WebView no chooser
                // was shown.
                Activity host = activity != null ? activity.get() : null;
                if (host == null) {
                    return false;
                }
                // A chooser still waiting is answered with null first, so that earlier request is
                // closed before its callback is replaced.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;
                try {
                    host.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER);
                } catch (ActivityNotFoundException e) {
                    // No app could take the intent, so the callback is dropped and false reports
                    // that no chooser was shown.
                    fileUploadCallback = null;
                    return false;
                }
                return true;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (listener != null) {
                    // getUrl, the page showing when the download starts, is passed as the referer;
                    // contentLength comes before mimetype here, unlike the DownloadListener order.
                    listener.onDownloadRequested(url, userAgent, contentDisposition, contentLength, mimetype, getUrl());
                }
            }
        });
    }

    public interface EasyWebListener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer);

        void onExternalPageRequest(String url);
    }
}
