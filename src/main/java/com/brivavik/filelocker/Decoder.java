/*
 * Unlocks a file that Encoder locked. load reads the encoded first and last blocks and the
 * 512-byte trailer header into instance fields. The header is then decoded with PRIMES, and
 * analyseHeader checks its layout and checksum and stores the original name and password. Only
 * when that password equals pwd is the file renamed to its stored name. save then decodes the
 * blocks in place and truncates the header. If that fails, undo restores the locked bytes. load
 * must run before save or undo because they share length, the bufLen fields and the buffers.
 */
package com.brivavik.filelocker;

import com.brivavik.MessageException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class Decoder extends EncoderBase {

    public Decoder() {
    }

    // HEADER
    private String fileOriginalName;
    /**
     * Both strings are filled by analyseHeader and become null when their stored length byte is
     * negative.
     */
    private String filePassword;

    /**
     * Expects an already decoded header. Bytes 0-1 hold the header length and bytes 2-3 the
     * checksum, both big-endian. Bytes 4-7 hold the bytes displaced by Encoder.setMarkers, so they
     * are skipped here and the walk starts at byte 8.
     */
    private void analyseHeader(byte[] buffer) throws MessageException {
        int i = 4 + 4;
        i += 3;  // random
        if (buffer[i++] != HEADER_VERSION) {
            throw new MessageException("Locked file is corrupted or invalid version");
        }
        ++i;  // reserved
        // Example: bytes 0x01, 0x2C give 1 * 256 + 44 = 300.
        int headerLen = ubyte(buffer[0]) * 256 + ubyte(buffer[1]);
        int checkSum = ubyte(buffer[2]) * 256 + ubyte(buffer[3]);
        if (headerLen > buffer.length || checkSum != calcCheckSum(buffer, 8, headerLen - 8)) {
            throw new MessageException("Locked file is corrupted");
        }
        // The length byte is signed, and fillBuffer writes -1 for a null string.
        int len = buffer[i++];
        if (len >= 0) {
            fileOriginalName = new String(buffer, i, len);
            i += len;
        } else {
            fileOriginalName = null;
        }
        ++i;   // reserved
        len = buffer[i++];
        if (len >= 0) {
            filePassword = new String(buffer, i, len);
            i += len;
        } else {
            filePassword = null;
        }
        // The walk must land exactly on the stored header length, so a damaged length byte is
        // caught even when the checksum matches.
        if (i != headerLen) {
            throw new MessageException("Locked file is corrupted");
        }
    }

    /**
     * Builds an info record in the layout Encoder.analyseInfo parses: three fixed bytes, two
     * random bytes, the length-prefixed name, a random byte, the length-prefixed password, a
     * random byte and a flag byte. Returns the number of bytes used.
     */
    private static int prepareInfo(byte[] buffer, LockedInfo info) throws MessageException {
        Random random = new Random();
        int i = 0;
        buffer[i++] = (byte)0xd9;
        buffer[i++] = (byte)0x1b;
        buffer[i++] = (byte)0x92;
        buffer[i++] = (byte) random.nextInt(256);
        buffer[i++] = (byte) random.nextInt(256);
        i = fillBuffer(buffer, info.encodedName, i);
        buffer[i++] = (byte) random.nextInt(256);
        i = fillBuffer(buffer, info.password, i);
        buffer[i++] = (byte) random.nextInt(256);
        // analyseInfo reads only 0x0d as true.
        buffer[i++] = info.encodePartially ? (byte) 0x0d : (byte) 0x4b;
        return i;
    }

    // BUFFERS

    private byte[] bufferOut = new byte[BUFFER_SIZE];

    /**
     * These hold the still-encoded blocks exactly as read, so undo can write them back. save first
     * patches bytes 4-5 and 6-7 into them.
     */
    private byte[] buffer0 = new byte[BUFFER_SIZE];
    private byte[] buffer1 = new byte[BUFFER_SIZE];
    /**
     * bufferH is the raw header from disk, and bufferHOut is its decoded form that analyseHeader
     * reads.
     */
    private byte[] bufferH = new byte[HEADER_SIZE];
    private byte[] bufferHOut = new byte[HEADER_SIZE];
    private byte[] bufferI = new byte[BUFFER_SIZE];

    /**
     * This is the data size without the trailing header, which is also the file size left after
     * save.
     */
    private long length;
    private boolean isDoubleSize;
    private int bufLen0;
    private int bufLen1;
    private int bufLenH;

    /**
     * Both branches leave the pointer at length, so the header is read right after the blocks and
     * must end exactly at end of file. Example: with 1500 data bytes, 1024 and then 476 bytes are
     * read contiguously.
     */
    private void load(RandomAccessFile file) throws IOException {
        length = file.length() - HEADER_SIZE;
        if (length < 0) {
            throw new IOException("Invalid filelocker file");
        }
        // For 10000 data bytes only bytes 0-1023 and 8976-9999 are encoded, and the middle is left
        // untouched.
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
        bufLenH = readBuffer(file, bufferH, HEADER_SIZE);
        if (file.getFilePointer() != file.length() || bufLenH != HEADER_SIZE) {
            throw new IOException("Invalid RandomAccessFile operation");
        }
    }

    /**
     * Decodes each block with hashPwd and writes it back where it was read. It then cuts the file
     * at length to drop the header.
     */
    private void save(RandomAccessFile file) throws IOException {
        if (isDoubleSize) {
            file.seek(0);
            // Encoder replaced these encoded bytes with marker values and kept the originals in
            // header bytes 4-5. They must be put back before decoding, or the running sum would go
            // wrong from this point on.
            buffer0[4] = bufferHOut[4];
            buffer0[5] = bufferHOut[5];
            decodeBuffer(buffer0, bufferOut, bufLen0, hashPwd);
            file.write(bufferOut, 0, bufLen0);
            file.seek(length - BUFFER_SIZE);
            buffer1[6] = bufferHOut[6];
            buffer1[7] = bufferHOut[7];
            decodeBuffer(buffer1, bufferOut, bufLen1, hashPwd);
            file.write(bufferOut, 0, bufLen1);
        } else {
            file.seek(0);
            if (bufLen0 > 0) {
                if (bufLen0 > 8) {
                    buffer0[4] = bufferHOut[4];
                    buffer0[5] = bufferHOut[5];
                }
                decodeBuffer(buffer0, bufferOut, bufLen0, hashPwd);
                file.write(bufferOut, 0, bufLen0);
                if (bufLen1 > 0) {
                    if (bufLen1 > 8) {
                        buffer1[6] = bufferHOut[6];
                        buffer1[7] = bufferHOut[7];
                    }
                    decodeBuffer(buffer1, bufferOut, bufLen1, hashPwd);
                    file.write(bufferOut, 0, bufLen1);
                }
            }
        }
        if (file.getFilePointer() != length) {
            throw new IOException("Invalid RandomAccessFile operation");
        }
        // Removing the trailing header leaves exactly the original file size.
        file.setLength(length);
        file.close();
    }

    /**
     * Rewrites the raw header at length, because save's setLength may already have cut it. It then
     * writes back the encoded blocks, so the file returns to its locked form.
     */
    private void undo(RandomAccessFile file) throws IOException {
        file.seek(length);
        file.write(bufferH, 0, bufLenH);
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
     * The password is checked before any rename or write, so a wrong password leaves the file
     * untouched. If save fails, the rename is reversed and undo runs before the IOException is
     * rethrown wrapped in a MessageException.
     */
    public File decode(File f) throws MessageException {
        try {
            RandomAccessFile randomFile = new RandomAccessFile(f, "r");
            try {
                load(randomFile);
            } finally {
                randomFile.close();
            }
            decodeBuffer(bufferH, bufferHOut, bufLenH, PRIMES);
            analyseHeader(bufferHOut);
            if (!filePassword.equals(pwd)) {
                throw new MessageException("Password is incorrect");
            }
            // The stored name is resolved in the locked file's own directory.
            File resultF = new File(f.getParent(), fileOriginalName);
            if (!f.renameTo(resultF)) {
                throw new IOException("Invalid file access " + f.getName());
            }
            try {
                randomFile = new RandomAccessFile(resultF, "rw");
                try {
                    save(randomFile);
                    return resultF;
                } finally {
                    randomFile.close();
                }
            } catch (IOException e) {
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
     * Reads only the header at the end of the file and returns the stored name when the password
     * matches. A mismatch or any failure gives null. This method shares the length, bufLenH and
     * bufferOut fields with decode.
     */
    public String decodeName(File f) {
        try {
            RandomAccessFile randomFile = new RandomAccessFile(f, "r");
            try {
                length = randomFile.length() - HEADER_SIZE;
                if (length < 0) {
                    throw new IOException("Invalid filelock file");
                }
                randomFile.seek(length);
                bufLenH = readBuffer(randomFile, bufferH, HEADER_SIZE);
            } finally {
                randomFile.close();
            }
            decodeBuffer(bufferH, bufferOut, bufLenH, PRIMES);
            analyseHeader(bufferOut);
            if (filePassword.equals(pwd)) {
                return fileOriginalName;
            }
        } catch (MessageException | IOException e) {
        }
        return null;
    }

    public void saveInfo(File f, LockedInfo info) throws MessageException {
        try {
            int len = prepareInfo(bufferI, info);
            // The record is encoded with PRIMES, not the password hash, so Encoder.loadInfo can
            // read it without a password.
            encodeBuffer(bufferI, bufferOut, len, PRIMES);
            RandomAccessFile infoF = new RandomAccessFile(f.getAbsolutePath() + infoExt, "rw");
            try {
                 infoF.write(bufferOut, 0, len);
                 // Cuts away any leftover tail from a longer earlier info file.
                 infoF.setLength(len);
            } finally {
                 infoF.close();
            }
        } catch (IOException e) {
            throw new MessageException(e);
        }
    }
}
