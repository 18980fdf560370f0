/*
 * Robolectric tests of the folder browser's navigation, filtered tabs, select-all cycle and view
 * intents, run against the emulated external storage root. Each test first creates files under
 * that root, then launches DirectoryBrowser through Ui and checks titles, row texts, button states
 * and toasts. Ui.controller holds the running activity, and the last test uses it to send a new
 * intent and to destroy the activity.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	File root = Environment.getExternalStorageDirectory();

	/**
	 * Sends a down event and then an up event, as a hardware Back press would.
	 */
	static void back(DirectoryBrowser a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static boolean enabled(DirectoryBrowser a, int id) {
		return a.findViewById(id).isEnabled();
	}

	@Test
	public void foldersOpenUpAndBackWalkTheHistoryThenExit() throws Exception {
		new File(root, "Music/Rock").mkdirs();
		// A VIEW_ALL intent for "/" must leave Up disabled.
		assertFalse(enabled(Ui.launch(Ui.view("VIEW_ALL", "/")), R.id.upFolderButton));
		// A missing folder opens its nearest existing ancestor: Music/Gone/Deeper does not exist,
		// so the title is Music.
		assertEquals("Music", Ui.launch(Ui.view("VIEW_ALL", root + "/Music/Gone/Deeper")).getTitle().toString());

		DirectoryBrowser a = Ui.launch(Ui.launcher());
		Ui.click(a, "Music");
		assertEquals(Arrays.asList("Rock"), Ui.rows(a));
		a.findViewById(R.id.upFolderButton).performClick();
		assertEquals(root.getPath(), a.getTitle().toString());
		// Up counts as a history step: the first Back undoes it and returns to Music, and the
		// second undoes the click into Music and returns to the root.
		back(a);
		assertEquals("Music", a.getTitle().toString());
		back(a);
		assertEquals(root.getPath(), a.getTitle().toString());
		// Once the history is empty, the first Back only shows a toast and the second finishes the
		// activity.
		back(a);
		assertEquals("Press key again to exit application", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void filteredTabsListFoldersHoldingAMatchAtAnyDepth() throws Exception {
		// Each match sits two folders deep, so a row can only come from a recursive search. Tab 1
		// matches report.pdf and a.pdf but no .txt file, tab 2 matches the .filelocked file, and
		// tab 3 matches g.txt through its .lockinfo partner.
		for (String f : new String[] { "deep/x/report.pdf", "plain/notes.txt", "a.pdf", "b.txt", "locks/y/f.txt.2000b.filelocked", "keys/z/g.txt", "keys/z/g.txt.lockinfo" }) {
			new File(root, f).getParentFile().mkdirs();
			new File(root, f).createNewFile();
		}
		DirectoryBrowser a = Ui.launch(Ui.launcher());
		Ui.tabs(a).setCurrentTab(1);
		// The filtered listing is not ready at once, and until it is, the first row is the
		// please-wait item.
		assertTrue(((FileItem)a.getListAdapter().getItem(0)).isPleaseWait());
		Ui.settle(a);
		assertEquals(Arrays.asList("deep", "a.pdf"), Ui.rows(a));
		assertFalse(enabled(a, R.id.upFolderButton));
		Ui.click(a, "deep");
		assertTrue(enabled(a, R.id.upFolderButton));

		// The test switches to tab 2 while inside deep, so Up brings the listing back to the root,
		// where only locks holds a locked file.
		Ui.tabs(a).setCurrentTab(2);
		a.findViewById(R.id.upFolderButton).performClick();
		Ui.settle(a);
		assertEquals(Arrays.asList("locks"), Ui.rows(a));
		Ui.tabs(a).setCurrentTab(3);
		Ui.settle(a);
		assertEquals(Arrays.asList("keys"), Ui.rows(a));
		Ui.click(a, "keys");
		Ui.click(a, "z");
		// Inside keys/z only g.txt shows, because its .lockinfo file is never a row.
		assertEquals(Arrays.asList("g.txt"), Ui.rows(a));
	}

	@Test
	public void selectAllStepsLockedUnlockedAllNoneAndButtonsFollow() throws Exception {
		new File(root, "l.txt.2000b.filelocked").createNewFile();
		new File(root, "u.txt").createNewFile();
		DirectoryBrowser a = Ui.launch(Ui.launcher());
		CheckBox selectAll = (CheckBox)a.findViewById(R.id.selectAllCheck);
		// Each click moves the select-all box one step through the cycle. The columns are the
		// toast text, then whether Lock is enabled, then whether Unlock is enabled. Lock follows
		// the unlocked u.txt being selected, and Unlock follows the locked l.txt.
		String[][] steps = { { "Locked files selected", "false", "true" }, { "Unlocked files selected", "true", "false" },
				{ "All files selected", "true", "true" }, { "All files unselected", "false", "false" } };
		for (String[] step : steps) {
			selectAll.performClick();
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1] + step[2], "" + enabled(a, R.id.lockButton) + enabled(a, R.id.unlockButton));
			// The row check of u.txt is visible exactly when u.txt is selected, so it matches the
			// Lock column.
			assertEquals(step[1], "" + (Ui.row(a, "u.txt").findViewById(R.id.row_check).getVisibility() == View.VISIBLE));
		}
		// After the full cycle nothing is selected, so the context menu alone turns Lock on and
		// off.
		Ui.contextMenu(a, "u.txt", "Check");
		assertTrue(enabled(a, R.id.lockButton));
		Ui.contextMenu(a, "u.txt", "Uncheck");
		assertFalse(enabled(a, R.id.lockButton));
		// The locked file's row shows l.txt, the part of its name before .2000b.filelocked.
		Ui.check(a, "l.txt");
		assertTrue(enabled(a, R.id.unlockButton));
	}

	@Test
	public void viewIntentsOpenTabAndFolderAndCloseSavesThem() throws Exception {
		new File(root, "sub").mkdir();
		// VIEW_LOCKED opens tab 2, and the folder "." lands on the storage root, as the title
		// shows.
		DirectoryBrowser a = Ui.launch(Ui.view("VIEW_LOCKED", "."));
		assertEquals(2, Ui.tabs(a).getCurrentTab());
		assertEquals(root.getPath(), a.getTitle().toString());

		// A new intent to the running activity switches both tab and folder without a relaunch.
		Ui.controller.newIntent(Ui.view("VIEW_DOCUMENTS", root + "/sub"));
		Ui.settle(a);
		assertEquals(1, Ui.tabs(a).getCurrentTab());
		assertEquals("sub", a.getTitle().toString());
		// Destroying the activity must save the tab and the folder, which the next plain launch
		// restores.
		Ui.controller.pause().stop().destroy();

		a = Ui.launch(Ui.launcher());
		assertEquals(1, Ui.tabs(a).getCurrentTab());
		assertEquals("sub", a.getTitle().toString());
	}
}
