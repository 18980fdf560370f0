/*
 * Tests of FileItem locking on temporary files: the row text of a locked item, and the .lockinfo
 * file that unlocking writes to keep the settings for a later relock.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileItemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FileItem lock(String name, boolean encodeName, boolean partially) throws Exception {
		FileItem.Info info = new FileItem.Info();
		// A null encodedName keeps the plain name, as the second assertion below shows.
		info.encodedName = encodeName ? "" : null;
		info.encodePartially = partially;
		info.password = "pw";
		FileItem item = new FileItem(tmp.newFile(name));
		item.lockFile(info);
		// Rebuilding from getNewFile gives an item for the file as it lies on disk after locking.
		return new FileItem(item.getNewFile());
	}

	@Test
	public void lockedRowShowsTheDatePrefixOrTheKeptName() throws Exception {
		// With an encoded name, the row shows only three groups of digits joined by dashes.
		assertTrue(lock("a.txt", true, true).toString().matches("\\d+-\\d+-\\d+"));
		assertEquals("b.txt", lock("b.txt", false, true).toString());
	}

	@Test
	public void infoFileKeepsPasswordSettingsAndStoredName() throws Exception {
		FileItem encoded = lock("a.txt", true, true);
		encoded.unlockFile(new Coder("pw"), true);
		FileItem.Info info = new FileItem(encoded.getNewFile()).loadInfo();
		String name = encoded.getFile().getName();
		// The stored encoded name is the locked file's name up to and including its first dot.
		assertEquals(name.substring(0, name.indexOf('.') + 1), info.encodedName);
		assertEquals("pw", info.password);
		assertTrue(info.encodePartially);

		// With the name kept and the whole file coded, no encoded name is stored and
		// encodePartially is false.
		FileItem kept = lock("b.txt", false, false);
		kept.unlockFile(new Coder("pw"), true);
		info = new FileItem(kept.getNewFile()).loadInfo();
		assertNull(info.encodedName);
		assertEquals(false, info.encodePartially);
	}
}
