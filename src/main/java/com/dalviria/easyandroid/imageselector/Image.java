/*
 * One image by path, name and time, or the camera tile when camera is true. Equality and hash use
 * only the path, so name and time do not count and a HashSet holds each path once.
 */
package com.dalviria.easyandroid.imageselector;

import android.text.TextUtils;

/**
 * 图片. Two images are equal when their paths are.
 */
public class Image {
    private String path;
    private String name;
    private long time;
    private boolean camera;

    public Image(String path, String name, long time) {
        this(path, name, time, false);
    }

    /**
     * camera marks the tile that opens the camera.
     */
    public Image(String path, String name, long time, boolean camera) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.camera = camera;
    }

    public String getPath() {
        return path;
    }

    public boolean isCamera() {
        return camera;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        // TextUtils.equals is null-safe, so two images with null paths are equal.
        return TextUtils.equals(path, ((Image) o).path);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal paths give equal hashes, and a null path gives 0.
        return path == null ? 0 : path.hashCode();
    }
}
