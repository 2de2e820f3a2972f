package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: music to share. The app only checks
 * for this type and never makes one.
 */
public class UMusic extends BaseMediaObject {
}
