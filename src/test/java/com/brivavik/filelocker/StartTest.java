/*
 * Checks a plain launch: the title is the storage root's absolute path, folders come before files,
 * .lockinfo files are hidden, and the ad container holds an AdView.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;

import com.google.ads.AdView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensStorageWithFoldersFirstAndInfoFilesHidden() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music").mkdir();
		new File(root, "b.txt").createNewFile();
		new File(root, "A.txt").createNewFile();
		new File(root, "A.txt.lockinfo").createNewFile();

		DirectoryBrowser a = Ui.launch(Ui.launcher());

		assertEquals(root.getAbsolutePath(), a.getTitle().toString());
		assertEquals(Arrays.asList("Music", "A.txt", "b.txt"), Ui.rows(a));
		// Only checks that an AdView was put first in the container.
		assertTrue(((ViewGroup)a.findViewById(R.id.adsContainer)).getChildAt(0) instanceof AdView);
	}
}
