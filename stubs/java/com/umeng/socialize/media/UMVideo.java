package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: a video to share. The app only checks
 * for this type and never makes one.
 */
public class UMVideo extends BaseMediaObject {
}
