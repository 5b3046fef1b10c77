/*
 * Posts Android notifications: a singleton shows and updates one ongoing progress notification
 * built from a custom layout, and a static method posts one-off notifications. show() must run
 * before updateProgress() or cancel(), because it creates the builder, RemoteViews, notification
 * and manager they reuse, and all three use R.layout.notification_item as the notification id. On
 * Android O and later each post first makes sure the "mb20g_channel_id" channel exists.
 */
package com.cymetro.wankasportwristlet.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cymetro.wankasportwristlet.R;

public class NotificationHelper2 {
    /**
     * Single shared instance; it keeps the context from the first getInstance call.
     */
    static NotificationHelper2 instance;
	Context context;

	NotificationManager notificationManager;

	Notification notification;
	private NotificationCompat.Builder builder;
    RemoteViews remoteViews;

    String appName;



	private NotificationHelper2(Context context) {
		this.context = context;
		appName = context.getResources().getString(R.string.app_name);
	}
	/**
	 * Synchronized so concurrent first calls build one instance; later context arguments are
	 * ignored.
	 */
	synchronized public static NotificationHelper2 getInstance(Context context){
		if (instance == null) {
			instance = new NotificationHelper2(context);
		}
		return instance;
	}
	public void show(){
		builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context,"mb20g_channel_id");
        }else{
            builder = new NotificationCompat.Builder(context);
        }

        // Each show starts a fresh view at 0% with a bar maximum of 100.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_item);
        remoteViews.setTextViewText(R.id.notificationTitle, appName);
        remoteViews.setTextViewText(R.id.notificationPercent, "0%");
        remoteViews.setProgressBar(R.id.notificationProgress, 100, 0, false);

        builder.setSmallIcon(R.drawable.ce_linkicon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ce_linkicon))
                .setAutoCancel(true)
				.setContentText(context.getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContent(remoteViews);

		notification = builder.build();
        // Assigning flags replaces the bits set by the builder, auto-cancel included, leaving only
        // the ongoing flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }

		// The layout id doubles as the notification id, so updateProgress and cancel address this
		// same entry.
		notificationManager.notify(R.layout.notification_item, notification);
	}

	public void updateProgress(int progress){
        // Needs show first, which creates these views; for example 42 shows "42%" and fills the
        // bar to 42 of 100, with no range check.
        remoteViews.setTextViewText(R.id.notificationPercent, progress+"%");
        remoteViews.setProgressBar(R.id.notificationProgress, 100, progress, false);
		notification.contentView = remoteViews;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }

		// Re-posting under the same id replaces the visible notification instead of adding one.
		notificationManager.notify(R.layout.notification_item, notification);
	}

	public void cancel(){
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.cancel(R.layout.notification_item);
	}

	public static NotificationManager showNotification(Context context, int icon,
			String tickerText,
			String title, 
			String content,
			PendingIntent contentIntent,
			int count, 
			int notificationId){
		NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context,"mb20g_channel_id");
        }else{
            builder = new NotificationCompat.Builder(context);
        }
        
        builder.setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setAutoCancel(true)
                .setDefaults(count)
                .setWhen(System.currentTimeMillis());
		
		// Null or empty intent, ticker, content and title are left unset.
		if (contentIntent != null) 
			builder.setContentIntent(contentIntent);
		if (!TextUtils.isEmpty(tickerText)) {
			builder.setTicker(tickerText);
		}
		if (!TextUtils.isEmpty(content)) {
			builder.setContentText(content);
		}
		if (!TextUtils.isEmpty(title)) {
			builder.setContentTitle(title);
		}
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }
		
		notificationManager.notify(notificationId, builder.build());
		// The manager is returned so the caller can cancel notificationId later.
		return notificationManager;
	}

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager mNotificationManager) {
        // Creates the high-importance channel only when it doesn't exist yet; repeated calls leave
        // it alone.
        if (mNotificationManager.getNotificationChannel("mb20g_channel_id") == null) {
            NotificationChannel channel = new NotificationChannel("mb20g_channel_id", "Channel1", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
    }
	
}
