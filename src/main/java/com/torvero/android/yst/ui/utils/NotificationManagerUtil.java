/*
 * Wraps the system NotificationManager in a process-wide singleton bound to the application
 * context. postPushNotification builds a PendingIntent and a notification under one shared
 * channel, which is created on first use on Android O and later. It posts under the caller's id,
 * so a repeated id replaces the earlier notification. cancelAll clears every notification the app
 * has posted, not just these.
 */
package com.torvero.android.yst.ui.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torvero.yst.utils.Lg;

/**
 * 通知栏: posts the SDK's notifications and clears them.
 */
public class NotificationManagerUtil {

	/** Base notification id of the SDK. */
	public static final int notiId = 1000;

	/**
	 * Every notification uses this one channel. Its user-visible name is the title of the first
	 * notification posted while the channel does not yet exist.
	 */
	private static final String CHANNEL_ID = "yst_msg";

	private static NotificationManagerUtil instance;

	private Context context;
	private NotificationManager mNotificationManager;

	private NotificationManagerUtil(Context context) {
		// The application context is kept so that the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
		mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized NotificationManagerUtil getInstance(Context context) {
		// Only the first caller's context is used; contexts passed later are ignored.
		if (instance == null) {
			instance = new NotificationManagerUtil(context);
		}
		return instance;
	}

	public void postPushNotification(Intent intent, String message, String title, boolean sound, boolean vibrate, int notiId) {
		// notiId is also the PendingIntent request code, so with FLAG_UPDATE_CURRENT a later post
		// under the same id updates the earlier intent's extras. FLAG_IMMUTABLE is available from
		// M and required from Android 12.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notiId, intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
				mNotificationManager.createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		// A value of 0 means neither sound nor vibration. On O and later the channel's settings
		// govern these instead.
		int defaults = 0;
		if (sound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Falls back to the platform chat icon when the app declares no icon, which reads as id 0.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(defaults);
		Lg.debug("通知栏:" + notiId + "," + title + "," + message);
		mNotificationManager.notify(notiId, builder.build());
	}

	public void cancelAll() {
		mNotificationManager.cancelAll();
	}
}
