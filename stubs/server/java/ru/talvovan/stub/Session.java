// Part of the stand-in for the app's server: one client connection of the socket protocol (port
// 12801). It speaks the bytes of network/NClient (HelloJob), NJob, NJobShortMsgRcv, NJobOnlineSend,
// NRIPMJob and the subscribers, and answers every request from the shared State.
package ru.talvovan.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

final class Session implements Runnable {
    private final StubServer server;
    private final State st;
    private final Socket socket;
    private final Wire.In in;
    private final CipherIn cipherIn;
    private final OutputStream out;
    /** RC4 of what the stand-in sends, set by the SECURE hello (1026); null on a LITE session. */
    private volatile Cipher outCipher;
    final int sessionId;
    volatile State.User user;
    /** Set after the password check: from then on RIPM pushes may be sent. */
    volatile boolean online;
    /** Data buffers sent whose "01" acknowledgement has not been read yet. */
    private int pendingAcks;

    Session(StubServer server, Socket socket) throws IOException {
        this.server = server;
        this.st = server.state;
        this.socket = socket;
        this.cipherIn = new CipherIn(new java.io.BufferedInputStream(socket.getInputStream()));
        this.in = new Wire.In(cipherIn);
        this.out = socket.getOutputStream();
        this.sessionId = st.nextSession();
    }

    int userId() {
        State.User u = user;
        return u == null ? 0 : u.id;
    }

    /** True when both streams are RC4-encrypted (the SECURE hello). */
    boolean encrypted() {
        return outCipher != null;
    }

    @Override
    public void run() {
        try {
            if (hello()) {
                online = true;
                server.log("session %d: user %d online", sessionId, userId());
                loop();
            }
        } catch (SocketException | java.io.EOFException e) {
            // the client went away
        } catch (Exception e) {
            server.log("session %d: %s", sessionId, e);
        } finally {
            online = false;
            close();
            server.sessionClosed(this);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ------------------------------------------------------------------ output
    synchronized void send(byte[] data) throws IOException {
        out.write(outCipher == null ? data : outCipher.update(data));
        out.flush();
    }

    private void sendOk() throws IOException {
        send(new byte[]{1});
    }

    /** 02 + int err + int p1 + int p2 (NJob.IsCorrectCmd case 2). */
    private void sendError(int err) throws IOException {
        send(new Wire.Out().b(2).i(err, 0, 0).toBytes());
    }

    /** 1E + CIPM: localSer, localNum, server date, error, serID, numID (NJob.readCIPM). */
    private void sendCipm(int locSer, int locNum, int err, int ser, int num) throws IOException {
        send(new Wire.Out().b(0x1E).i(locSer, locNum, State.now(), err, ser, num).toBytes());
    }

    /**
     * Answers a short-message request: every record goes in a data buffer of its own
     * ([cmd][int size][ShortInfo][content]; NJobShortMsgRcv keeps the size word in front of the
     * payload and the subscribers read it back as one sized record), then the terminator 01.
     */
    private void sendRecords(int cmd, List<byte[]> records) throws IOException {
        for (byte[] rec : records) {
            // rec is [int len][ShortInfo][content]: exactly [size][payload] after the command byte
            byte[] b = new byte[rec.length + 1];
            b[0] = (byte) cmd;
            System.arraycopy(rec, 0, b, 1, rec.length);
            pendingAcks++;
            send(b);
        }
        sendOk();
    }

    /**
     * Message records in one data buffer, as MsgSubscr reads a buffer's payload (BaseSubscr.dbProcessReceivedMsgType,
     * ShortMsgHistoryRuntimeUploader): a run of sized records [int size][record][record]...; none when there are none.
     */
    private static List<byte[]> oneBuffer(List<byte[]> records) {
        Wire.Out all = new Wire.Out();
        for (byte[] rec : records) all.bytes(rec);
        byte[] payload = all.toBytes();
        List<byte[]> r = new ArrayList<>();
        if (payload.length > 0) r.add(new Wire.Out().i(payload.length).bytes(payload).toBytes());
        return r;
    }

    /** 20 + int size + ShortInfo + content: a RIPM push (NRIPMJob); the client acks with 1E. */
    void push(int ser, int num, int idOrSender, int msgType, int time, int ttl, byte[] content) throws IOException {
        send(new Wire.Out().b(0x20).bytes(Wire.record(ser, num, idOrSender, msgType, time, ttl, content)).toBytes());
    }

    // ------------------------------------------------------------------ hello and LITE / SECURE auth
    private boolean hello() throws IOException {
        send(new Wire.Out().b(0x52).i(0, 0, sessionId, 0, State.now()).toBytes());
        int protocol = in.i();
        int rvsId = in.i();
        int appVersion = in.i();
        server.log("session %d: hello protocol=%d rvsid=%d app=%d", sessionId, protocol, rvsId, appVersion);
        if (protocol != 1024 && protocol != 1026 || rvsId == 0) {
            // no anonymous (GHTTP) sessions: error 11 makes the client ask for the password again
            sendError(11);
            drain();
            return false;
        }
        sendOk();
        State.User u = st.user(rvsId);
        // xorHex(spwd, SRK) then SRK (LITE: raw, SECURE: in the RSA blocks): max(len(spwd), len(SRK)) + len(SRK) bytes; SRK is 16 bytes
        byte[] spwd = u == null ? new byte[16] : hexToBytes(u.spwd());
        int xLen = Math.max(spwd.length, 16);
        byte[] x;
        byte[] srk;
        byte[] rc4Key = null;
        boolean ok = u != null;
        if (protocol == 1026) {
            // SECURE (NClient.authSecure): the client's int 0, the public key (06, int size, X.509 DER), then
            // [int size][RSA blocks] of the same xorHex(spwd, SRK) and SRK followed by a 16-byte RC4 key
            in.i();
            byte[] pub = server.rsaKeys.getPublic().getEncoded();
            send(new Wire.Out().b(0x06).i(pub.length).bytes(pub).toBytes());
            byte[] plain = rsaDecrypt(in.bytes(in.i()));
            ok &= plain != null && plain.length == xLen + 32;
            if (!ok) plain = new byte[xLen + 32];
            x = java.util.Arrays.copyOfRange(plain, 0, xLen);
            srk = java.util.Arrays.copyOfRange(plain, xLen, xLen + 16);
            rc4Key = java.util.Arrays.copyOfRange(plain, xLen + 16, plain.length);
        } else {
            x = in.bytes(xLen);
            srk = in.bytes(16);
        }
        for (int i = 0; ok && i < xLen; i++) {
            ok = (byte) (x[i] ^ srk[i % srk.length]) == spwd[i % spwd.length];
        }
        if (!ok) {
            server.log("session %d: wrong session password for %d", sessionId, rvsId);
            sendError(11);
            drain();
            return false;
        }
        user = u;
        StringBuilder srkHex = new StringBuilder();
        for (byte b : srk) srkHex.append(String.format("%02X", b & 0xFF));
        server.addSrk(u.id, srkHex.toString());
        server.sessionAuthenticated(this);
        if (rc4Key == null) {
            sendOk();
            return true;
        }
        // cmdHSK and an int the client skips; from here on both streams go through RC4 with the client's key
        send(new Wire.Out().b(0x08).i(0).toBytes());
        cipherIn.cipher = rc4(rc4Key);
        outCipher = rc4(rc4Key);
        return true;
    }

    /** RSA/ECB/PKCS1Padding blocks of the stand-in's key, as utils/RSA encrypts them; null when they don't decrypt. */
    private byte[] rsaDecrypt(byte[] data) {
        try {
            java.security.interfaces.RSAPrivateKey key = (java.security.interfaces.RSAPrivateKey) server.rsaKeys.getPrivate();
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            int block = (key.getModulus().bitLength() + 7) / 8;
            java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += block) {
                plain.writeBytes(c.doFinal(data, off, Math.min(block, data.length - off)));
            }
            return plain.toByteArray();
        } catch (java.security.GeneralSecurityException e) {
            server.log("session %d: RSA block refused: %s", sessionId, e);
            return null;
        }
    }

    /** The RC4 stream of one direction (utils/RC4: ARCFOUR, encrypting and decrypting alike). */
    private static Cipher rc4(byte[] key) throws IOException {
        try {
            Cipher c = Cipher.getInstance("ARCFOUR");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return c;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("no RC4", e);
        }
    }

    /** The client's stream, decrypted once the SECURE hello has set the cipher. */
    private static final class CipherIn extends java.io.FilterInputStream {
        volatile Cipher cipher;

        CipherIn(java.io.InputStream is) {
            super(is);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            return b < 0 || cipher == null ? b : cipher.update(new byte[]{(byte) b})[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0 && cipher != null) {
                try {
                    cipher.update(b, off, n, b, off);
                } catch (ShortBufferException e) {
                    throw new IOException(e);
                }
            }
            return n;
        }
    }

    /** Reads what the client still sends (its 02 echo) until it closes, at most a few seconds. */
    private void drain() {
        try {
            socket.setSoTimeout(5000);
            while (in.cmd() >= 0) {
                // discard
            }
        } catch (IOException ignored) {
            // closed or timed out
        }
    }

    static byte[] hexToBytes(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    // ------------------------------------------------------------------ command loop
    private void loop() throws IOException {
        for (;;) {
            int cmd = in.cmd();
            if (cmd < 0) return;
            switch (cmd) {
                case 0x01: // ack of a data buffer, or the idle keepalive that wants 01 back
                    if (pendingAcks > 0) pendingAcks--;
                    else sendOk();
                    break;
                case 0x02: // error echo
                    in.i();
                    break;
                case 0x1E: // RIPM ack: serID, numID, msgType, 0, serID, numID
                    onRipmAck(in.bytes(24));
                    break;
                case 0x19: { // fast online with the last session: a live one of the user goes on as after its hello
                    if (!server.sessionResumed(in.i(), this)) {
                        sendError(42); // the client logs in fully
                        break;
                    }
                    sendOk();
                    // what it missed meanwhile: the messages the user has not received
                    List<State.Msg> l = new ArrayList<>();
                    synchronized (st) {
                        for (State.Msg m : st.messages) {
                            if (unreceived(m)) l.add(m);
                        }
                    }
                    for (State.Msg m : l) push(m.ser, m.num, m.from, State.MT_MSG, m.time, m.to, m.content);
                    break;
                }
                case 0x32: // get objects (offline)
                case 0x31: // subscribe4
                    onObjects(cmd, in.sized());
                    break;
                case 0x1F:
                    onSend(in.sized());
                    break;
                case 0x22: // subscribe PM: locSer, locNum, msgType, userId
                    in.bytes(16);
                    sendOk();
                    break;
                case 0x23: // unsubscribe PM, same layout
                    in.bytes(16);
                    sendOk();
                    break;
                case 0x11:
                    onMarkRead(in.sized());
                    break;
                case 0x25:
                    onDeleteMessage(in.sized());
                    break;
                case 0x28:
                case 0x29:
                    onGetCatalog(in.sized());
                    break;
                case 0x0A:
                case 0x1D: { // [type][since]
                    int type = in.i();
                    int since = in.i();
                    sendRecords(cmd, history(type, since, null));
                    break;
                }
                case 0x0B:
                case 0x10:
                case 0x24: { // [type][size][(serID, maxNumID)*]
                    int type = in.i();
                    Wire.Reader r = in.sized();
                    Map<Integer, Integer> known = new LinkedHashMap<>();
                    while (r.available() >= 8) known.put(r.i(), r.i());
                    sendRecords(cmd, history(type, 0, known));
                    break;
                }
                case 0x0F: { // [4][since]
                    int type = in.i();
                    int since = in.i();
                    sendRecords(cmd, type == 4 ? oneBuffer(messagesSince(since)) : history(type, since, null));
                    break;
                }
                case 0x3C: { // last messages for all users: [type][seconds]
                    in.i();
                    int seconds = in.i();
                    sendRecords(cmd, oneBuffer(lastMessages(seconds)));
                    break;
                }
                case 0x26: { // one user's history: [userId][4][date][countAfter][countBefore]
                    int peer = in.i();
                    in.i();
                    int date = in.i();
                    int after = in.i();
                    int before = in.i();
                    sendRecords(cmd, oneBuffer(conversation(peer, date, after, before)));
                    break;
                }
                case 0x1B: { // one message: [4][serID][numID]
                    in.i();
                    int ser = in.i();
                    int num = in.i();
                    sendRecords(cmd, oneBuffer(oneMessage(ser, num)));
                    break;
                }
                case 0x13: { // forum history: [type][startTime][countAfter][countBefore][guid]
                    in.i();
                    int start = in.i();
                    int after = in.i();
                    int before = in.i();
                    byte[] guid = in.bytes(16);
                    sendRecords(cmd, oneBuffer(forumHistory(guidId(guid), guidCat(guid), start, after, before)));
                    break;
                }
                case 0x3B: { // forum history range: [type][fromTime][toTime][guid]
                    in.i();
                    int from = in.i();
                    int to = in.i();
                    byte[] guid = in.bytes(16);
                    sendRecords(cmd, oneBuffer(forumRange(guidId(guid), guidCat(guid), from, to)));
                    break;
                }
                case 0x27:
                    onSearch();
                    break;
                default:
                    server.log("session %d: unknown command 0x%02X, closing", sessionId, cmd);
                    return;
            }
        }
    }

    static int guidId(byte[] g) {
        return (g[0] & 0xFF) | ((g[1] & 0xFF) << 8) | ((g[2] & 0xFF) << 16) | ((g[3] & 0xFF) << 24);
    }

    static int guidCat(byte[] g) {
        int c = g[15] & 0xFF;
        return c == 0 ? 9 : c;
    }

    // ------------------------------------------------------------------ RIPM acks
    private void onRipmAck(byte[] ack) {
        Wire.Reader r = new Wire.Reader(ack);
        int ser = r.i();
        int num = r.i();
        int msgType = r.i();
        if (msgType == State.MT_MSG && ser == State.SER_MSG) {
            State.Msg m;
            synchronized (st) {
                m = st.message(ser, num);
                if (m == null || m.to != userId() || m.status >= 1) return;
                m.status = 1;
            }
            server.pushMsgStatus(m);
        }
    }

    // ------------------------------------------------------------------ objects and statuses (49 / 50)
    private void onObjects(int cmd, Wire.Reader r) throws IOException {
        r.i();
        r.i();
        // MainSubscr.parseShortMsg reads the buffer's payload as a run of sized records: all answers
        // go in one data buffer [int size][record][record]...
        Wire.Out all = new Wire.Out();
        while (r.available() >= 12) {
            int type = r.i();
            int id = r.i();
            int lastDate = r.i();
            all.bytes(objectRecord(type, id, lastDate));
        }
        byte[] payload = all.toBytes();
        List<byte[]> recs = new ArrayList<>();
        recs.add(new Wire.Out().i(payload.length).bytes(payload).toBytes());
        sendRecords(cmd, recs);
    }

    /** A status or online-object record; ttlOrStatus 40 = not changed, 42 = no such object. */
    byte[] objectRecord(int type, int id, int lastDate) {
        synchronized (st) {
            int base = Wire.baseOf(type);
            if (base == 1 || base == 2) {
                State.User u = st.user(id);
                if (u == null) return Wire.record(0, 0, id, type, 0, 42, null);
                String s = base == 1 ? u.status : u.liveStatus;
                int t = base == 1 ? u.statusTime : u.liveStatusTime;
                if (t <= lastDate) return Wire.record(0, 0, id, type, t, 40, null);
                return Wire.record(0, 0, id, type, t, 0, Wire.textBytes(s));
            }
            State.OObject o = st.object(type, id);
            if (o == null) return Wire.record(0, 0, id, type, 0, 42, null);
            if (o.time <= lastDate) return Wire.record(0, 0, id, type, o.time, 40, null);
            return Wire.record(0, 0, id, type, o.time, 0, Wire.textBytes(o.text));
        }
    }

    // ------------------------------------------------------------------ 1F: sends
    private void onSend(Wire.Reader r) throws IOException {
        int locSer = r.i();
        int locNum = r.i();
        int dest = r.i();
        int msgType = r.i();
        r.i(); // client time
        r.i(); // ttl
        byte[] content = r.rest();
        int me = userId();
        int base = Wire.baseOf(msgType);
        int now = State.now();
        if (msgType == State.MT_STATUS || msgType == State.MT_LIVE_STATUS) {
            String text = decodeClientText(content);
            synchronized (st) {
                if (msgType == State.MT_STATUS) {
                    user.status = text;
                    user.statusTime = Math.max(now, user.statusTime + 1);
                } else {
                    user.liveStatus = text;
                    user.liveStatusTime = Math.max(now, user.liveStatusTime + 1);
                }
            }
            sendCipm(locSer, locNum, 0, 0, 0);
            server.broadcastStatus(user, msgType, this);
            if (msgType == State.MT_STATUS && text.startsWith("offline_all")) {
                // offline everywhere: every session of the user ends and its saved session password is refused
                synchronized (st) {
                    user.spwdGen++;
                }
                server.closeSessionsOf(user.id);
            }
        } else if (msgType == State.MT_MSG) {
            State.User to = st.user(dest);
            if (to == null) {
                sendCipm(locSer, locNum, 42, 0, 0);
                return;
            }
            if (st.blocks(dest, me)) {
                sendCipm(locSer, locNum, 37, 0, 0);
                return;
            }
            State.Msg m = st.addMessage(me, dest, content, now);
            sendCipm(locSer, locNum, 0, m.ser, m.num);
            server.deliverMessage(m, this);
        } else if (base == 3 || base == 5 || base == 14) {
            int owner = dest == 0 ? me : dest;
            State.OObject o = st.putObject(msgType, owner, decodeClientText(content), now);
            sendCipm(locSer, locNum, 0, 0, 0);
            server.pushObject(o, this);
        } else if (msgType == State.MT_LINE || msgType == State.MT_FORUM9) {
            onForumSend(locSer, locNum, msgType, content);
        } else {
            // marks, notes, forum reading, materials and the rest: kept in the sender's stream
            State.StreamRec rec = st.addStream(dest == 0 ? me : dest, me, msgType, content, now);
            sendCipm(locSer, locNum, 0, rec.ser, rec.num);
            server.pushStream(rec, this);
        }
    }

    /** Text the client wrote: BOM + UTF-8, or (writeStr) the platform bytes, UTF-8 on Android. */
    static String decodeClientText(byte[] b) {
        if (b.length >= 3 && b[0] == Wire.BOM[0] && b[1] == Wire.BOM[1] && b[2] == Wire.BOM[2]) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private void onForumSend(int locSer, int locNum, int msgType, byte[] content) throws IOException {
        Wire.Reader r = new Wire.Reader(content);
        r.b();
        r.b();
        r.b();
        int type = r.b();
        byte[] guid = r.bytes(16);
        int forumId = guidId(guid);
        int forumCat = guidCat(guid);
        State.Post p = new State.Post();
        p.num = st.nextNum();
        p.author = userId();
        p.msgType = msgType;
        p.time = State.now();
        p.boardType = type;
        p.content = content;
        if (type == 23 || type == 26) {
            int elId = r.i();
            int catId = r.i();
            forumId = elId;
            forumCat = (guid[15] & 0xFF) == 4 ? 4 : (catId == 0 ? 9 : catId);
            r.bytes(16); // root and parent ids
            p.subject = r.sizedText();
            p.body = r.sizedText();
            int bodyEnd = r.pos;
            if (r.available() >= 9) {
                int reason = r.b();
                int rSer = r.i();
                int rNum = r.i();
                if (reason == 3) { // modify: the edited post is replaced by this one
                    synchronized (st) {
                        State.Post old = st.post(rSer, rNum);
                        if (old != null) old.deleted = true;
                    }
                    p.content = java.util.Arrays.copyOf(content, bodyEnd);
                }
            }
        } else if (type == 24) { // delete: guid + ser + num; the post's own forum decides who hears of it
            int ser = r.i();
            int num = r.i();
            synchronized (st) {
                State.Post old = st.post(ser, num);
                if (old != null) {
                    old.deleted = true;
                    forumId = old.forumId;
                    forumCat = old.forumCat;
                }
            }
            p.deleted = true; // the delete record itself is not part of the history
        } else {
            p.deleted = type != 33; // pins and read syncs are relayed only; system messages are kept
        }
        p.forumId = forumId;
        p.forumCat = forumCat;
        synchronized (st) {
            st.posts.add(p);
        }
        sendCipm(locSer, locNum, 0, p.ser, p.num);
        server.pushPost(p, content, this);
    }

    // ------------------------------------------------------------------ messages
    private void onMarkRead(Wire.Reader r) throws IOException {
        List<State.Msg> changed = new ArrayList<>();
        synchronized (st) {
            while (r.available() >= 8) {
                State.Msg m = st.message(r.i(), r.i());
                if (m != null && m.to == userId() && m.status < 2) {
                    m.status = 2;
                    changed.add(m);
                }
            }
        }
        sendOk();
        for (State.Msg m : changed) server.pushMsgStatus(m);
    }

    private void onDeleteMessage(Wire.Reader r) throws IOException {
        int ser = r.i();
        int num = r.i();
        synchronized (st) {
            State.Msg m = st.message(ser, num);
            if (m != null && (m.from == userId() || m.to == userId())) m.deleted = true;
        }
        sendOk();
    }

    private byte[] msgRecord(State.Msg m) {
        return Wire.record(m.ser, m.num, m.from, State.MT_MSG, m.time, m.to, m.content);
    }

    /** A 6:6 status batch for the messages the user sent: serID, numID, status, time, serID. */
    private byte[] statusBatch(List<State.Msg> sent) {
        Wire.Out o = new Wire.Out();
        for (State.Msg m : sent) o.i(m.ser, m.num, m.status, m.time, m.ser);
        return Wire.record(State.SER_STATUS, st.nextNum(), userId(), State.MT_MSG_STATUS, State.now(), 0, o.toBytes());
    }

    private List<byte[]> withStatuses(List<State.Msg> list) {
        List<byte[]> recs = new ArrayList<>();
        List<State.Msg> sentWithStatus = new ArrayList<>();
        for (State.Msg m : list) {
            recs.add(msgRecord(m));
            if (m.from == userId() && m.status > 0) sentWithStatus.add(m);
        }
        if (!sentWithStatus.isEmpty()) recs.add(statusBatch(sentWithStatus));
        return recs;
    }

    private boolean mine(State.Msg m) {
        return !m.deleted && (m.from == userId() || m.to == userId());
    }

    /** A message to the user that they have not received yet. */
    private boolean unreceived(State.Msg m) {
        return !m.deleted && m.to == userId() && m.status < 1;
    }

    private List<byte[]> messagesSince(int since) {
        List<State.Msg> l = new ArrayList<>();
        synchronized (st) {
            for (State.Msg m : st.messages) {
                // and what the user has not received yet, also of the asked second
                if (mine(m) && (m.time > since || unreceived(m))) l.add(m);
            }
        }
        markReceived(l);
        return withStatuses(l);
    }

    /** Messages fetched by their recipient count as received (status 1). */
    private void markReceived(List<State.Msg> l) {
        List<State.Msg> changed = new ArrayList<>();
        synchronized (st) {
            for (State.Msg m : l) {
                if (unreceived(m)) {
                    m.status = 1;
                    changed.add(m);
                }
            }
        }
        for (State.Msg m : changed) server.pushMsgStatus(m);
    }

    private List<byte[]> lastMessages(int seconds) {
        Map<Integer, State.Msg> last = new LinkedHashMap<>();
        int from = seconds > 0 ? State.now() - seconds : Integer.MIN_VALUE;
        synchronized (st) {
            for (State.Msg m : st.messages) {
                if (!mine(m) || m.time < from) continue;
                int peer = m.from == userId() ? m.to : m.from;
                State.Msg cur = last.get(peer);
                if (cur == null || m.time >= cur.time) last.put(peer, m);
            }
        }
        return withStatuses(new ArrayList<>(last.values()));
    }

    private List<byte[]> conversation(int peer, int date, int after, int before) {
        int d = date <= 0 ? Integer.MAX_VALUE : date;
        List<State.Msg> older = new ArrayList<>();
        List<State.Msg> newer = new ArrayList<>();
        synchronized (st) {
            for (State.Msg m : st.messages) {
                if (!mine(m)) continue;
                int other = m.from == userId() ? m.to : m.from;
                if (other != peer) continue;
                if (m.time <= d) older.add(m);
                else newer.add(m);
            }
        }
        older.sort(Comparator.comparingInt(m -> m.time));
        newer.sort(Comparator.comparingInt(m -> m.time));
        List<State.Msg> l = new ArrayList<>(older.subList(Math.max(0, older.size() - Math.max(0, before)), older.size()));
        l.addAll(newer.subList(0, Math.min(newer.size(), Math.max(0, after))));
        markReceived(l);
        return withStatuses(l);
    }

    private List<byte[]> oneMessage(int ser, int num) {
        List<State.Msg> l = new ArrayList<>();
        synchronized (st) {
            State.Msg m = st.message(ser, num);
            if (m != null && mine(m)) l.add(m);
        }
        markReceived(l);
        return withStatuses(l);
    }

    // ------------------------------------------------------------------ forums
    static byte[] postRecord(State.Post p, byte[] content) {
        return Wire.record(p.ser, p.num, p.author, p.msgType, p.time, 0, content);
    }

    private List<State.Post> forumPosts(int forumId, int forumCat) {
        List<State.Post> l = new ArrayList<>();
        synchronized (st) {
            for (State.Post p : st.posts) {
                if (!p.deleted && p.forumId == forumId && p.forumCat == forumCat) l.add(p);
            }
        }
        l.sort(Comparator.comparingInt(p -> p.time));
        return l;
    }

    private List<byte[]> forumHistory(int forumId, int forumCat, int start, int after, int before) {
        int s = start <= 0 ? Integer.MAX_VALUE : start;
        List<State.Post> older = new ArrayList<>();
        List<State.Post> newer = new ArrayList<>();
        for (State.Post p : forumPosts(forumId, forumCat)) {
            if (p.time <= s) older.add(p);
            else newer.add(p);
        }
        List<byte[]> recs = new ArrayList<>();
        for (State.Post p : older.subList(Math.max(0, older.size() - Math.max(0, before)), older.size())) {
            recs.add(postRecord(p, p.content));
        }
        for (State.Post p : newer.subList(0, Math.min(newer.size(), Math.max(0, after)))) {
            recs.add(postRecord(p, p.content));
        }
        return recs;
    }

    private List<byte[]> forumRange(int forumId, int forumCat, int from, int to) {
        List<byte[]> recs = new ArrayList<>();
        for (State.Post p : forumPosts(forumId, forumCat)) {
            if (p.time > from && p.time <= to) recs.add(postRecord(p, p.content));
        }
        return recs;
    }

    // ------------------------------------------------------------------ subscriptions by type (0A/0B/1D/24/0F)
    private static boolean isNew(int ser, int num, int time, int since, Map<Integer, Integer> known) {
        if (known != null) {
            Integer max = known.get(ser);
            return max == null || num > max;
        }
        return time > since;
    }

    private List<byte[]> history(int type, int since, Map<Integer, Integer> known) {
        List<byte[]> recs = new ArrayList<>();
        int sub = type >= 256 ? Wire.subOf(type) : type;
        int me = userId();
        if (type == State.MT_CATALOG || sub == State.MT_CATALOG) {
            return oneBuffer(server.catalogRecords(since, known)); // a run of sized records, as for the other histories
        }
        if (sub == 4 && Wire.baseOf(type) == 4 || type == 4) {
            List<State.Msg> l = new ArrayList<>();
            synchronized (st) {
                for (State.Msg m : st.messages) {
                    if (mine(m) && isNew(m.ser, m.num, m.time, since, known)) l.add(m);
                }
            }
            return withStatuses(l);
        }
        if (sub == 50) {
            synchronized (st) {
                for (State.Notification n : st.notifications) {
                    if (n.owner == me && isNew(State.SER_UCB, n.num, n.time, since, known)) {
                        recs.add(StubServer.ucbRecord(n));
                    }
                }
            }
            // a data buffer of the history is a run of sized records (BaseSubscr.dbProcessReceivedMsgType)
            return oneBuffer(recs);
        }
        if (sub == 103 || sub == 104) {
            // new posts of the followed forums; the full history goes through 0x13 / 0x3B
            if (known == null && since <= 0) return recs;
            synchronized (st) {
                for (State.Post p : st.posts) {
                    if (p.deleted || Wire.subOf(p.msgType) != sub) continue;
                    if (!st.follows(me, p.forumCat, p.forumId)) continue;
                    if (isNew(p.ser, p.num, p.time, since, known)) recs.add(postRecord(p, p.content));
                }
            }
            return oneBuffer(recs);
        }
        synchronized (st) {
            for (State.StreamRec s : st.streams) {
                if (s.owner != me) continue;
                if (s.msgType != type && Wire.subOf(s.msgType) != sub) continue;
                if (isNew(s.ser, s.num, s.time, since, known)) {
                    recs.add(Wire.record(s.ser, s.num, s.sender, s.msgType, s.time, 0, s.content));
                }
            }
        }
        return recs;
    }

    // ------------------------------------------------------------------ catalog requests (40/41)
    private void onGetCatalog(Wire.Reader r) throws IOException {
        int ser = r.i();
        int num = r.i();
        List<int[]> wanted = new ArrayList<>();
        while (r.available() >= 12) {
            int id = r.i();
            int cat = r.i();
            r.i(); // mode
            wanted.add(new int[]{cat, id});
        }
        sendOk();
        byte[] content = server.catalogPushContent(wanted);
        push(ser, num, 0, Wire.msgType(10, State.MT_CATALOG), State.now(), 0, content);
    }

    // ------------------------------------------------------------------ search (39)
    private void onSearch() throws IOException {
        int userId = in.i();
        int msgType = in.i();
        byte[] guid = in.bytes(16);
        int dateStart = in.i();
        int limit = in.i();
        int len = in.i();
        String text = new String(in.bytes(len), StandardCharsets.UTF_8).toLowerCase();
        List<byte[]> recs = new ArrayList<>();
        int me = userId();
        synchronized (st) {
            if (msgType == State.MT_MSG) {
                for (int i = st.messages.size() - 1; i >= 0 && recs.size() < limit; i--) {
                    State.Msg m = st.messages.get(i);
                    if (!mine(m) || m.time < dateStart) continue;
                    int peer = m.from == me ? m.to : m.from;
                    if (userId != 0 && userId != me && peer != userId) continue;
                    if (m.text().toLowerCase().contains(text)) recs.add(msgRecord(m));
                }
            } else {
                int forumId = guidId(guid);
                for (int i = st.posts.size() - 1; i >= 0 && recs.size() < limit; i--) {
                    State.Post p = st.posts.get(i);
                    if (p.deleted || p.time < dateStart || p.msgType != msgType) continue;
                    if (forumId != 0 && p.forumId != forumId) continue;
                    if ((p.subject + "\n" + p.body).toLowerCase().contains(text)) recs.add(postRecord(p, p.content));
                }
            }
        }
        sendRecords(0x27, recs);
    }
}
