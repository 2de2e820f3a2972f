/*
 * Each setter returns the same object so calls chain; share() and open() read the callback,
 * platform, display list and board listener recorded before them.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: one share. There is no platform to
 * send to here, so text and media are not kept, and share() reports success when the platform's
 * app id was configured through PlatformConfig and an error otherwise. open() shows the share
 * board as a plain list dialog: the display list's platforms, then the buttons added with
 * addButton.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    /**
     * The icon and grayIcon names are dropped here, while the SDK's share board draws them as the
     * button's icons; the dialog shows only showWord.
     */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        buttons.add(new SnsPlatform(keyword, showWord));
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        if (PlatformConfig.isConfigured(platform)) {
            listener.onResult(platform);
        } else {
            listener.onError(platform, new Throwable("没有配置" + getShowWord(platform) + "的AppID"));
        }
    }

    public void open(ShareBoardConfig config) {
        final List<SnsPlatform> items = new ArrayList<>();
        for (SHARE_MEDIA media : displayList) {
            items.add(new SnsPlatform(media.name(), getShowWord(media)));
        }
        items.addAll(buttons);
        String[] words = new String[items.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = items.get(i).mShowWord;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setItems(words, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boardListener.onclick(items.get(which), which < displayList.length ? displayList[which] : null);
            }
        });
        if (config.cancelButtonVisibility) {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }

    private static String getShowWord(SHARE_MEDIA media) {
        switch (media) {
            case QQ:
                return "QQ";
            case QZONE:
                return "QQ空间";
            case WEIXIN:
                return "微信";
            case WEIXIN_CIRCLE:
                return "微信朋友圈";
            case SINA:
                return "新浪微博";
            case FACEBOOK:
                return "Facebook";
            default:
                return "Twitter";
        }
    }
}
