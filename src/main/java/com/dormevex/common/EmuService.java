/*
 * Keeps a foreground notification up while the engine has a ROM open, showing the ROM name and, as
 * its large icon, the ROM's auto-save screenshot. The static openROM opens a ROM in the engine and
 * then restarts the service, so onCreate builds a fresh notification, and closeROM closes the ROM
 * and stops the service. While the service runs, an ACTION_SYNC broadcast reloads the screenshot
 * and reposts the notification through the builder kept in mBuilder. On Oreo and later the builder
 * names CHANNEL_ID, which createNotificationChannel registers.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.EmuDef;
import com.dormevex.johngbalite.R;

public class EmuService extends Service {
	private static final String CHANNEL_ID = "Main";
	/**
	 * The action string is the class name with ".SYNC" appended, so it is unique to this service.
	 */
	public static final String ACTION_SYNC = EmuService.class.getName() + ".SYNC";

	/**
	 * A single instance is registered in onCreate and unregistered in onDestroy, so both calls
	 * refer to the same receiver.
	 */
	private SyncEventReceiver mReceiver = new SyncEventReceiver();
	/**
	 * Non-null only while a foreground notification is showing, and the receiver uses that as its
	 * signal to repost.
	 */
	private Notification.Builder mBuilder = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start and stop this service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(ACTION_SYNC);
		registerReceiver(mReceiver, filter);
		showNotification();
	}

	@Override
	public void onDestroy() {
		deleteNotification();
		unregisterReceiver(mReceiver);
	}

	@SuppressLint("NewApi")
	private void showNotification() {
		if (EmuEnvironment.isJellyBeanOrLater()) {
			// With no ROM open, any existing foreground state is removed instead of posting a
			// notification.
			if (!EmuEngine.isOpened()) {
				deleteNotification();
			}
			else {
				Intent intent = new Intent(this, RomListActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
				mBuilder = new Notification.Builder(this);
				mBuilder.setOngoing(true);
				mBuilder.setContentIntent(pending);
				mBuilder.setSmallIcon(R.drawable.icon);
				// May be null when there is no auto-save image, and the notification then has no
				// large icon.
				mBuilder.setLargeIcon(loadScreenBitmap());
				// On Nougat and later the title is generic and the text is only the ROM name;
				// earlier versions use the app name as title and append the running message.
				if (EmuEnvironment.isNougatOrLater()) {
					mBuilder.setContentTitle(getString(R.string.msg_notify_title));
					mBuilder.setContentText(EmuEngine.getROMName());
				}
				else {
					mBuilder.setContentTitle(getString(R.string.app_name));
					mBuilder.setContentText(EmuEngine.getROMName() + " " + getString(R.string.msg_notify_running));
				}
				if (EmuEnvironment.isOreoOrLater()) {
					mBuilder.setChannelId(CHANNEL_ID);
					mBuilder.setColor(EmuDef.APP_ICON_COLOR);
					mBuilder.setColorized(true);
				}
				else if (EmuEnvironment.isNougat1OrLater()) {
					mBuilder.setColor(EmuDef.APP_ICON_COLOR);
				}
				// Id 1 is reused by the receiver, so reposting replaces this notification instead
				// of adding another.
				startForeground(1, mBuilder.build());
			}
		}
	}

	private void deleteNotification() {
		if (EmuEnvironment.isJellyBeanOrLater()) {
			// Passing true also removes the notification, and clearing mBuilder stops later sync
			// broadcasts from reposting it.
			stopForeground(true);
			mBuilder = null;
		}
	}

	private Bitmap loadScreenBitmap() {
		Bitmap bitmap = null;
		try {
			// The image path is derived from the ROM's full path; any exception leaves the result
			// null.
			String path = SaveFileName.getAutoSaveBitmapPath(EmuEngine.getROMFullPath());
			bitmap = BitmapFactory.decodeFile(path);
		}
		catch (Exception e) {
		}
		return bitmap;
	}

	private class SyncEventReceiver extends BroadcastReceiver {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			// Sync broadcasts are ignored when no notification is showing.
			if (mBuilder != null) {
				mBuilder.setLargeIcon(loadScreenBitmap());
				startForeground(1, mBuilder.build());
			}
		}
	}

	public static boolean openROM(Context ctx, String fileName, String title) {
		boolean result;
		// If the engine fails to open the ROM, the service is left as it is and false is returned.
		if (!EmuEngine.openROM(ctx, fileName, title)) {
			result = false;
		}
		else {
			Intent intent = new Intent(ctx, EmuService.class);
			// Stopping first forces onCreate to run again on start, so the notification reflects
			// the new ROM; a start alone would not call onCreate on a running service.
			ctx.stopService(intent);
			ctx.startService(intent);
			result = true;
		}
		return result;
	}

	public static void closeROM(Context ctx) {
		// The service is stopped even when no ROM was open.
		if (EmuEngine.isOpened()) {
			EmuEngine.closeROM();
		}
		Intent intent = new Intent(ctx, EmuService.class);
		ctx.stopService(intent);
	}

	@SuppressLint("NewApi")
	public static void createNotificationChannel(Context ctx) {
		if (EmuEnvironment.isOreoOrLater()) {
			NotificationManager manager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
			// Low importance, with content hidden on the lock screen by the private visibility.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.msg_notify_title), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager.createNotificationChannel(channel);
		}
	}
}
