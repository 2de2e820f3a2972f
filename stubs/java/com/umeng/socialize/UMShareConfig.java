package com.umeng.socialize;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: share settings. The stand-in signs in
 * from its account file every time, so the setting is only kept.
 */
public class UMShareConfig {
    boolean needAuthOnGetUserInfo;

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        needAuthOnGetUserInfo = need;
        return this;
    }
}
