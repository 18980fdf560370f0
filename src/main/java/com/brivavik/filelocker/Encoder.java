/*
 * Locks a file in place. load reads up to 1024 bytes from the start and 1024 from the end into
 * fields. encode then renames the file to a free lock name. save encodes those blocks with hashPwd
 * and swaps two bytes in each for fixed markers. The swapped bytes are kept in the header, which
 * also holds the original name and pwd, and the header is appended encoded with PRIMES. If saving
 * fails, the rename is reversed and undo restores the plain bytes and the original length.
 * loadInfo separately reads an info record written by Decoder.saveInfo.
 */
package com.brivavik.filelocker;

import com.brivavik.MessageException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Random;

public class Encoder extends EncoderBase {

    public Encoder() {
    }

    // HEADER
    private int prepareHeader(String encodeString, byte[] buffer) throws MessageException {
        // Fills the header from byte 8 onward. Bytes 0-3 get the header length and checksum last,
        // and bytes 4-7 are left for setMarkers.
        Random random = new Random();
        int i = 4 + 4;
        buffer[i++] = (byte) random.nextInt(256);
        buffer[i++] = (byte) random.nextInt(256);
        buffer[i++] = (byte) random.nextInt(256);
        buffer[i++] = HEADER_VERSION;
        buffer[i++] = (byte) random.nextInt(256);  // reserved
        // encodeString here is the original file name passed by save, not the user's lock name.
        i = fillBuffer(buffer, encodeString, i);
        buffer[i++] = (byte) random.nextInt(256);  // reserved
        i = fillBuffer(buffer, pwd, i);
        // The checksum covers byte 8 up to the end of the password, so bytes 4-7 can still change
        // afterwards. Example: a name of "a.txt" and a password of "pw" end at i = 23, so bytes
        // 0-1 become 0 and 23.
        int checkSum = calcCheckSum(buffer, 8, i - 8);
        buffer[0] = (byte) (i / 256);
        buffer[1] = (byte) (i % 256);
        buffer[2] = (byte) (checkSum / 256);
        buffer[3] = (byte) (checkSum % 256);
        // The full 512 bytes are always returned. This keeps the trailer a fixed size, which
        // Decoder subtracts from the file length.
        return HEADER_SIZE;
    }

    /**
     * Parses the layout built by Decoder.prepareInfo. Returns null when the three leading fixed
     * bytes differ.
     */
    private static LockedInfo analyseInfo(byte[] buffer) {
        int i = 0;
        if (buffer[i++] != (byte)0xd9
            || buffer[i++] != 0x1b
            || buffer[i++] != (byte)0x92) {
            return null;
        }
        // These skip the two random bytes.
        ++i;
        ++i;
        LockedInfo info = new LockedInfo();
        int len = buffer[i++];
        if (len >= 0) {
            info.encodedName = new String(buffer, i, len);
            i += len;
        } else {
            info.encodedName = null;
        }
        ++i;  // reserved
        len = buffer[i++];
        if (len >= 0) {
            info.password = new String(buffer, i, len);
            i += len;
        } else {
            info.password = null;
        }
        ++i;  // reserved
        info.encodePartially = buffer[i++] == 0x0d;
        return info;
    }

    // BUFFERS

    private byte[] bufferOut = new byte[BUFFER_SIZE];

    /**
     * These hold the plain bytes as read, so undo can restore them after a failed save.
     */
    private byte[] buffer0 = new byte[BUFFER_SIZE];
    private byte[] buffer1 = new byte[BUFFER_SIZE];
    /**
     * Holds the header from prepareHeader plus, at bytes 4-7, the encoded bytes that setMarkers
     * displaces.
     */
    private byte[] bufferH = new byte[HEADER_SIZE];
    private byte[] bufferI = new byte[BUFFER_SIZE];

    /**
     * This is the original file size. save checks that the encoded blocks end there, and undo
     * truncates back to it.
     */
    private long length;
    private boolean isDoubleSize;
    private int bufLen0;
    private int bufLen1;

    /**
     * Example: a 1500-byte file gives bufLen0 = 1024 and bufLen1 = 476, read contiguously. A
     * 10000-byte file gives bytes 0-1023 and 8976-9999.
     */
    private void load(RandomAccessFile file) throws IOException {
        length = file.length();
        isDoubleSize = length >= 2 * BUFFER_SIZE;
        if (isDoubleSize) {
            file.seek(0);
            bufLen0 = readBuffer(file, buffer0, BUFFER_SIZE);
            file.seek(length - BUFFER_SIZE);
            bufLen1 = readBuffer(file, buffer1, BUFFER_SIZE);
        } else {
            file.seek(0);
            bufLen0 = readBuffer(file, buffer0, Math.min((int) length, BUFFER_SIZE));
            if (length > BUFFER_SIZE) {
                bufLen1 = readBuffer(file, buffer1, Math.min((int) length - BUFFER_SIZE, BUFFER_SIZE));
            } else {
                bufLen1 = 0;
            }
        }
        if (file.getFilePointer() != length) {
            throw new IOException("Invalid RandomAccessFile operation");
        }
    }

    /**
     * Moves the encoded bytes at pos and pos + 1 into the same slots of bufferH, then writes the
     * two marker values over them. It must run after encodeBuffer and before bufferOut is reused.
     */
    private void setMarkers(int pos, int first, int second) {
        bufferH[pos] = bufferOut[pos];
        bufferOut[pos] = (byte) first;
        ++pos;
        bufferH[pos] = bufferOut[pos];
        bufferOut[pos] = (byte) second;

    }

    private void save(RandomAccessFile file, String encodeString) throws IOException, MessageException {
        int headerLen = prepareHeader(encodeString, bufferH);
        if (isDoubleSize) {
            file.seek(0);
            encodeBuffer(buffer0, bufferOut, bufLen0, hashPwd);
            // Block 0 uses slots 4-5 and block 1 uses slots 6-7, so both pairs fit in header bytes
            // 4-7 without overlap.
            setMarkers(4, 0x78, 0x0d);
            file.write(bufferOut, 0, bufLen0);
            file.seek(length - BUFFER_SIZE);
            encodeBuffer(buffer1, bufferOut, bufLen1, hashPwd);
            setMarkers(6, 0x61,0xc7);
            file.write(bufferOut, 0, bufLen1);
        } else {
            file.seek(0);
            if (bufLen0 > 0) {
                encodeBuffer(buffer0, bufferOut, bufLen0, hashPwd);
                // A block shorter than 8 bytes gets no markers.
                if (bufLen0 >= 8) {
                    setMarkers(4, 0x78, 0x0d);
                }
                file.write(bufferOut, 0, bufLen0);
                if (bufLen1 > 0) {
                    encodeBuffer(buffer1, bufferOut, bufLen1, hashPwd);
                    if (bufLen1 >= 8) {
                        setMarkers(6, 0x61,0xc7);
                    }

                    file.write(bufferOut, 0, bufLen1);
                }
            }
        }

        // Both branches must end at length, so the header lands directly after the data.
        if (file.getFilePointer() != length) {
            throw new IOException("Invalid RandomAccessFile operation");
        }
        // The header is encoded only after both setMarkers calls, so the displaced bytes go into
        // it.
        encodeBuffer(bufferH, bufferOut, headerLen, PRIMES);
        file.write(bufferOut, 0, headerLen);
        file.close();
    }

    private void undo(RandomAccessFile file) throws IOException {
        // Drops any header already appended before the plain blocks are written back.
        file.setLength(length);
        if (isDoubleSize) {
            file.seek(0);
            file.write(buffer0, 0, bufLen0);
            file.seek(length - BUFFER_SIZE);
            file.write(buffer1, 0, bufLen1);
        } else {
            file.seek(0);
            if (bufLen0 > 0) {
                file.write(buffer0, 0, bufLen0);
                if (bufLen1 > 0) {
                    file.write(buffer1, 0, bufLen1);
                }
            }
        }
        file.close();
    }

    /**
     * Null keeps the source name minus its extension, and empty uses the current date as
     * year-month-day with no zero padding. A name ending in "." loses its extension, and any other
     * value is used as given. On a clash it tries "name #2" through "name #9998" before giving up.
     */
    private File generateFileName(File f, String encodeString) throws MessageException {
        String name;
        if (encodeString == null) {
            name = nameWithoutExtension(f.getName());
        } else if (encodeString.length() == 0) {
            Date date = new Date(System.currentTimeMillis());
            name = Integer.toString(1900 + date.getYear()) + "-" + Integer.toString(1 + date.getMonth()) + "-" + Integer.toString(date.getDate());
        } else if (encodeString.endsWith(".")) {
            name = nameWithoutExtension(encodeString);
        } else {
            name = encodeString;
        }
        String lockName = name + lockExt;
        final int MAX_NUM = 10000;
        for (int i = 2; i < MAX_NUM; i++) {
            File result = new File(f.getParent(), lockName);
            if (!result.exists()) {
                return result;
            }
            lockName = name + " #" + Integer.toString(i) + lockExt;
        }
        throw new MessageException("File already exists " + name);
    }

    public File encode(File f, String encodeString) throws MessageException {
        try {
            RandomAccessFile randomFile = new RandomAccessFile(f, "r");
            try {
                load(randomFile);
            } finally {
                randomFile.close();
            }
            File resultF = generateFileName(f, encodeString);
            if (!f.renameTo(resultF)) {
                throw new IOException("Invalid file access " + f.getName());
            }
            try {
                randomFile = new RandomAccessFile(resultF, "rw");
                try {
                    // f still holds the pre-rename name, and that name is what the header stores
                    // for Decoder.
                    save(randomFile, f.getName());
                    return resultF;
                } finally {
                    randomFile.close();
                }
            } catch (IOException | MessageException e) {
                // Rolls back in the reverse order of the work: the name first, then the contents.
                if (!resultF.renameTo(f)) {
                    throw new IOException("Invalid file access " + resultF.getName());
                }
                randomFile = new RandomAccessFile(f, "rw");
                try {
                    undo(randomFile);
                } finally {
                    randomFile.close();
                }
                throw e;
            }
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }

    /**
     * Returns null when no info file exists beside f.
     */
    public LockedInfo loadInfo(File f) throws MessageException {
        File infoF = new File(f.getAbsolutePath() + infoExt);
        if (!infoF.exists()) {
            return null;
        }
        try {
            RandomAccessFile randomFile = new RandomAccessFile(infoF, "r");
            try {
                // The whole info file is read into bufferI, which holds BUFFER_SIZE bytes.
                int len = (int)randomFile.length();
                readBuffer(randomFile, bufferI, len);
                decodeBuffer(bufferI, bufferOut, len, PRIMES);
                return analyseInfo(bufferOut);
            } finally {
                randomFile.close();
            }
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }
}
