/*
 * Prints the title, the current tab tag, one line for each row with its checked state, kind and
 * text, and whether each of the five action buttons is enabled.
 */
package com.brivavik.filelocker;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher would and prints its main screen:
 * mvn test -Dtest=Start [-Dfolder=PATH]. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String folder = System.getProperty("folder");
		// Without -Dfolder it launches as the launcher would. With it, it sends a VIEW_ALL intent
		// for that path made absolute.
		DirectoryBrowser a = Ui.launch(folder == null ? Ui.launcher() : Ui.view("VIEW_ALL", new File(folder).getAbsolutePath()));
		System.out.println("Title: " + a.getTitle());
		System.out.println("Tab: " + Ui.tabs(a).getCurrentTabTag());
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileItem item = (FileItem)list.getAdapter().getItem(i);
			// A row counts as locked first, then as an unlocked file, else as a folder. getView
			// builds a fresh row view so its text can be read.
			System.out.println((item.isChecked() ? "[x] " : "[ ] ") + (item.isLocked() ? "locked   " : item.isFile() ? "unlocked " : "folder   ")
					+ ((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.row_tv)).getText());
		}
		for (int id : new int[] { R.id.selectAllCheck, R.id.passwordButton, R.id.lockButton, R.id.unlockButton, R.id.upFolderButton }) {
			View v = a.findViewById(id);
			// getResourceEntryName gives the id's name as it appears in resources, such as
			// lockButton.
			System.out.println(a.getResources().getResourceEntryName(id) + (v.isEnabled() ? ": enabled" : ": disabled"));
		}
	}
}
