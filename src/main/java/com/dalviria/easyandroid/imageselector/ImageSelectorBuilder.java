/*
 * Collects image selector options as extras on one Intent and launches the selector for a result
 * with REQUEST_IMAGE_SELECTOR. getResults then reads the chosen paths back from the returned
 * Intent. Options left unset fall back to the string resource defaults read in the activity. Every
 * start call reuses the same Intent, so options set earlier stay on it.
 */
package com.dalviria.easyandroid.imageselector;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.share2.Analytics;

import java.util.ArrayList;

/**
 * 图片选择Builder
 * <p>
 * 也可在{@link Intent} 相关key设置
 * <p>
 * {@link ImageSelectorActivity#EXTRA_SHOW_CAMERA}
 * <p>
 * {@link ImageSelectorActivity#EXTRA_MULTI_MODE}
 * <p>
 * {@link ImageSelectorActivity#EXTRA_MAX_COUNT}
 * <p>
 * {@link ImageSelectorActivity#EXTRA_SELECTED_LIST}
 * <p>
 * 在onActivityResult中通过{@link ImageSelectorActivity#EXTRA_RESULT}获取选择结果
 */
public class ImageSelectorBuilder {
    /**
     * Request code the caller should match in onActivityResult before calling getResults.
     */
    public static final int REQUEST_IMAGE_SELECTOR = 10041;
    private Intent intent = new Intent();

    private ImageSelectorBuilder() {
    }

    public static ImageSelectorBuilder create() {
        return new ImageSelectorBuilder();
    }

    /**
     * 单选或多选是否显示camera
     * <p>
     * 默认使用strings.xml中配置项，也可以一次性显式配置
     */
    public ImageSelectorBuilder showCamera(boolean enabled) {
        intent.putExtra(ImageSelectorActivity.EXTRA_SHOW_CAMERA, enabled);
        return this;
    }

    /**
     * 是否启用多选模式
     * <p>
     * 默认使用strings.xml中配置项
     * <p>
     * 也可以一次性显式配置
     *
     * @param enabled 是否启用多选模式
     */
    public ImageSelectorBuilder multiMode(boolean enabled) {
        intent.putExtra(ImageSelectorActivity.EXTRA_MULTI_MODE, enabled);
        return this;
    }

    /**
     * 配置图片最大选择数量,多选模式才生效
     * <p>
     * 默认使用strings.xml中配置项
     * <p>
     * 也可以一次性显式配置
     * <p>
     * {@link ImageSelectorActivity#EXTRA_MAX_COUNT}
     */
    public ImageSelectorBuilder maxCount(int maxCount) {
        intent.putExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, maxCount);
        return this;
    }

    /**
     * 配置默认选项,仅多选模式才生效
     * <p>
     * {@link ImageSelectorActivity#EXTRA_SELECTED_LIST}
     *
     * @param selectedList 默认选项
     */
    public ImageSelectorBuilder selectedList(ArrayList<String> selectedList) {
        // A null list is not stored, so the activity falls back to an empty selection.
        if (selectedList != null) {
            intent.putStringArrayListExtra(ImageSelectorActivity.EXTRA_SELECTED_LIST, selectedList);
        }
        return this;
    }

    public void start(EasyActivity activity) {
        // Logs an analytics event before launching; the Fragment overload does the same using the
        // fragment's context.
        Analytics.onEvent(activity, "USER_INFO_CLICK", "AVATAR_EDIT");
        activity.startActivityForResult(buildIntent(activity), REQUEST_IMAGE_SELECTOR);
    }

    public void start(Fragment fragment) {
        Analytics.onEvent(fragment.getContext(), "USER_INFO_CLICK", "AVATAR_EDIT");
        fragment.startActivityForResult(buildIntent(fragment.getContext()), REQUEST_IMAGE_SELECTOR);
    }

    /**
     * Sets the target class on the shared Intent and returns that same instance, not a copy.
     */
    private Intent buildIntent(Context context) {
        intent.setClass(context, ImageSelectorActivity.class);
        return intent;
    }

    /**
     * Returns an empty list when data is null or lacks EXTRA_RESULT, as after a pick cancelled
     * without a result Intent.
     */
    public static ArrayList<String> getResults(Intent data) {
        if (data != null && data.hasExtra(ImageSelectorActivity.EXTRA_RESULT)) {
            return data.getStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT);
        }
        return new ArrayList<>();
    }
}
