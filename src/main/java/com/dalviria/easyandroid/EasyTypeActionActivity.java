/*
 * Reads title, type, action and args string extras, each defaulting to "". It runs them through
 * EasyTypeAction.performAction with itself as context, then sets RESULT_OK and finishes with a
 * hold and fade-out animation.
 */
package com.dalviria.easyandroid;

import android.os.Bundle;

/**
 * 执行Intent中传入的type/action后立即关闭
 */
public class EasyTypeActionActivity extends EasyActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = "";
        if(getIntent().hasExtra("title")){
            title = getIntent().getStringExtra("title");
        }
        String type = "";
        if(getIntent().hasExtra("type")){
            type = getIntent().getStringExtra("type");
        }
        String action = "";
        if(getIntent().hasExtra("action")){
            action = getIntent().getStringExtra("action");
        }
        String args = "";
        if(getIntent().hasExtra("args")){
            args = getIntent().getStringExtra("args");
        }
        // Nothing runs unless both type and action extras exist. The result stays RESULT_OK
        // whether or not the command was handled.
        if(getIntent().hasExtra("type") && getIntent().hasExtra("action")) {
            EasyTypeAction.performAction(this, title, type, action, args);
        }
        setResult(RESULT_OK);
        finish(R.anim.easy_hold, R.anim.easy_fade_out);
    }

}
