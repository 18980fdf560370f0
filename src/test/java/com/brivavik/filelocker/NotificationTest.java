/*
 * Robolectric tests of the unlocked-file notification: the scan from the options menu, the
 * preference screen's switches, and the media-scanner broadcast that sets an alarm. setUp turns
 * eatMediaScanner off and writes two unlocked files with .lockinfo partners, one of them two
 * folders deep, plus a lone .lockinfo in a hidden folder, and the scans below count two.
 * clearUnlocked deletes the two visible .lockinfo files, so a later scan finds none.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	File root = Environment.getExternalStorageDirectory();
	/**
	 * Taken from the application, so notifications posted by the activity, the receiver or the
	 * alarm all show up here.
	 */
	NotificationManager notifications = (NotificationManager)Ui.app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		BootReceiver.eatMediaScanner = false;
		for (String f : new String[] { "a/b/x.txt", "a/b/x.txt.lockinfo", "y.txt", "y.txt.lockinfo", ".hidden/z.txt.lockinfo" }) {
			new File(root, f).getParentFile().mkdirs();
			new File(root, f).createNewFile();
		}
	}

	/**
	 * The first posted notification, or null when none is posted.
	 */
	Notification shown() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	void clearUnlocked() {
		new File(root, "a/b/x.txt.lockinfo").delete();
		new File(root, "y.txt.lockinfo").delete();
	}

	@Test
	public void optionsMenuScansRefreshesOpensPreferencesAndExits() throws Exception {
		DirectoryBrowser a = Ui.launch(Ui.launcher());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.scanUnlockedItem).isVisible());
		shadowOf(a).clickMenuItem(R.id.scanUnlockedItem);
		// The scan posts its notification later, so the test polls until it appears.
		Ui.waitFor(() -> shown() != null);
		assertEquals("There are 2 unlocked files...", shown().tickerText);
		assertEquals(2, FileItem.getUnlockedFiles(a));

		clearUnlocked();
		// testItem removes the notification, and a scan that then finds nothing reports it by
		// toast instead.
		shadowOf(a).clickMenuItem(R.id.testItem);
		assertNull(shown());
		shadowOf(a).clickMenuItem(R.id.scanUnlockedItem);
		Ui.waitFor(() -> "There are not unlocked files.".equals(ShadowToast.getTextOfLatestToast()));

		new File(root, "new.txt").createNewFile();
		// Refresh lists the folder again and picks up new.txt.
		shadowOf(a).clickMenuItem(R.id.refreshItem);
		assertTrue(Ui.rows(a).contains("new.txt"));
		// With unlockedNotification off, the rebuilt options menu hides the scan item.
		DirectoryBrowser.getPrefs(a, Context.MODE_PRIVATE).edit().putBoolean("unlockedNotification", false).commit();
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.scanUnlockedItem).isVisible());
		shadowOf(a).clickMenuItem(R.id.preferencesItem);
		assertEquals(LockerPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.exitItem);
		assertTrue(a.isFinishing());
	}

	@Test
	public void preferencesEnablePermanentOnlyWithNotificationAndUpdateIt() throws Exception {
		// One unlocked file is counted, so turning the notification on posts one.
		FileItem.setUnlockedFiles(Ui.app(), 1);
		LockerPreferenceActivity p = Robolectric.setupActivity(LockerPreferenceActivity.class);
		Preference permanent = p.findPreference("permanentNotification");
		assertTrue(permanent.isEnabled());
		// List position 2 toggles the notification setting. Turning it off disables
		// permanentNotification and removes the notification, and turning it on posts the
		// notification again without the ongoing flag. Position 3 then sets that flag.
		p.getListView().performItemClick(null, 2, 0);
		assertFalse(permanent.isEnabled());
		assertNull(shown());
		p.getListView().performItemClick(null, 2, 0);
		assertTrue(permanent.isEnabled());
		assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
		p.getListView().performItemClick(null, 3, 0);
		assertEquals(Notification.FLAG_ONGOING_EVENT, shown().flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void scannerBroadcastSetsAlarmThatPostsNotificationOpeningUnlockedTab() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager)Ui.app().getSystemService(Context.ALARM_SERVICE));
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(root));
		// With eatMediaScanner on, the first scanner broadcast is swallowed and only the second
		// one sets an alarm.
		BootReceiver.eatMediaScanner = true;
		new BootReceiver().onReceive(Ui.app(), scanned);
		assertNull(alarms.getNextScheduledAlarm());
		new BootReceiver().onReceive(Ui.app(), scanned);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is due 20 seconds after the broadcast, give or take 1 second.
		assertEquals(System.currentTimeMillis() + 20000, alarm.triggerAtTime, 1000);

		// Firing the alarm's intent runs the scan, and the notification it posts opens tab 3 at
		// the storage root.
		alarm.operation.send();
		Ui.waitFor(() -> shown() != null);
		assertEquals("There are 2 unlocked files...", shown().tickerText);
		DirectoryBrowser a = Ui.launch(shadowOf(shown().contentIntent).getSavedIntent());
		assertEquals(3, Ui.tabs(a).getCurrentTab());
		assertEquals(root.getPath(), a.getTitle().toString());

		clearUnlocked();
		// A SCAN_UNLOCKED broadcast that finds nothing to count removes the notification.
		Ui.app().sendBroadcast(new Intent("com.brivavik.filelocker.SCAN_UNLOCKED"));
		Ui.waitFor(() -> shown() == null);
		// With the notification setting off, a scanner broadcast leaves no alarm.
		DirectoryBrowser.getPrefs(a, Context.MODE_PRIVATE).edit().putBoolean("unlockedNotification", false).commit();
		new BootReceiver().onReceive(Ui.app(), scanned);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
