/*
 * Reversibly transforms file names and contents with a password. Letters and digits in names are
 * shifted within a 62-symbol alphabet, and other characters are written as '#', a base-62 number
 * and '.'. Content bytes are shifted modulo 256, each result chained to the previous one. The
 * instance also serves as a char buffer, filled by add and read back by toString.
 */
package com.brivavik.filelocker;

import com.brivavik.MessageException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Coder {
	public static final String lockExt = ".filelocked";
	public static final String infoExt = ".lockinfo";
	public final char[] pwd;
	
	public static boolean isLocked(File file) {
		String nm = file.getName().toLowerCase();
		return nm.endsWith(lockExt);
	}
	
	public Coder(String p) {
		pwd = p.toCharArray();
	}
	
	private char[] chars;
	private int start;
	private int pos;
	
	public void assign(char[] chars, int pos) {
		this.chars = chars;
		reset(pos);
	}
	
	public void reset(int pos) {
		start = pos;
		this.pos = pos;
	}
	
	public void add(char ch) {
		chars[pos++] = ch;
	}

	public String toString() {
		return new String(chars, start, pos-start);
	}
	
	// ///////////////////////// Constants ///////////////////////
	private static final int NV1 = 26, NV2 = 10, NV0 = NV1;
	public static final int NV = NV0+NV1+NV2;
	
	private static final int[] hashes = new int[] { 1, 3, 7, 13, 17, 23 };
	
	// ///////////////////////////// Base functions ////////////////////
	
	private static int charV(char ch) {
		if ('a' <= ch && ch <= 'z')
			return ch - 'a';
		else if ('A' <= ch && ch <= 'Z')
			return ch - 'A' + NV0;
		else if ('0' <= ch && ch <= '9')
			return ch - '0' + NV0 + NV1;
		else
			return -1;
	}

	public static char Vchar(int v) throws MessageException {
		if (0 <= v && v < NV0)
			return (char)(v + 'a');
		else if (NV0 <= v && v < NV0 + NV1)
			return (char)(v - NV0 + 'A');
		else if (NV0 + NV1 <= v && v < NV0 + NV1 + NV2)
			return (char)(v - NV0 - NV1 + '0');
		else
			throw new MessageException("Incorrect sum value.");
	}

	/**
	 * Writes v in base NV, least significant digit first, and writes nothing for zero; for example
	 * 100 gives 38 then 1, so 'M' then 'b'.
	 */
	public void encodeV(int v) throws MessageException {
		while (v != 0) {
			add(Vchar(v % NV));
			v /= NV;
		}
	}

	public int decodeV() {
		int v = 0;
		int m = 1;
		while (true) {
			char ch = chars[pos++];
			if (ch == '.')
				break;
			v += m * charV(ch);
			m *= NV;
		}
		return v;
	}
	
	// ///////////////////////// Encode/Decode filename for encrypting ////////////
	public void encodeName(String name) throws MessageException {
		final int len = name.length();
		assign(new char[len*10], 0);
		int prev = 0;
		
		for (int i = 0; i < len; i++) {
			// Only the low byte of each password char is used, cycling by character index.
			int key = pwd[i % pwd.length] & 0xFF;
			int v = charV(name.charAt(i));
			if (v >= 0) {      // чистое имя
				// Example: a first char 'a' (0) with key 100 gives (0+100+0)%62 = 38, written as
				// 'M', and 38 becomes prev.
				prev = v = (v + key + prev) % NV;
				add(Vchar(v));
			}
			else {             // иероглифы или неизвестные спецсимволы 2 символа
				                // формат - # сумма .
				prev = v = name.charAt(i) + key + prev;
				add('#');
				encodeV(v);
				add('.');
			}
		}
	}
	
	public void decodeName(String name) throws MessageException {
		assign(name.toCharArray(), 0);
		char[] res = new char[chars.length];
		int n = 0;
		int prev = 0;
		// n counts output characters, so the key index matches encodeName's i even when one escape
		// spans several input chars.
		while (pos < chars.length) { 
			int key = pwd[n % pwd.length] & 0xFF;
			char ch = chars[pos++];
			int p;
			if (ch != '#') { // чистое имя
				int v = charV(ch);
				p = v;
				v -= key + prev;
				// prev keeps the encoded value p. Example: 'M' is 38, and 38-(100+0) = -62, plus
				// 62 gives 0, so 'a' comes back.
				while (v < 0)
					v += NV;
				res[n++] = Vchar(v);
			} else { // иероглифы или неизвестные спецсимволы
				int v = decodeV();
				p = v;
				v -= key + prev;
				res[n++] = (char)v;
			}
			prev = p;
		}
		
		chars = res;
		reset(0);
		this.pos = n;
	}

	// ///////////////////////////// Calc hash ////////////////////
	
	public int calcHash() {
		// Weighted sum of the password chars starting from 343, cut to its last four decimal
		// digits; the password "a" (97) gives 440.
		int len = pwd.length;
		int h = 343;
		for (int i = 0; i < len; i++)
			h += pwd[i] * hashes[i % hashes.length];   
		return h % 10000;
	}
	
	// ///////////////////////////// Encode/Decode block for encrypting ////////////////////
	public void encode(byte[] arr, int len) {
		// The key index and prev restart on every call, so codeFile transforms each buffer on its
		// own and decoding needs the same block boundaries.
		int prev = 0;
		for (int i = 0; i < len; i++) {
			int key = pwd[i % pwd.length] & 0xFF;
			// prev keeps the unmasked sum, but results are cut to eight bits, so only prev modulo
			// 256 matters and decode can chain on the stored byte.
			arr[i] = (byte) ((prev = (arr[i] + key + prev)) & 0xFF);
		}
	}

	public void decode(byte[] arr, int len) {
		int prev = 0;
		for (int i = 0; i < len; i++) {
			int key = pwd[i % pwd.length] & 0xFF;
			int v = arr[i];
			int p = v;
			v -= key + prev;
			while (v < 0)
				v += 0x100;
			arr[i] = (byte) v;
			prev = p;
		}
	}
	
	private static final int BUFFER_SIZE = 1024;

	// /////////////////////// Encode/Decode file for encrypting //////////
	public void codeFile(File file, boolean encode, boolean partially) throws MessageException {
		byte[] buffer = new byte[BUFFER_SIZE];
		RandomAccessFile f = null;

		try {
			f = new RandomAccessFile(file, "rw");
			long length = f.length();
			// When partially is false, or the file is under 3072 bytes, the whole file is
			// transformed. Otherwise only the first and last 1024 bytes are, and the middle stays
			// as it is.
			if (!partially || length < 3*BUFFER_SIZE) {
				long pos = 0;
				int bufLen;
				while ((bufLen = f.read(buffer)) > 0) {
					if (encode)
						encode(buffer, bufLen);
					else
						decode(buffer, bufLen);
					// read advanced the pointer, so seek back and overwrite this block in place.
					f.seek(pos);
					f.write(buffer, 0, bufLen);
					pos += bufLen;
				}
			} else {
				f.seek(0);
				
				int bufLen;
				bufLen = f.read(buffer);
				if (encode)
					encode(buffer, bufLen);
				else
					decode(buffer, bufLen);
				
				f.seek(0);
				f.write(buffer, 0, bufLen);

				// length is at least 3072 here, so head and tail never overlap; a 5000-byte file
				// changes bytes 0-1023 and 3976-4999.
				f.seek(length - BUFFER_SIZE);
				
				bufLen = f.read(buffer);

				if (encode)
					encode(buffer, bufLen);
				else
					decode(buffer, bufLen);

				f.seek(length - BUFFER_SIZE);
				f.write(buffer, 0, bufLen);
			}
			f.close();
		} catch (IOException e) {
			try {
				if (f != null) f.close();
			} catch (IOException e1) {
			}
			throw new MessageException(e);
		}
	}

	public static boolean isInfoExt(File file) {
		String nm = file.getName().toLowerCase();
		return nm.endsWith(infoExt);
	}
}
