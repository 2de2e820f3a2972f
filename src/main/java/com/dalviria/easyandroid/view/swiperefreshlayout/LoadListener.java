/*
 * Callback that RefreshLayout calls when it starts loading more items.
 */
package com.dalviria.easyandroid.view.swiperefreshlayout;

public interface LoadListener {
    void onLoad();
}
