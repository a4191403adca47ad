package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.PostRequest;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.RVSReader;
import ru.talvovan.saharprom.network.RVSWriter;
import ru.talvovan.saharprom.utils.RC4;

/** The socket protocol's buffers: ints, sized texts with the UTF-8 BOM rule, deflated data sizes. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolBufferTest {
    private static final String TEXT = "Привет, {мир} 'ok'";

    @Test
    public void sentMessageFrameCarriesHeaderAndBomText() throws Exception {
        // A message as MsgSubscr sends it: command 31, size, six header ints, BOM + UTF-8 text.
        NJobOnlineSend job = new NJobOnlineSend();
        job.locNumID = 5;
        job.initSendText(1002, 4, TEXT);
        assertEquals(TEXT, job.getSendText());

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RVSWriter writer = new RVSWriter(wire);
        writer.writeBuf(job.getSendBuf(), "test");
        writer.writeInteger(-5);
        writer.flush();

        RVSReader reader = new RVSReader(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals(31, reader.readCmd(0));
        int size = reader.readSize();
        byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
        assertEquals(24 + 3 + utf8.length, size);
        RVSBuf in = new RVSBuf();
        reader.readRVSBuf(in, size);
        in.setPosition(0);
        assertEquals(0, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(1002, in.readInt());
        assertEquals(4, in.readInt());
        in.skip(8);
        assertEquals(TEXT, in.readText(size - 24));
        assertEquals(-5, reader.readInteger());

        // Sized texts: the size counts BOM + bytes; without a BOM, text not starting with '{' is WINDOWS-1251.
        RVSBuf b = new RVSBuf();
        b.writeSizedText(TEXT);
        b.writeSizedText("");
        byte[] cp = "Отчёт".getBytes(Charset.forName("WINDOWS-1251"));
        b.writeInt(cp.length);
        b.write(cp);
        b.writeInt(utf8.length - 14);
        b.write(utf8, 14, utf8.length - 14);
        b.setPosition(0);
        assertEquals(3 + utf8.length, b.readInt());
        b.setPosition(0);
        assertEquals(TEXT, b.readSizedText());
        assertEquals("", b.readSizedText());
        assertEquals("Отчёт", b.readSizedText());
        assertEquals("{мир} 'ok'", b.readSizedText());
        assertEquals(0, b.available());
    }

    @Test
    public void ripmDataIsReadDeflatedOrPlain() throws Exception {
        // What a RIPM carries: six ints of RVS.ShortInfo, then the BOM text.
        RVSBuf data = new RVSBuf();
        data.writeIntArr(77, 5, 1002, 4, 1700000000, 0);
        data.writeText(TEXT);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(deflated)) {
            d.write(data.getBuf(), 0, data.getSize());
        }
        int flagged = deflated.size() | NConst.COMPRESSED_MARK;
        assertTrue(NConst.isCompressed(flagged));
        assertEquals(deflated.size(), NConst.getCompressedSize(flagged));
        assertFalse(NConst.isCompressed(data.getSize()));
        assertEquals(data.getSize(), NConst.getCompressedSize(data.getSize()));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RVSWriter writer = new RVSWriter(wire);
        writer.writeInteger(flagged);
        writer.write(deflated.toByteArray());
        writer.writeInteger(data.getSize());
        writer.writeBuf(data, "plain");
        writer.writeInteger(0);
        writer.flush();

        // As NRIPMJob reads it: the sized (maybe compressed) buffer, then ShortInfo and the text.
        RVSReader reader = new RVSReader(new ByteArrayInputStream(wire.toByteArray()));
        for (int i = 0; i < 2; i++) {
            RVSBuf rcv = new RVSBuf();
            reader.readSizedBufAndDecompress(rcv);
            assertEquals(data.getSize(), rcv.getSize());
            rcv.setPosition(0);
            RVS.ShortInfo info = new RVS.ShortInfo();
            info.read(rcv);
            assertEquals(77, info.serID);
            assertEquals(1002, info.idOrSender);
            assertEquals(4, info.msgType);
            assertEquals(1700000000, info.timeRcv);
            assertEquals(TEXT, rcv.getAsString(true));
        }
        RVSBuf empty = new RVSBuf();
        reader.readSizedBufAndDecompress(empty);
        assertEquals(0, empty.getSize());
        assertEquals(-1, reader.read());

        // over an RC4 session (NClient.authSecure) a command reads back as sent, and the end of the stream stays -1
        ByteArrayOutputStream sealedWire = new ByteArrayOutputStream();
        RVSWriter sealed = new RVSWriter(sealedWire);
        sealed.cryptObj = new RC4(new byte[16]);
        sealed.writeCmd(NConst.cmdOK);
        sealed.flush();
        RVSReader opened = new RVSReader(new ByteArrayInputStream(sealedWire.toByteArray()));
        opened.cryptObj = new RC4(new byte[16]);
        assertEquals(NConst.cmdOK, opened.readCmd(0));
        assertEquals(-1, opened.read());
    }

    @Test
    public void postRequestPartEndsWithOneLineBreakBeforeNextBoundary() throws Exception {
        // A text part, then two file parts: each value is followed by one CRLF, then the next delimiter.
        PostRequest post = new PostRequest();
        post.lineBreak = "\r\n";
        post.addParam("title", "x");
        post.addParamStream("file0", "a.bin", null, new ByteArrayInputStream(new byte[] {1, 2}));
        post.addParamStream("file1", "b.bin", "image/png", new ByteArrayInputStream(new byte[] {3}));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        HttpURLConnection http = new HttpURLConnection(new URL("http://localhost/")) {
            @Override public OutputStream getOutputStream() { return sent; }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
        post.writeAllTo(http);
        String b = "\r\n--" + http.getRequestProperty("Content-Type").split("boundary=")[1];
        String body = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(body, body.contains("\r\n\r\nx" + b + "\r\n"));
        assertTrue(body, body.contains("\r\n\r\n\u0001\u0002" + b + "\r\n"));
        assertTrue(body, body.endsWith("\r\n\r\n\u0003" + b + "--\r\n\r\n"));
    }
}
