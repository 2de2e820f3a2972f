package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: the platforms the app names.
 */
public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA, FACEBOOK, TWITTER
}
