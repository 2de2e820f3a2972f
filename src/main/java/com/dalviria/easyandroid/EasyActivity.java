/*
 * Base activity that ties each screen into ActivityTracker across create, resume, pause, save and
 * destroy. It also reads the themeColor extra and binds annotated fields through ViewBinder during
 * onCreate. After the subclass's onCreate it calls onInitData once. Every setContentView(int)
 * re-applies the status bar color. Results of requests the activity started are also passed to all
 * of its support fragments.
 */
package com.dalviria.easyandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.dalviria.easyandroid.bind.ViewBinder;
import com.dalviria.easyandroid.statusbar.StatusBarUtils;

/**
 * 所有Activity的基类
 */
public class EasyActivity extends AppCompatActivity {
    /**
     * 由启动参数themeColor传入
     */
    protected String themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.getInstance().trackActivityStart(this, savedInstanceState);
        // getStringExtra gives null when the launcher did not put themeColor, so subclasses must
        // allow a null theme.
        themeColor = getIntent().getStringExtra("themeColor");
        // This runs inside a subclass's super.onCreate call, so it happens before any code the
        // subclass places after that call.
        ViewBinder.bind(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once, after the subclass's onCreate. A screen that finished inside onCreate skips it.
        if (!isFinishing()) {
            onInitData();
        }
    }

    /**
     * 加载数据
     */
    public void onInitData() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only the layout-id overload is overridden, so setContentView(View) does not get the
        // status bar color.
        setStatusBar();
    }

    /**
     * 设置状态栏
     */
    protected void setStatusBar() {
        // Subclasses override this to choose another color or to skip colouring the status bar.
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.easy_actionbar_background), 0);
    }

    /**
     * 带动画关闭
     */
    public void finish(int enterAnim, int exitAnim) {
        finish();
        // Must follow finish() so the given animations replace the default transition for the
        // closing screen.
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 界面发起的请求，结果也交给界面里的Fragment（Fragment自己发起的由super送达）
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().markResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.getInstance().markPaused(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityTracker.getInstance().saveActivityState(this, outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.getInstance().trackActivityStop(this);
        // The stop is reported before the release, and both run after super.onDestroy.
        ActivityTracker.getInstance().releaseActivity(this);
    }
}
