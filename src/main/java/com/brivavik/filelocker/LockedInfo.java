/*
 * Holds one info record, filled by Encoder.analyseInfo.
 */
package com.brivavik.filelocker;

public class LockedInfo {
    public String encodedName;
    public String password;
    public boolean encodePartially;
};
