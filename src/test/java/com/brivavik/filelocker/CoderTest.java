/*
 * Plain JUnit tests of Coder: a file name that round-trips through encodeName and decodeName, and
 * partial file coding on each side of the three-KiB boundary. Coder keeps its last result, and
 * toString reads it back.
 */
package com.brivavik.filelocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void namesWithCharactersOutsideTheAlphabetRoundTrip() throws Exception {
		String name = "Фото 2024_05 (1).jpg";
		Coder coder = new Coder("pw");
		coder.encodeName(name);
		String encoded = coder.toString();
		// The encoded name may only use letters, digits, # and the dot, whatever characters the
		// input had.
		assertTrue(encoded, encoded.matches("[a-zA-Z0-9#.]+"));
		coder.decodeName(encoded);
		assertEquals(name, coder.toString());
	}

	@Test
	public void partialEncodingKeepsTheMiddleFromThreeKiBOn() throws Exception {
		// One byte under 3 KiB, the middle is coded with the rest. From 3 KiB on, the part between
		// the first and last KiB is left as is, while the last KiB is coded in both cases.
		for (int len : new int[] { 3 * 1024 - 1, 3 * 1024 }) {
			byte[] data = new byte[len];
			Arrays.fill(data, (byte)7);
			File f = tmp.newFile();
			Files.write(f.toPath(), data);
			new Coder("pw").codeFile(f, true, true);
			byte[] coded = Files.readAllBytes(f.toPath());

			boolean middleKept = Arrays.equals(Arrays.copyOfRange(data, 1024, len - 1024), Arrays.copyOfRange(coded, 1024, len - 1024));
			assertEquals(len >= 3 * 1024, middleKept);
			assertFalse(Arrays.equals(Arrays.copyOfRange(data, len - 1024, len), Arrays.copyOfRange(coded, len - 1024, len)));
			// Coding again with the same password and the second flag false gives back the
			// original bytes.
			new Coder("pw").codeFile(f, false, true);
			assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		}
	}
}
