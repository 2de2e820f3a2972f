package com.umeng.message;

/**
 * Stand-in for the Umeng push SDK, which no registry serves: told when a push call has been done.
 */
public interface IUmengCallback {
    void onSuccess();
}
