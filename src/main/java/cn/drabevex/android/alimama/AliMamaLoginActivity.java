/*
 * Starts the Taobao partner authorization for a logged-in user, either through the Taobao client's
 * gateway intent or through a web auth page. In both branches an AliMamaLoginFragment is installed
 * first, because the fragment turns the returned code into a partner application and finishes this
 * activity with a result.
 */
package cn.drabevex.android.alimama;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.system.AppUtils;

public class AliMamaLoginActivity extends EasyActivity {
    /**
     * Request code that AliMamaLoginFragment checks for, both for the gateway reply and for a code
     * it reads from the web page.
     */
    public static final int REQUEST_ACTION_GETWAY = 59995;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in user there is nothing to authorize, so the activity closes at once.
        if(UserManager.requireLoginUser(this) == null){
            finish();
            return;
        }
        // The client route needs the preference taobao_auth_getway to be "1", which is also its
        // default when unset, and the installed-app check to pass; otherwise the web page is used.
        if(TextUtils.equals(PreferenceUtils.getString(this, "taobao_auth_getway", "1"), "1") && AppUtils.isAppInstalled(this, "")) {
            setContentView(R.layout.blank_activity);
            // commitNow adds the fragment synchronously, so it is present before the intent is
            // started.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new AliMamaLoginFragment().put("url", "about:blank")).commitNowAllowingStateLoss();
            // Here the fragment only loads about:blank and is hidden; it stays to handle the
            // gateway reply.
            ViewUtils.setVisible(this, R.id.blank_activity, false);

            Intent intent = new Intent("com.taobao.open.intent.action.GETWAY");
            // The app key comes from preferences; if none is stored, the appkey parameter is
            // empty.
            intent.setData(Uri.parse("tbopen://m.taobao.com/getway/oauth?pluginName=taobao.oauth.code.create&apkSign=&sign=&appkey=" + PreferenceUtils.getString(this, "alimama_auth_app_key", "")));
            startActivityForResult(intent, REQUEST_ACTION_GETWAY);
        }else{
            setContentView(R.layout.blank_activity);
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new AliMamaLoginFragment().put("themeColor", themeColor).put("url", "https://shop.example/daogou/partnerTaobaoAuth")).commitNowAllowingStateLoss();
        }
    }
}
