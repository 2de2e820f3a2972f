/*
 * Supports downloads with notifications and keeps a history of opened files. createNotification
 * returns a builder-style DownloadNotification whose setters fill a NotificationCompat builder.
 * show then creates the channel on Android 8.0+ if needed and posts the notification under the
 * chosen tag with id 0. Notifications sharing a tag replace each other, and openFile cancels one
 * by tag. addHistory keeps opened paths in a semicolon-joined preference string.
 */
package com.dalviria.easyandroid.utils.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.dalviria.easyandroid.util.PreferenceUtils;

/**
 * 下载文件的通知、打开记录与通知权限检查
 */
public class FileHistoryUtils {

    /**
     * 以url为tag的下载通知，同一url的通知更新为同一条
     */
    public static DownloadNotification createNotification(Context context) {
        return new DownloadNotification(context);
    }

    /**
     * 记录打开过的文件，最近打开的在前，以";"分隔保存在设置"file_open_history"中
     */
    public static void addHistory(Context context, String filePath) {
        String history = PreferenceUtils.getString(context, "file_open_history", "");
        // Removing the path first keeps each path once and moves a reopened one to the front, e.g.
        // "b;a;" plus a gives "a;b;".
        history = history.replace(filePath + ";", "");
        PreferenceUtils.putString(context, "file_open_history", filePath + ";" + history);
    }

    /**
     * 下载完成的文件已直接打开，移除该url的下载通知
     */
    public static void openFile(Context context, String url) {
        // Cancels by tag with id 0, which matches a shown notification only when show used this
        // same url as its tag.
        NotificationManagerCompat.from(context).cancel(url, 0);
    }

    /**
     * 本应用的通知是否开启；packageName可为null
     */
    public static boolean isNotificationEnabled(Context context, String packageName) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static class DownloadNotification {
        private Context context;
        private NotificationCompat.Builder builder;
        private String tag;
        private String channelId;

        DownloadNotification(Context context) {
            this.context = context;
            // The builder starts with an empty channel id; setChannelId must be called before show
            // for a channel to be used and created on API 26+.
            this.builder = new NotificationCompat.Builder(context, "")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setAutoCancel(true);
        }

        public DownloadNotification setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public DownloadNotification setContentTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public DownloadNotification setContentText(String text) {
            builder.setContentText(text);
            return this;
        }

        public DownloadNotification setProgress(int max, int progress) {
            // Determinate progress: max 100 with progress 40 shows the bar 40 percent full.
            builder.setProgress(max, progress, false);
            return this;
        }

        public DownloadNotification setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public DownloadNotification addActions(NotificationCompat.Action[] actions) {
            // Appends the actions in array order; each call adds to any actions already added.
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
            return this;
        }

        public DownloadNotification setChannelId(String channelId) {
            this.channelId = channelId;
            builder.setChannelId(channelId);
            return this;
        }

        /**
         * Android 8.0起先创建通知渠道（名称"下载"）再显示
         */
        public void show() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the channel once per id, at low importance; with no channel id, no channel
            // is created here.
            if (Build.VERSION.SDK_INT >= 26 && !TextUtils.isEmpty(channelId) && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, "下载", NotificationManager.IMPORTANCE_LOW));
            }
            // Tag plus id 0 identify the notification, so a second show with the same tag updates
            // it in place.
            manager.notify(tag, 0, builder.build());
        }
    }
}
