/*
 * Base fragment for EasyActivity hosts. put() builds the arguments, onCreate reads themeColor from
 * them, and onViewCreated binds annotated fields to the new view. onResume and setUserVisibleHint
 * together call onInitData once, the first time the fragment is both resumed and visible. The
 * hasInit flag records that call and can be reset through hasInit(false).
 */
package com.dalviria.easyandroid;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalviria.easyandroid.bind.ViewBinder;

/**
 * 所有Fragment的基类
 */
public class EasyFragment extends Fragment {
    /**
     * Set in onAttach and null before it; the cast there throws ClassCastException if the host is
     * not an EasyActivity.
     */
    protected EasyActivity activity;
    /**
     * 由参数themeColor传入
     */
    protected String themeColor;
    /**
     * onInitData只执行一次
     */
    protected boolean hasInit;

    /**
     * 写入参数, 可在attach之前调用; 值为null时保留已有的值（如构造时设的默认值）
     */
    @SuppressWarnings("unchecked")
    public <T extends EasyFragment> T put(String key, String value) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        if (value != null) {
            arguments.putString(key, value);
        }
        // The caller picks T; asking for a subclass this object is not throws ClassCastException
        // at the call site.
        return (T) this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (EasyActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Filled only when a caller used put("themeColor", ...) before the fragment was
            // created; otherwise it stays null.
            themeColor = getArguments().getString("themeColor");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewBinder.bind(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible hint defaults to true outside a pager, so a plain fragment loads on its
        // first resume. A pager page waits until it is shown.
        if (!hasInit && getUserVisibleHint()) {
            hasInit = true;
            onInitData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager page that becomes visible after it was resumed runs onResume again: it loads its
        // data the first time, and a page that skips its work while hidden does it now.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * 加载数据, 首次可见时调用
     */
    public void onInitData() {
    }

    public boolean hasInit() {
        return hasInit;
    }

    public void hasInit(boolean hasInit) {
        // Passing false lets onInitData run again at the next resume while visible, for example to
        // reload a page.
        this.hasInit = hasInit;
    }
}
