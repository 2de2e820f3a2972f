/*
 * Completes the Taobao partner authorization started by AliMamaLoginActivity. A code arrives
 * either as the "result" extra of the gateway reply or as the code query parameter of a page
 * request to applyPartnerByCode, which is routed into the same onActivityResult path. The code is
 * sent through AlimamaApi.applyPartnerByCode. On success the partner info is reloaded before the
 * activity finishes with RESULT_OK; otherwise it finishes with RESULT_CANCELED.
 */
package cn.drabevex.android.alimama;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.webkit.WebView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.partner.DaogouPartner;
import cn.drabevex.dailycoupon.partner.DaogouPartnerInfoLoader;

import com.dalviria.easyandroid.EasyWebFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.helper.ToastUtils;

import io.reactivex.functions.Consumer;

public class AliMamaLoginFragment extends EasyWebFragment {

    public AliMamaLoginFragment(){
        // Each instance starts with openClient set to "0", before the activity chains its own put
        // calls.
        put("openClient", "0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AliMamaLoginActivity.REQUEST_ACTION_GETWAY) {
            if(data != null && data.hasExtra("result")){
                AlimamaApi.applyPartnerByCode(activity, data.getStringExtra("result"), new Consumer<ApiBaseResult>() {
                    @Override
                    public void accept(ApiBaseResult apiBaseResult) throws Exception {
                        // The server message is shown for both outcomes; code 0 is the only value
                        // treated as success.
                        ToastUtils.showToast(activity, apiBaseResult.message);
                        if(apiBaseResult.code == 0) {
                            // 刷新分销商信息，返回后调用方按新的合伙人等级重试
                            DaogouPartnerInfoLoader.loadPartnerInfo(activity, new Consumer<ApiObjectResult<DaogouPartner>>() {
                                @Override
                                public void accept(ApiObjectResult<DaogouPartner> result) throws Exception {
                                    // RESULT_OK is set inside the reload callback, so the caller
                                    // sees it only after loadPartnerInfo has called back.
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
                                }
                            });
                        }else{
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish(R.anim.easy_fade_in, R.anim.easy_fade_out);
                        }
                    }
                });
            }else{
                // No result extra means no code. The activity closes without setting a result,
                // which Android reports to the caller as RESULT_CANCELED by default.
                activity.finish();
            }
        }else{
            // Other request codes fall through to EasyWebFragment's own handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onEasyWebCalled(WebView webView, String url) {
        // The web auth page hands back the code; treat it like a result from the Taobao client
        if (hasInit() && url.contains("/api/daogouPartner/applyPartnerByCode")) {
            // Only the text after the first '?' is parsed, so ".../applyPartnerByCode?code=abc"
            // gives code=abc. A URL without '?' gets an empty map, and the containsKey check below
            // fails.
            SimpleArrayMap<String, String> urlParamsMap = !url.contains("?") ? new ArrayMap<String, String>() : ExtrasUtils.parseArgs(url.substring(url.indexOf("?") + 1));

            if(urlParamsMap.containsKey("code")){
                // The code is wrapped in an Intent like the one the client returns. Returning true
                // then skips super.onEasyWebCalled for this URL.
                onActivityResult(AliMamaLoginActivity.REQUEST_ACTION_GETWAY, Activity.RESULT_OK, new Intent().putExtra("result", urlParamsMap.get("code")));
                return true;
            }
        }
        // Calls made before init, other paths and URLs without a code all get the default
        // handling.
        return super.onEasyWebCalled(webView, url);
    }
}
