package com.dalviria.easyandroid.ui.recycler.adapter.footer;

import android.view.View;

/**
 * An adapter that can show footer views after its items.
 */
public interface FooterAdapter {
    void addFooterView(View view);

    int getFooterCount();
}
