/*
 * When the media scanner finishes, and unless the eatMediaScanner flag or the unlockedNotification
 * preference suppresses it, a SCAN_UNLOCKED broadcast is scheduled twenty seconds later. That
 * broadcast counts lock-info files across external storage on a background thread and stores the
 * count through FileItem. It then shows or cancels a notification that opens the unlocked-files
 * view.
 */
package com.brivavik.filelocker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			if (!eatMediaScanner && DirectoryBrowser.getPrefs(context, Context.MODE_WORLD_READABLE).getBoolean("unlockedNotification", true)) {
				// create alarm to check unlocked files in 20 secs
				AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent scanUnlockedIntent = new Intent("com.brivavik.filelocker.SCAN_UNLOCKED");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scanUnlockedIntent, 0);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000*20, pendingIntent);
			}
			// The flag suppresses a single scanner event: it is cleared whenever that event
			// arrives, whether it was set or not.
			eatMediaScanner = false;
		} else if (intent.getAction().equals("com.brivavik.filelocker.SCAN_UNLOCKED")) {
			// The scan walks the whole storage, so it runs off the main thread.
			final PendingResult result = goAsync();
			new Thread() {
				public void run() {
					checkUnlocked(context);
					result.finish();
				}
			}.start();
		}
	}
	
	static final int NOTIFICATION_ID = 1001;
	public static boolean eatMediaScanner;
	
	public static boolean checkUnlocked(Context context) {
		FileItem.setUnlockedFiles(context, scanFolder(Environment.getExternalStorageDirectory()));
		return updateNotification(context, false);
	}

	/**
	 * Recursively counts files whose lower-cased names end in the info extension, skipping
	 * directories whose names start with a dot. An error ends the walk of that folder but keeps
	 * the count reached so far.
	 */
	private static int scanFolder(File folder) {
		int n = 0;

		try {
			File[] list = folder.listFiles();
			if (list != null) {
				for (File f : list)
					if (f.isDirectory() && !f.getName().startsWith(".")) {
						n += scanFolder(f);
					} else {
						if (f.getName().toLowerCase().endsWith(Coder.infoExt)) {
							n++;
						}
					}
			}
		} catch (Throwable e) {
		}
		return n;
	}
	
	public static boolean updateNotification(Context context, boolean fromConfig) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		// With fromConfig set and the preference off, any shown notification is removed; otherwise
		// the stored count decides. Returns true only when a notification is posted.
		if (fromConfig && !DirectoryBrowser.getPrefs(context, Context.MODE_WORLD_READABLE).getBoolean("unlockedNotification", true)) { 
			notificationManager.cancel(NOTIFICATION_ID);
			return false;
		}
		else {
			int n = FileItem.getUnlockedFiles(context);
			if (n > 0){			
				CharSequence from = "File locker";
				String message;
				// For example, n = 3 gives "There are 3 unlocked files...".
				if (n > 1)
					message = "There are " + n + " unlocked files...";
				else
					message = "There is one unlocked file...";
				Notification notification = new Notification(R.drawable.key_white, message, System.currentTimeMillis());
				// The permanentNotification preference makes this an ongoing notification.
				if (DirectoryBrowser.getPrefs(context, Context.MODE_WORLD_READABLE).getBoolean("permanentNotification", false))
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
				
				Intent notificationIntent = new Intent("com.brivavik.filelocker.VIEW_UNLOCKED");
				notificationIntent.putExtra("folder", ".");
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, from, message, pendingIntent);
				notificationManager.notify(NOTIFICATION_ID, notification);	
				return true;			
			}
			else {
				notificationManager.cancel(NOTIFICATION_ID);
				return false;
			}
		}
	}	
}
