/*
 * Loads a whole .lnk file into memory and decodes it in the constructor, so a parser that was
 * built always has a target. parse checks the header, skips the optional item ID list and reads
 * LinkInfo through parseLinkInfo. When that yields nothing, it reads the StringData fields and
 * joins them in combineFallback. Every read goes through readInt, readShort or the string readers,
 * which check offsets with checkRange and turn any bad offset into an IOException. Numbers are
 * little-endian. Strings are UTF-16LE or the ANSI code page, chosen by IS_UNICODE or by which
 * LinkInfo offset is used.
 */
package ru.talvovan.saharprom.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the target of a Windows shortcut (.lnk, MS-SHLLINK format). The target comes from the
 * LinkInfo structure: the network share name or the local base path, followed by the common path
 * suffix, e.g. "\\server\share\dir\file.docx". Shortcuts without LinkInfo fall back to the
 * working directory plus the relative path from the string data.
 */
public class LnkFileParser {

    private static final String TAG = "LNKP";

    /**
     * The header-size field must hold this value, and the optional structures start right after
     * it.
     */
    private static final int HEADER_SIZE = 0x4C;
    /**
     * Files above 1 MiB are rejected before reading, which also keeps the int cast in readAll in
     * range.
     */
    private static final int MAX_LNK_FILE_SIZE = 1024 * 1024;

    // LinkFlags
    private static final int HAS_LINK_TARGET_ID_LIST = 0x00000001;
    private static final int HAS_LINK_INFO = 0x00000002;
    private static final int HAS_NAME = 0x00000004;
    private static final int HAS_RELATIVE_PATH = 0x00000008;
    private static final int HAS_WORKING_DIR = 0x00000010;
    private static final int IS_UNICODE = 0x00000080;

    // LinkInfoFlags
    private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x00000001;
    private static final int COMMON_NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX = 0x00000002;

    /**
     * Code page of the non-Unicode strings (the shortcuts come from Russian Windows machines).
     */
    private static final String ANSI_CHARSET = "windows-1251";

    private final byte[] data;
    /**
     * Set only by parse. When parse throws, the constructor throws too, so no caller sees it
     * unset.
     */
    private String realFilename = null;

    public LnkFileParser(File lnkFile) throws IOException {
        if (lnkFile == null) {
            throw new IOException("no lnk file");
        }
        if (lnkFile.length() > MAX_LNK_FILE_SIZE) {
            throw new IOException("lnk file too large: " + lnkFile.length());
        }
        data = readAll(lnkFile);
        parse();
    }

    /**
     * Target path of the shortcut, never empty (the constructor fails otherwise).
     */
    public String getRealFilename() {
        return realFilename;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The file length only sizes the first buffer. Reading goes on until read returns 0 or
            // less, so a length that differs from the content does not matter.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 0));
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so the stream is released also when reading fails.
            in.close();
        }
    }

    private void parse() throws IOException {
        // The first four bytes are the header size. Shorter data or any other value is not a shell
        // link.
        if (data.length < HEADER_SIZE || readInt(0) != HEADER_SIZE) {
            throw new IOException("not a shell link");
        }
        // LinkFlags follow the 4-byte header size and the 16-byte class ID, hence offset 0x14.
        int linkFlags = readInt(0x14);
        boolean isUnicode = (linkFlags & IS_UNICODE) != 0;

        int pos = HEADER_SIZE;
        if ((linkFlags & HAS_LINK_TARGET_ID_LIST) != 0) {
            // The two-byte IDList size excludes the size field itself, hence the extra 2. The list
            // is skipped, not read.
            int idListSize = readShort(pos);
            pos += 2 + idListSize;
        }

        String fromLinkInfo = null;
        if ((linkFlags & HAS_LINK_INFO) != 0) {
            checkRange(pos, 4);
            // The LinkInfo size includes its own four bytes, so adding it moves pos to the start
            // of StringData.
            int linkInfoSize = readInt(pos);
            fromLinkInfo = parseLinkInfo(pos, linkInfoSize);
            pos += linkInfoSize;
        }

        // LinkInfo wins when it gives a non-empty path. StringData is read only otherwise.
        if (!isEmpty(fromLinkInfo)) {
            realFilename = fromLinkInfo;
            return;
        }

        // StringData: NAME_STRING, RELATIVE_PATH, WORKING_DIR, ... each is a character count
        // followed by the characters.
        String relativePath = null;
        String workingDir = null;
        if ((linkFlags & HAS_NAME) != 0) {
            // The name is not used, but its count must be read to reach the next string.
            pos = skipStringData(pos, isUnicode);
        }
        if ((linkFlags & HAS_RELATIVE_PATH) != 0) {
            relativePath = readStringData(pos, isUnicode);
            pos = skipStringData(pos, isUnicode);
        }
        if ((linkFlags & HAS_WORKING_DIR) != 0) {
            workingDir = readStringData(pos, isUnicode);
        }

        realFilename = combineFallback(workingDir, relativePath);
        // Neither source gave a path. Failing here keeps getRealFilename non-empty.
        if (isEmpty(realFilename)) {
            throw new IOException("no target in shell link");
        }
    }

    private String parseLinkInfo(int start, int linkInfoSize) throws IOException {
        checkRange(start, linkInfoSize);
        // The offsets read at +16, +20 and +24 are relative to the start of LinkInfo, so each is
        // added to start before reading.
        int headerSize = readInt(start + 4);
        int flags = readInt(start + 8);
        int localBasePathOffset = readInt(start + 16);
        int commonNetworkRelativeLinkOffset = readInt(start + 20);
        int commonPathSuffixOffset = readInt(start + 24);
        // A header size of 0x24 or more means the optional Unicode offsets at +28 and +32 are
        // present.
        boolean hasUnicodeOffsets = headerSize >= 0x24;

        String suffix = null;
        // The Unicode suffix is preferred. The ANSI suffix is read only when no Unicode one was
        // found.
        if (hasUnicodeOffsets) {
            int suffixUnicodeOffset = readInt(start + 32);
            if (suffixUnicodeOffset > 0) {
                suffix = readNullTerminated(start + suffixUnicodeOffset, true);
            }
        }
        if (suffix == null && commonPathSuffixOffset > 0) {
            suffix = readNullTerminated(start + commonPathSuffixOffset, false);
        }

        String base = null;
        // The network share name comes first. The local base path is used only when there is no
        // share or its name came back empty.
        if ((flags & COMMON_NETWORK_RELATIVE_LINK_AND_PATH_SUFFIX) != 0 && commonNetworkRelativeLinkOffset > 0) {
            base = parseNetName(start + commonNetworkRelativeLinkOffset);
        }
        if (isEmpty(base) && (flags & VOLUME_ID_AND_LOCAL_BASE_PATH) != 0) {
            if (hasUnicodeOffsets) {
                int localBasePathUnicodeOffset = readInt(start + 28);
                if (localBasePathUnicodeOffset > 0) {
                    base = readNullTerminated(start + localBasePathUnicodeOffset, true);
                }
            }
            if (isEmpty(base) && localBasePathOffset > 0) {
                base = readNullTerminated(start + localBasePathOffset, false);
            }
        }

        // Without a base the suffix alone is returned, possibly null or empty, which parse treats
        // as no LinkInfo result.
        if (isEmpty(base)) {
            return suffix;
        }
        return joinPath(base, suffix);
    }

    /**
     * NetName of the CommonNetworkRelativeLink structure, e.g. "\\server\share".
     */
    private String parseNetName(int start) throws IOException {
        checkRange(start, 20);
        int netNameOffset = readInt(start + 8);
        // A NetNameOffset above 0x14 means the structure is long enough to carry
        // NetNameOffsetUnicode at +20, hence the longer 28-byte check.
        if (netNameOffset > 0x14) {
            checkRange(start, 28);
            int netNameUnicodeOffset = readInt(start + 20);
            if (netNameUnicodeOffset > 0) {
                return readNullTerminated(start + netNameUnicodeOffset, true);
            }
        }
        if (netNameOffset <= 0) {
            return null;
        }
        return readNullTerminated(start + netNameOffset, false);
    }

    private static String joinPath(String base, String suffix) {
        if (isEmpty(suffix)) {
            return base;
        }
        // Exactly one separator is kept between the parts: \\srv\share with dir\a.doc gives
        // \\srv\share\dir\a.doc. A separator already on either side is not doubled.
        if (base.endsWith("\\") || suffix.startsWith("\\")) {
            return base + suffix;
        }
        return base + "\\" + suffix;
    }

    private static String combineFallback(String workingDir, String relativePath) {
        if (isEmpty(relativePath)) {
            return workingDir;
        }
        // An absolute relative path (UNC or drive) needs no working directory.
        if (relativePath.startsWith("\\\\") || (relativePath.length() > 1 && relativePath.charAt(1) == ':')) {
            return relativePath;
        }
        if (isEmpty(workingDir)) {
            return relativePath;
        }
        // The relative path is relative to the shortcut's folder; its file name joined with the
        // working directory is the best guess available on this device.
        String name = relativePath;
        // Example: working dir C:\Docs with relative path ..\Reports\a.xlsx gives C:\Docs\a.xlsx.
        int slash = name.lastIndexOf('\\');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return joinPath(workingDir, name);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private String readStringData(int pos, boolean unicode) throws IOException {
        int count = readShort(pos);
        // The count is in characters, so Unicode strings take two bytes each. No terminator
        // follows.
        int byteLen = unicode ? count * 2 : count;
        checkRange(pos + 2, byteLen);
        return new String(data, pos + 2, byteLen, unicode ? Charset.forName("UTF-16LE") : Charset.forName(ANSI_CHARSET));
    }

    private int skipStringData(int pos, boolean unicode) throws IOException {
        int count = readShort(pos);
        // No range check here. An offset past the end is caught by the next read at that position.
        return pos + 2 + (unicode ? count * 2 : count);
    }

    private String readNullTerminated(int pos, boolean unicode) throws IOException {
        // A zero length only checks that pos lies inside the data.
        checkRange(pos, 0);
        int end = pos;
        if (unicode) {
            // Scans two bytes at a time for a 0x0000 pair. Without a terminator it stops at the
            // end of the data, leaving out a trailing odd byte.
            while (end + 1 < data.length && (data[end] != 0 || data[end + 1] != 0)) {
                end += 2;
            }
            return new String(data, pos, end - pos, Charset.forName("UTF-16LE"));
        }
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, pos, end - pos, Charset.forName(ANSI_CHARSET));
    }

    private int readInt(int pos) throws IOException {
        checkRange(pos, 4);
        // Little-endian: bytes 4C 00 00 00 read as 0x4C.
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
    }

    private int readShort(int pos) throws IOException {
        checkRange(pos, 2);
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
    }

    private void checkRange(int pos, int len) throws IOException {
        // Every failing check is logged with the offsets before throwing, so a broken file is
        // reported as an IOException rather than an array index error.
        if (pos < 0 || len < 0 || pos + len > data.length || (len == 0 && pos >= data.length)) {
            RVSLog.logWarning(TAG, String.format("broken lnk: pos=%d len=%d size=%d", pos, len, data.length));
            throw new IOException("broken shell link");
        }
    }
}
