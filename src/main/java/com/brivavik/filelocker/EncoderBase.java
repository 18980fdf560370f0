/*
 * Holds the password state and the byte routines that Encoder and Decoder share. setPassword
 * derives hashPwd from pwd, and the encode and decode routines use it for the file blocks and
 * PRIMES for the header and info records. encodeBuffer and decodeBuffer are exact inverses modulo
 * 256. calcCheckSum, fillBuffer and readBuffer support the header format and full reads. The
 * static helpers classify file names by their extension.
 */
package com.brivavik.filelocker;

import com.brivavik.MessageException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/*
 Locks a file by encoding up to 1K at its beginning and 1K at its end with the
 password hash, and appending a 512 byte header encoded with PRIMES that holds
 the original file name and the password.
*/
public abstract class EncoderBase {

    public static final String lockExt = ".filelock";
    public static final String lock2Ext = ".filelocked";
    public static final String infoExt = ".flinfo";

    /**
     * Both are set together by setPassword. The password must not be empty, because the codec
     * takes i % hashPwd.length.
     */
    protected String pwd;
    protected int[] hashPwd;
    protected static final int HEADER_VERSION = 1;
    protected static final int BUFFER_SIZE = 1024;
    protected static final int HEADER_SIZE = 512;
    /**
     * Also used directly as the fixed key for headers and info records.
     */
    protected static final int[] PRIMES = new int[] {23, 41, 3, 29, 17, 37, 7, 13, 47, 31, 1, 53};

    protected EncoderBase() {
    }

    /**
     * Example: 'a' (97) at index 0 gives 97 * 23 = 2231, and 2231 & 0xff = 183.
     */
    protected void setPassword(String newPwd) {
        pwd = newPwd;
        final char[] pwdChars = pwd.toCharArray();
        hashPwd = new int[pwdChars.length];
        for (int i = pwdChars.length; --i >= 0; ) {
            hashPwd[i] = (pwdChars[i] * PRIMES[i % PRIMES.length]) & 0xff;
        }
    }

    public static boolean isLockExt(File f) {
        return isLock1Ext(f) || isLock2Ext(f);
    }

    public static boolean isLock1Ext(File f) {
        return f.getName().toLowerCase(Locale.ENGLISH).endsWith(lockExt);
    }

    public static boolean isLock2Ext(File f) {
        return f.getName().toLowerCase(Locale.ENGLISH).endsWith(lock2Ext);
    }

    public static boolean isInfoExt(File f) {
        return f.getName().toLowerCase(Locale.ENGLISH).endsWith(infoExt);
    }

    /**
     * Example: "a.b.txt" becomes "a.b", and a name with no dot is returned unchanged.
     */
    public static String nameWithoutExtension(String name) {
        int idx = name.lastIndexOf('.');
        return idx >= 0 ? name.substring(0, idx) : name;
    }

    /**
     * Maps a signed byte to 0-255, so -1 becomes 255.
     */
    public static int ubyte(byte b) {
        return b < 0 ? b + 256 : b;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. Reaching end of file
     * before len bytes throws an IOException.
     */
    protected static int readBuffer(RandomAccessFile randomFile, byte[] buffer, int len) throws IOException {
        int t;
        int rd = 0;
        while (rd < len) {
            t = randomFile.read(buffer, rd, len - rd);
            if (t < 0) {
                throw new IOException("End of file reached");
            }
            rd += t;
        }
        if (rd != len) {
            throw new IOException("Invalid RandomAccessFile operation");
        }
        return len;
    }

    /**
     * Works on signed bytes, with weights 7 and 3 chosen by the parity of the remaining count.
     * Example: bytes {1, 2} give 1 * 7 = 7, then 2 * 3 + 7 = 13.
     */
    protected static int calcCheckSum(byte[] buffer, int pos, int count) {
        int checkSum = 0;
        while (--count >= 0) {
            checkSum = (buffer[pos++] * (count % 2 == 0 ? 3 : 7) + checkSum) % 1000000;
        }
        checkSum %= 65536;
        return checkSum;
    }

    /**
     * Writes a length byte, or -1 for null, then the bytes in the default charset, and returns the
     * next free position. Example: "ab" at position 13 fills bytes 13-15 and returns 16.
     */
    protected static int fillBuffer(byte[] buffer, String text, int pos) throws MessageException {
        if (text == null) {
            if (pos + 1 > buffer.length) {
                throw new MessageException("String to long");
            }
            buffer[pos++] = -1;
        } else {
            final byte[] textB = text.getBytes();
            if (textB.length + pos + 1 > buffer.length) {
                throw new MessageException("String to long");
            }
            buffer[pos++] = (byte) textB.length;
            for (int i = 0; i < textB.length; i++) {
                buffer[pos++] = textB[i];
            }
        }
        return pos;
    }

    // Each byte gets the hash value and the running sum of the previous encoded values added.
    protected static void encodeBuffer(byte[] in, byte[] out, int len, int[] hashPwd) {
        // Example: input {1, 2} with hash {10} gives 11, then 2 + 10 + 11 = 23.
        int prevChar = 0;
        for (int i = 0; i < len; i++) {
            int v = in[i];
            v += hashPwd[i % hashPwd.length] + prevChar;
            prevChar = v;
            out[i] = (byte) (v & 0xff);
        }
    }

    // Reverses encodeBuffer.
    protected static void decodeBuffer(byte[] in, byte[] out, int len, int[] hashPwd) {
        // Subtracting the previous encoded byte undoes the running sum, because that byte equals
        // the running sum modulo 256. Example: from {11, 23}, 11 - 10 - 0 = 1 and 23 - 10 - 11 =
        // 2.
        int prevChar = 0;
        for (int i = 0; i < len; i++) {
            int v = in[i];
            int t = v;
            v -= hashPwd[i % hashPwd.length] + prevChar;
            // The value cannot fall below -510, so this loops at most twice.
            while (v < 0) {
                v += 256;
            }
            out[i] = (byte) v;
            prevChar = t;
        }
    }
}
