package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: what is shared (title, description,
 * thumbnail).
 */
public abstract class BaseMediaObject {
    protected String title;
    protected String description;
    protected UMImage thumb;

    public UMImage getThumbImage() {
        return thumb;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
