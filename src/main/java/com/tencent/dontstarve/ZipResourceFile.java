/*
 * Finds the end-of-central-directory record in the file's tail, walks every central directory
 * entry, and reads each entry's local header to work out where its stored bytes begin. This fills
 * a name-to-entry map once, in the constructor. Later lookups are map reads, and the file stays
 * open until close.
 */
package com.tencent.dontstarve;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a zip's (the APK's) central directory so the start of an entry's data in the file can be
 * found without extracting it.
 */
public class ZipResourceFile {

    public static class ZipEntryRO {
        public String mFileName;
        /** Where the entry's data starts in the file. */
        public long mOffset;
    }

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_HEADER_SIZE = 30;

    private final RandomAccessFile mFile;
    private final Map<String, ZipEntryRO> mEntries = new HashMap<String, ZipEntryRO>();

    public ZipResourceFile(String apkPath) throws IOException {
        mFile = new RandomAccessFile(apkPath, "r");
        try {
            readCentralDirectory();
        } catch (IOException e) {
            // The file is closed before rethrowing, so a failed parse leaves no open handle.
            mFile.close();
            throw e;
        }
    }

    private void readCentralDirectory() throws IOException {
        long length = mFile.length();
        // The end record is 22 bytes plus a comment of at most 65535 bytes.
        int scan = (int) Math.min(length, 22 + 65535);
        byte[] tail = new byte[scan];
        mFile.seek(length - scan);
        mFile.readFully(tail);
        int eocd = -1;
        for (int i = scan - 22; i >= 0; i--) {
            if (le32(tail, i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("not a zip file");
        }
        // End-record fields: total entry count at +10, directory size at +12, directory offset at
        // +16.
        int count = le16(tail, eocd + 10);
        long dirSize = le32(tail, eocd + 12) & 0xffffffffL;
        long dirOffset = le32(tail, eocd + 16) & 0xffffffffL;
        byte[] dir = new byte[(int) dirSize];
        mFile.seek(dirOffset);
        mFile.readFully(dir);
        byte[] local = new byte[LOCAL_HEADER_SIZE];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            if (le32(dir, pos) != CENTRAL_SIGNATURE) {
                throw new IOException("bad central directory entry");
            }
            // Central entry layout: name length at +28, extra length at +30, comment length at
            // +32, local header offset at +42, and the name from +46.
            int nameLen = le16(dir, pos + 28);
            int extraLen = le16(dir, pos + 30);
            int commentLen = le16(dir, pos + 32);
            // le32 is signed, so the mask keeps offsets at or above 2 GB positive.
            long localOffset = le32(dir, pos + 42) & 0xffffffffL;
            ZipEntryRO entry = new ZipEntryRO();
            entry.mFileName = new String(dir, pos + 46, nameLen, StandardCharsets.UTF_8);
            mFile.seek(localOffset);
            mFile.readFully(local);
            // The local header's own name and extra lengths are used, because its extra field can
            // differ from the central one. For example, a header at 1000 with a 12-byte name and a
            // 4-byte extra gives data at 1000+30+12+4 = 1046.
            entry.mOffset = localOffset + LOCAL_HEADER_SIZE + le16(local, 26) + le16(local, 28);
            // A repeated name replaces the earlier entry.
            mEntries.put(entry.mFileName, entry);
            // Skips the fixed 46 bytes plus the three variable fields, e.g. 46+12+0+0 = 58 for a
            // 12-byte name with no extra or comment.
            pos += 46 + nameLen + extraLen + commentLen;
        }
    }

    private static int le16(byte[] b, int i) {
        // Masking with 0xff undoes the sign extension of bytes at or above 0x80 before they are
        // combined, low byte first.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    /**
     * Returns null for a name that is not in the directory.
     */
    public ZipEntryRO getEntry(String name) {
        return mEntries.get(name);
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            // nothing to release further
        }
    }
}
