/*
 * Base activity that checks the clipboard for a share token whenever it resumes.
 */
package cn.drabevex.android.sharetoken;

import com.dalviria.easyandroid.EasyActivity;

public class ShareTokenActivity extends EasyActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ShareTokenHelper.checkClipboard(this);
    }
}
