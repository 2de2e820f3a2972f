package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: a web page to share.
 */
public class UMWeb extends BaseMediaObject {
    private final String url;

    public UMWeb(String url, String title, String description, UMImage thumb) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.thumb = thumb;
    }

    public String toUrl() {
        return url;
    }
}
