/*
 * Hosts a web page fragment. onCreate copies display options from string extras into fields, and
 * onInitData passes them, with the theme color, into an EasyWebFragment that replaces the blank
 * layout container. Activity results go to ShareHelper, and share resources are released on
 * destroy.
 */
package com.dalviria.easyandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalviria.easyandroid.share2.ShareHelper;

@SuppressLint("SetJavaScriptEnabled")
public class EasyWebActivity extends EasyActivity {
    /**
     * Each option stays a raw string, null when its extra is absent; interpreting it is left to
     * the fragment.
     */
    protected String title;
    protected String url;
    protected String showTitleBar;
    protected String showBackAction;
    protected String showBottomBar;
    protected String rightAction;
    protected String canChangeTitle;
    protected String canGoBack;
    protected String openClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to ShareHelper after the superclass has handled it, whatever its
        // request code.
        ShareHelper.handleActivityResult(EasyWebActivity.this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        showTitleBar = getIntent().getStringExtra("showTitleBar");
        // Uses the backAction extra when showBackAction is missing or empty. For example, an
        // intent carrying only backAction=1 yields "1".
        showBackAction = TextUtils.isEmpty(getIntent().getStringExtra("showBackAction")) ? getIntent().getStringExtra("backAction") : getIntent().getStringExtra("showBackAction");
        showBottomBar = getIntent().getStringExtra("showBottomBar");
        rightAction  = getIntent().getStringExtra("rightAction");
        canChangeTitle = getIntent().getStringExtra("canChangeTitle");
        canGoBack = getIntent().getStringExtra("canGoBack");
        openClient = getIntent().getStringExtra("openClient");
    }

    @Override
    public void onInitData() {
        // The fragment gets whatever the fields hold when this runs.
        EasyWebFragment easyWebFragment = new EasyWebFragment()
                .put("themeColor", themeColor)
                .put("title", title)
                .put("url", url).put("showTitleBar", showTitleBar)
                .put("showBackAction", showBackAction)
                .put("showBottomBar", showBottomBar)
                .put("rightAction", rightAction)
                .put("canChangeTitle", canChangeTitle)
                .put("canGoBack", canGoBack)
                .put("openClient", openClient);
        // commitNowAllowingStateLoss applies the change right away and does not throw after state
        // has been saved. Replace swaps out any fragment already in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,easyWebFragment).commitNowAllowingStateLoss();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share state tied to this activity instance.
        ShareHelper.releaseShareApi(EasyWebActivity.this);

    }
}
