/*
 * Hosts the feedback form: a blank layout whose container is filled with a new FeedbackAddFragment
 * when the activity is created.
 */
package cn.drabevex.android.feedback;

import android.annotation.SuppressLint;
import android.os.Bundle;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;

public class FeedbackActivity extends EasyActivity {
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);
        // Commits synchronously and does not throw if state was already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.blank_activity, new FeedbackAddFragment())
                .commitNowAllowingStateLoss();
    }
}
