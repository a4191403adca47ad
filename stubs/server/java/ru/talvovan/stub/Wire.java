// Part of the stand-in for the app's server: the byte layouts of the socket protocol as the client
// (network/RVSBuf, RVSReader, RVSWriter) writes and reads them. Ints are 4 bytes little-endian.
package ru.talvovan.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Wire {
    private Wire() {
    }

    static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** msgType = base + (sub << 8), as NConst.getMsgType. */
    static int msgType(int base, int sub) {
        return base + (sub << 8);
    }

    static int baseOf(int msgType) {
        return msgType & 0xFF;
    }

    static int subOf(int msgType) {
        return msgType >> 8;
    }

    /** A growing little-endian output buffer. */
    static final class Out {
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Out b(int v) {
            bos.write(v);
            return this;
        }

        Out i(int... vs) {
            for (int v : vs) {
                bos.write(v);
                bos.write(v >>> 8);
                bos.write(v >>> 16);
                bos.write(v >>> 24);
            }
            return this;
        }

        Out u16(int v) {
            bos.write(v);
            bos.write(v >>> 8);
            return this;
        }

        Out bytes(byte[] d) {
            bos.write(d, 0, d.length);
            return this;
        }

        /** "text": BOM + UTF-8, no length (RVSBuf.writeText); empty text writes nothing. */
        Out text(String s) {
            return bytes(textBytes(s));
        }

        /** "sizedText": int length (BOM included) + BOM + UTF-8 (RVSBuf.writeSizedText). */
        Out sizedText(String s) {
            byte[] t = textBytes(s);
            return i(t.length).bytes(t);
        }

        /** ElementGuid: int id, int 0, int 0, bytes 00 00 00 catId (RVSBuf.writeElementGuid). */
        Out guid(int elId, int catId) {
            return i(elId, 0, 0).b(0).b(0).b(0).b(catId);
        }

        /** ShortInfo, 24 bytes (RVS.ShortInfo.read). */
        Out shortInfo(int ser, int num, int idOrSender, int msgType, int time, int ttlOrStatus) {
            return i(ser, num, idOrSender, msgType, time, ttlOrStatus);
        }

        int size() {
            return bos.size();
        }

        byte[] toBytes() {
            return bos.toByteArray();
        }
    }

    static byte[] textBytes(String s) {
        if (s == null || s.isEmpty()) return new byte[0];
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        byte[] r = Arrays.copyOf(BOM, 3 + u.length);
        System.arraycopy(u, 0, r, 3, u.length);
        return r;
    }

    /** As RVSBuf.bytesToString with the check on: BOM or '{' means UTF-8, otherwise WINDOWS-1251. */
    static String decodeText(byte[] buf, int off, int len) {
        if (len <= 0) return "";
        if (len >= 3 && buf[off] == BOM[0] && buf[off + 1] == BOM[1] && buf[off + 2] == BOM[2]) {
            return new String(buf, off + 3, len - 3, StandardCharsets.UTF_8);
        }
        if (buf[off] == '{') return new String(buf, off, len, StandardCharsets.UTF_8);
        return new String(buf, off, len, CP1251);
    }

    static String decodeText(byte[] buf) {
        return decodeText(buf, 0, buf.length);
    }

    /** One record of a data buffer or of a 0-type container: [int len][ShortInfo][content]. */
    static byte[] record(int ser, int num, int idOrSender, int msgType, int time, int ttlOrStatus, byte[] content) {
        Out o = new Out();
        int len = 24 + (content == null ? 0 : content.length);
        o.i(len).shortInfo(ser, num, idOrSender, msgType, time, ttlOrStatus);
        if (content != null) o.bytes(content);
        return o.toBytes();
    }

    /** A little-endian reader over the client's stream. */
    static final class In {
        private final DataInputStream in;

        In(java.io.InputStream is) {
            in = new DataInputStream(is);
        }

        /** The next byte, or -1 at the end of the stream. */
        int cmd() throws IOException {
            return in.read();
        }

        int i() throws IOException {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int b2 = in.readUnsignedByte();
            int b3 = in.readUnsignedByte();
            return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }

        byte[] bytes(int n) throws IOException {
            if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("bad length " + n);
            byte[] r = new byte[n];
            in.readFully(r);
            return r;
        }

        /** [int size][size bytes], as RVSBuf.beginWriteSizedBuf/endWriteSizedBuf write them. */
        Reader sized() throws IOException {
            return new Reader(bytes(i()));
        }
    }

    /** A little-endian reader over a byte array (the payload of a sized message). */
    static final class Reader {
        final byte[] buf;
        int pos;

        Reader(byte[] b) {
            buf = b;
        }

        int available() {
            return buf.length - pos;
        }

        int b() {
            if (pos >= buf.length) throw new IllegalStateException("short payload");
            return buf[pos++] & 0xFF;
        }

        int i() {
            if (pos + 4 > buf.length) throw new IllegalStateException("short payload");
            int r = (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16)
                    | ((buf[pos + 3] & 0xFF) << 24);
            pos += 4;
            return r;
        }

        byte[] bytes(int n) {
            if (n < 0 || pos + n > buf.length) throw new IllegalStateException("short payload");
            byte[] r = Arrays.copyOfRange(buf, pos, pos + n);
            pos += n;
            return r;
        }

        byte[] rest() {
            return bytes(available());
        }

        String sizedText() {
            return decodeText(bytes(i()));
        }
    }
}
