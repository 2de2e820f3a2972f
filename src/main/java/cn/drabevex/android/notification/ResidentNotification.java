/*
 * Posts one persistent notification that opens the app's launch screen when tapped.
 */
package cn.drabevex.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.drabevex.android.R;

/**
 * 常驻通知：点击打开应用
 */
public class ResidentNotification {

    private static final int NOTIFICATION_ID = 10001;

    public static void show(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + ".resident";
        // Channels exist only from API 26. Creating a channel whose id already exists does
        // nothing, so repeated calls to show keep the first channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "常驻通知", NotificationManager.IMPORTANCE_LOW));
        }
        // The launch intent comes from the package manager, so a tap opens whichever activity is
        // declared as the launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing, so the user cannot swipe it away; showing it again replaces the same id.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("点击查看今日优惠券")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }
}
