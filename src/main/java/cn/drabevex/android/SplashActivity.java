/*
 * Picks the screen to open after the splash: the intro when the base class reported a version
 * change, otherwise the main screen. The flag is read only in getMainActivityIntent, so it has
 * effect only if onVersionUpdate runs first. Preload results are ignored.
 */
package cn.drabevex.android;

import android.content.Intent;

import cn.drabevex.android.preload.Preload;

import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.ui.EasyIntroActivity;
import com.dalviria.easyandroid.ui.EasySplashActivity;

/**
 * 启动页：首次安装或升级后先进入引导页，否则直接进入首页
 */
public class SplashActivity extends EasySplashActivity {

    private boolean versionUpdated;

    @Override
    public Intent getMainActivityIntent() {
        return new Intent(this, versionUpdated ? EasyIntroActivity.class : MainActivity.class);
    }

    @Override
    public void onVersionUpdate(long last_ver_code, long cur_ver_code) {
        versionUpdated = true;
    }

    @Override
    public void onPreloadFinish(ApiListResult<Preload> result) {
    }
}
