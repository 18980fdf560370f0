/*
 * Robolectric tests of locking and unlocking through the browser's buttons, dialogs, row icons and
 * context menu. setUp writes a 5000-byte a.txt and an empty b.txt at the storage root and launches
 * DirectoryBrowser. The helpers lock, unlock and datePrefix all work on that shared activity and
 * root. Locked files are found by their .filelocked suffix, and a row with an encoded name shows
 * the part of the file name before the first dot.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	File root = Environment.getExternalStorageDirectory();
	/**
	 * At 5000 bytes the file is over 3 KiB, so partial coding leaves a middle part as is. The
	 * tests only check that the file as a whole differs.
	 */
	byte[] content = new byte[5000];
	DirectoryBrowser a;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(content, (byte)'x');
		Files.write(new File(root, "a.txt").toPath(), content);
		new File(root, "b.txt").createNewFile();
		a = Ui.launch(Ui.launcher());
	}

	/**
	 * The files in the root whose names end in .filelocked, or null when the root cannot be
	 * listed.
	 */
	File[] locked() {
		return root.listFiles((d, n) -> n.endsWith(".filelocked"));
	}

	void lock(String row, String pwd) throws Exception {
		Ui.check(a, row);
		a.findViewById(R.id.lockButton).performClick();
		Ui.confirm(a, pwd);
	}

	void unlock(String pwd) throws Exception {
		a.findViewById(R.id.unlockButton).performClick();
		Ui.type(R.id.passwordEdit, pwd);
		Ui.accept(a);
	}

	/**
	 * The text before the first dot of the first locked file, which is what an encoded row shows.
	 */
	String datePrefix() {
		String name = locked()[0].getName();
		return name.substring(0, name.indexOf('.'));
	}

	@Test
	public void lockNeedsMatchingPasswordsAndEncodesNameAndContent() throws Exception {
		Ui.check(a, "a.txt");
		a.findViewById(R.id.lockButton).performClick();
		Ui.type(R.id.passwordEdit, "pw");
		// A confirmation that does not match keeps OK disabled.
		Ui.type(R.id.confirmPasswordEdit, "pX");
		assertFalse(Ui.ok().isEnabled());
		Ui.type(R.id.confirmPasswordEdit, "pw");
		Ui.accept(a);

		File f = locked()[0];
		// The name is three groups of digits joined by dashes, a dot, the encoded name, then .0000
		// followed by word characters, then .filelocked.
		assertTrue(f.getName(), f.getName().matches("\\d+-\\d+-\\d+\\.[^.].*\\.0000\\w+\\.filelocked"));
		assertFalse(new File(root, "a.txt").exists());
		assertFalse(Arrays.equals(content, Files.readAllBytes(f.toPath())));
		assertEquals(Arrays.asList(datePrefix(), "b.txt"), Ui.rows(a));
	}

	@Test
	public void unlockRestoresFileCountsItAndRefusesWrongPassword() throws Exception {
		lock("a.txt", "pw");
		Ui.check(a, datePrefix());
		// A wrong password shows the name error and leaves the locked file in place.
		unlock("wrong");
		assertEquals("Invalid name of filelock file.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, locked().length);

		unlock("pw");
		assertArrayEquals(content, Files.readAllBytes(new File(root, "a.txt").toPath()));
		// Unlocking leaves a .lockinfo file beside the restored file and counts one unlocked file,
		// which the notification's ticker reports.
		assertTrue(new File(root, "a.txt.lockinfo").exists());
		assertEquals(1, FileItem.getUnlockedFiles(a));
		NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("There is one unlocked file...", shadowOf(nm).getAllNotifications().get(0).tickerText);
	}

	@Test
	public void relockTakesStoredPasswordAndKeptName() throws Exception {
		// With names kept, the locked file still starts with a.txt, so the same row text finds it
		// at every step.
		DirectoryBrowser.getPrefs(a, Context.MODE_PRIVATE).edit().putBoolean("encodeName", false).commit();
		lock("a.txt", "pw");
		Ui.check(a, "a.txt");
		unlock("pw");
		Ui.check(a, "a.txt");
		// Relocking a file that has a .lockinfo asks for no password. Only the progress dialog is
		// added, the .lockinfo file goes away and the count drops back to zero.
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		a.findViewById(R.id.lockButton).performClick();
		Ui.settle(a);

		assertEquals(dialogs + 1, ShadowAlertDialog.getShownDialogs().size()); // the progress dialog alone
		assertTrue(locked()[0].getName().startsWith("a.txt."));
		assertFalse(new File(root, "a.txt.lockinfo").exists());
		assertEquals(0, FileItem.getUnlockedFiles(a));
	}

	@Test
	public void cancellingTheProgressDialogLetsTheLockEnd() throws Exception {
		// 8 MiB coded as a whole makes the lock last long enough to cancel it while the progress
		// dialog shows.
		Files.write(new File(root, "a.txt").toPath(), new byte[8 << 20]);
		DirectoryBrowser.getPrefs(a, Context.MODE_PRIVATE).edit().putBoolean("encodePartially", false).commit();
		Ui.check(a, "a.txt");
		a.findViewById(R.id.lockButton).performClick();
		Ui.type(R.id.passwordEdit, "pw");
		Ui.type(R.id.confirmPasswordEdit, "pw");
		Ui.ok().performClick();
		// Idling once lets the progress dialog appear before it is cancelled.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		Ui.settle(a);
		// Even after the cancel, the lock finishes with one locked file.
		assertEquals(1, locked().length);
	}

	@Test
	public void lockIconAndContextMenuActOnTheirFileAlone() throws Exception {
		Ui.check(a, "b.txt");
		// b.txt is checked, yet the row's lock icon locks a.txt alone, and b.txt stays unlocked.
		Ui.row(a, "a.txt").findViewById(R.id.row_lock).performClick();
		Ui.confirm(a, "pw");
		String prefix = datePrefix();
		assertEquals(Arrays.asList(prefix, "b.txt"), Ui.rows(a));

		Ui.contextMenu(a, "b.txt", "Lock");
		Ui.confirm(a, "pw");
		// b.txt gets the same prefix, so its row reads prefix #2. It is checked so the test can
		// show that Unlock from the menu acts only on the row it was opened for.
		Ui.check(a, prefix + " #2");
		Ui.contextMenu(a, prefix, "Unlock");
		Ui.type(R.id.passwordEdit, "pw");
		Ui.accept(a);
		assertEquals(Arrays.asList("a.txt", prefix + " #2"), Ui.rows(a));
	}

	@Test
	public void sessionPasswordShowsOriginalNamesUntilResume() throws Exception {
		lock("a.txt", "pw");
		a.findViewById(R.id.passwordButton).performClick();
		// OK reads Clear while the field is empty and Set once a password is typed. A session
		// password shows locked rows under their decoded names.
		assertEquals("Clear", Ui.ok().getText().toString());
		Ui.type(R.id.passwordEdit, "pw");
		assertEquals("Set", Ui.ok().getText().toString());
		Ui.accept(a);
		assertEquals(Arrays.asList("a.txt", "b.txt"), Ui.rows(a));

		// Pausing and resuming drops the session password, so the prefix shows again.
		Ui.controller.pause().resume();
		Ui.settle(a);
		assertEquals(Arrays.asList(datePrefix(), "b.txt"), Ui.rows(a));
	}
}
