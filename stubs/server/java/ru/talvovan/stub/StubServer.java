// Part of the stand-in for the app's server: starts the socket protocol listener (port 12801 by
// default) and the HTTPS front (port 443 by default), both bound to 127.0.0.1, over one in-memory
// State seeded from stubs/server/seed.txt. Pushes between connected users go through here.
package ru.talvovan.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {
    final State state = new State();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Every authenticated socket session id -> user id (HTTP calls name their session_id). */
    private final Map<Integer, Integer> sessionUsers = new ConcurrentHashMap<>();
    /** The status each user had when the last of their sessions dropped, given back by a fast reconnect. */
    private final Map<Integer, String> statusAtDrop = new ConcurrentHashMap<>();
    /** The SRKs (device keys) each user has shown, at the HTTP login or in the socket auth. */
    private final Map<Integer, java.util.Set<String>> srks = new ConcurrentHashMap<>();
    /** The key pair of the SECURE hello: the client encrypts its keys with the public half (Session.hello). */
    final java.security.KeyPair rsaKeys;
    private ServerSocket serverSocket;
    private HttpsFront https;
    private Thread acceptThread;
    private volatile boolean stopped;
    /** Log lines go to stderr when true (system property stub.server.log=true, or main()). */
    volatile boolean verbose = Boolean.getBoolean("stub.server.log");

    private StubServer() {
        try {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsaKeys = g.generateKeyPair();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts both listeners on 127.0.0.1. A port of 0 takes any free port; an httpsPort below 0
     * leaves HTTPS off. The seed file may be null for an empty server.
     */
    public static StubServer start(int socketPort, int httpsPort, File seedFile) throws IOException {
        StubServer s = new StubServer();
        if (seedFile != null) s.state.loadSeed(seedFile);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.serverSocket = new ServerSocket();
        s.serverSocket.setReuseAddress(true);
        s.serverSocket.bind(new InetSocketAddress(lo, socketPort));
        s.acceptThread = new Thread(s::acceptLoop, "stub-server-accept");
        s.acceptThread.setDaemon(true);
        s.acceptThread.start();
        if (httpsPort >= 0) {
            try {
                s.https = HttpsFront.start(s, new InetSocketAddress(lo, httpsPort));
            } catch (IOException | RuntimeException e) {
                s.stop();
                throw e;
            }
        }
        s.log("listening: socket %d, https %d", s.getSocketPort(), s.getHttpsPort());
        return s;
    }

    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Session ss : sessions) ss.close();
        if (https != null) https.stop();
    }

    public int getSocketPort() {
        return serverSocket.getLocalPort();
    }

    /** The bound HTTPS port, or -1 when HTTPS is off. */
    public int getHttpsPort() {
        return https == null ? -1 : https.port();
    }

    /** The session password (spwd, 32 hex digits) that the login answer gives this login, or null. */
    public String spwdFor(String login) {
        State.User u = state.userByLogin(login);
        return u == null ? null : u.spwd();
    }

    /** The user id (rvsid) of a login, or 0. */
    public int userIdFor(String login) {
        State.User u = state.userByLogin(login);
        return u == null ? 0 : u.id;
    }

    /** True while the user has an authenticated socket session. */
    public boolean isOnline(int userId) {
        for (Session s : sessions) {
            if (s.online && s.userId() == userId) return true;
        }
        return false;
    }

    /** True while the user has an authenticated socket session whose streams are RC4-encrypted (SECURE hello). */
    public boolean isEncrypted(int userId) {
        for (Session s : sessions) {
            if (s.online && s.userId() == userId && s.encrypted()) return true;
        }
        return false;
    }

    /** The contents of the owner's stream records of one message type (marks 9:99, notes 4:61...), oldest first, as the client sent them. */
    public List<byte[]> streamContents(int owner, int msgType) {
        List<byte[]> r = new ArrayList<>();
        synchronized (state) {
            for (State.StreamRec s : state.streams) {
                if (s.owner == owner && s.msgType == msgType) r.add(s.content);
            }
        }
        return r;
    }

    /** The text of the owner's online object of a message type (3:x, 5:x, 14:x), or null. */
    public String objectText(int msgType, int owner) {
        State.OObject o = state.object(msgType, owner);
        return o == null ? null : o.text;
    }

    /** The posts of a channel as "author|subject|body", a reply with "|rootSer:rootNum|parentSer:parentNum" appended, oldest first (for tests). */
    public List<String> channelPosts(int cat, int id) {
        List<String> r = new ArrayList<>();
        synchronized (state) {
            for (State.Post p : state.posts) {
                if (p.deleted || p.forumCat != cat || p.forumId != id) continue;
                String line = p.author + "|" + p.subject + "|" + p.body;
                Wire.Reader rd = new Wire.Reader(p.content);
                rd.bytes(4 + 16 + 8);
                int rootSer = rd.i();
                int rootNum = rd.i();
                int parentSer = rd.i();
                int parentNum = rd.i();
                boolean reply = rootSer != 0 || rootNum != 0 || parentSer != 0 || parentNum != 0;
                r.add(reply ? line + "|" + rootSer + ":" + rootNum + "|" + parentSer + ":" + parentNum : line);
            }
        }
        return r;
    }

    /** The texts of the private messages from one user to another, oldest first (for tests). */
    public List<String> messagesBetween(int from, int to) {
        List<String> r = new ArrayList<>();
        synchronized (state) {
            for (State.Msg m : state.messages) {
                if (!m.deleted && m.from == from && m.to == to) r.add(m.text());
            }
        }
        return r;
    }

    /** What reached the logs endpoint (user_logs.php): "subject (file name, size bytes)", oldest first (for tests). */
    public List<String> uploadedLogs() {
        synchronized (state) {
            return new ArrayList<>(state.uploadedLogs);
        }
    }

    /** The files (zip archives) that reached the logs endpoint, oldest first (for tests). */
    public List<byte[]> uploadedLogFiles() {
        synchronized (state) {
            return new ArrayList<>(state.uploadedLogFiles);
        }
    }

    /**
     * A private message that a user writes from another client (as the server takes one over the socket):
     * stored, then pushed to the recipient's and the sender's online sessions (for tests).
     */
    public void sendMessage(int from, int to, String text) {
        State.Msg m = state.addMessage(from, to, Wire.textBytes(text), State.now());
        deliverMessage(m, null);
    }

    /**
     * A channel post that a user writes from another client, plain (board type 23) or an important notice (26):
     * stored, then pushed to the online sessions of the channel's followers (for tests).
     */
    public void postToChannel(int author, int channelId, String subject, String body, boolean important) {
        State.Post p = new State.Post();
        synchronized (state) {
            p.num = state.nextNum();
            p.author = author;
            p.forumCat = State.CAT_FORUMS;
            p.forumId = channelId;
            p.time = State.now();
            p.msgType = State.MT_LINE;
            p.boardType = important ? 26 : 23;
            p.subject = subject;
            p.body = body;
            p.content = State.boardContent(channelId, State.CAT_FORUMS, subject, body);
            p.content[3] = (byte) p.boardType;
            state.posts.add(p);
        }
        pushPost(p, p.content, null);
    }

    /** A text notification (9:50, skin EVENT_WORD) the platform sends the user, priority 6+ important: stored, then pushed (for tests). */
    public void notifyUser(int owner, String sender, String text, int priority) {
        State.Notification n = new State.Notification();
        synchronized (state) {
            n.num = state.nextNum();
            n.owner = owner;
            n.time = State.now();
            n.sender = sender;
            n.text = text;
            n.priority = priority;
            n.skin = "EVENT_WORD";
            n.uid = State.md5Hex("ucb-uid:" + n.num);
            n.elGuid = State.md5Hex("ucb-el:" + n.num);
            state.notifications.add(n);
        }
        pushUcb(n, ucbRecord(n));
    }

    /** The size in bytes of each file uploaded to the upload endpoint, in upload order (for tests). */
    public List<Integer> uploadSizes() {
        List<Integer> r = new ArrayList<>();
        synchronized (state) {
            for (byte[] d : state.uploads.values()) r.add(d.length);
        }
        return r;
    }

    /** The user's notifications as text -> status (0 new, 1 read, 2 accepted, 3 declined, -42 ignored, poll: the option), for tests. */
    public Map<String, Integer> notificationStatuses(int owner) {
        Map<String, Integer> r = new java.util.LinkedHashMap<>();
        synchronized (state) {
            for (State.Notification n : state.notifications) {
                if (n.owner == owner) r.put(n.text, n.status);
            }
        }
        return r;
    }

    /** True when the user follows the catalog element (presentity), for tests. */
    public boolean follows(int userId, int cat, int id) {
        return state.follows(userId, cat, id);
    }

    /** The content XML of a catalog element, or null, for tests. */
    public String elementContent(int cat, int id) {
        synchronized (state) {
            State.Element e = state.element(cat, id);
            return e == null ? null : e.content;
        }
    }

    /** A user sets the status text from another client: stored, then pushed to the online sessions (for tests). */
    public void setStatus(int userId, String status) {
        State.User u = state.user(userId);
        synchronized (state) {
            u.status = status;
            u.statusTime = Math.max(State.now(), u.statusTime + 1);
        }
        broadcastStatus(u, State.MT_STATUS, null);
    }

    /** The complaints that reached the complaint endpoint, "sender -> user [type] text", oldest first (for tests). */
    public List<String> complaints() {
        synchronized (state) {
            return new ArrayList<>(state.complaints);
        }
    }

    /** The last body the push-token endpoint took from the user ("" if none), for tests. */
    public String pushTokenOf(int userId) {
        synchronized (state) {
            return state.user(userId).pushToken;
        }
    }

    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/server/seed.txt");
        int sp = args.length > 1 ? Integer.parseInt(args[1]) : 12801;
        int hp = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        StubServer s = start(sp, hp, seed);
        s.verbose = true;
        s.log("stand-in server running; stop it with a signal");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    void log(String fmt, Object... args) {
        if (verbose) System.err.println("[stub-server] " + String.format(fmt, args));
    }

    // ------------------------------------------------------------------ sessions
    void addSrk(int userId, String srk) {
        if (srk == null || !srk.matches("[0-9A-Fa-f]{32}")) return;
        srks.computeIfAbsent(userId, k -> new java.util.concurrent.CopyOnWriteArraySet<>()).add(srk.toUpperCase());
    }

    java.util.Set<String> srksOf(int userId) {
        return srks.getOrDefault(userId, java.util.Collections.emptySet());
    }

    void sessionAuthenticated(Session s) {
        sessionUsers.put(s.sessionId, s.userId());
    }

    boolean sessionBelongsTo(int sessionId, int userId) {
        Integer u = sessionUsers.get(sessionId);
        return u != null && u == userId;
    }

    /**
     * A fast reconnect (0x19) names a session the user was given and that has not ended: it goes on, and the
     * user's status of when it dropped is theirs again. False for an unknown or ended session.
     */
    boolean sessionResumed(int sessionId, Session s) {
        State.User u = s.user;
        if (!sessionBelongsTo(sessionId, u.id)) return false;
        String was = statusAtDrop.remove(u.id);
        synchronized (state) {
            if (was == null || !u.status.isEmpty()) return true;
            u.status = was;
            u.statusTime = Math.max(State.now(), u.statusTime + 1);
        }
        broadcastStatus(u, State.MT_STATUS, s);
        return true;
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket sock = serverSocket.accept();
                sock.setTcpNoDelay(true);
                Session s = new Session(this, sock);
                sessions.add(s);
                Thread t = new Thread(s, "stub-session-" + s.sessionId);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) log("accept: %s", e);
            }
        }
    }

    void sessionClosed(Session s) {
        sessions.remove(s);
        State.User u = s.user;
        if (u == null || stopped || isOnline(u.id)) return;
        // the last session of the user is gone: the user is offline (empty status)
        synchronized (state) {
            statusAtDrop.put(u.id, u.status);
            if (!u.status.startsWith("offline_all")) u.status = ""; // "offline everywhere" stays what others see
            u.statusTime = Math.max(State.now(), u.statusTime + 1);
        }
        log("user %d offline", u.id);
        broadcastStatus(u, State.MT_STATUS, null);
    }

    /** Ends every socket session of the user (offline everywhere); none of them can be fast reconnected. */
    void closeSessionsOf(int userId) {
        sessionUsers.values().removeIf(id -> id == userId);
        for (Session s : sessions) {
            if (s.userId() == userId) s.close();
        }
    }

    /** The id of the organisation (catalog 1) of that name, or 0 (for tests). */
    public int orgIdFor(String name) {
        synchronized (state) {
            for (State.Element e : state.elements.values()) {
                if (e.cat == State.CAT_ORGS && !e.deleted && e.name.equals(name)) return e.id;
            }
        }
        return 0;
    }

    /** The status text the user last sent (own status, 1), "" when offline (for tests). */
    public String statusOf(int userId) {
        State.User u = state.user(userId);
        if (u == null) return null;
        synchronized (state) {
            return u.status;
        }
    }

    private List<Session> sessionsOf(int userId, Session except) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions) {
            if (s.online && s != except && s.userId() == userId) r.add(s);
        }
        return r;
    }

    private void safePush(Session s, int ser, int num, int idOrSender, int msgType, int time, int ttl, byte[] content) {
        try {
            s.push(ser, num, idOrSender, msgType, time, ttl, content);
        } catch (IOException e) {
            s.close();
        }
    }

    /** A changed status (1) or live status (2) goes to every other online session. */
    void broadcastStatus(State.User u, int msgType, Session except) {
        String text;
        int time;
        synchronized (state) {
            text = msgType == State.MT_STATUS ? u.status : u.liveStatus;
            time = msgType == State.MT_STATUS ? u.statusTime : u.liveStatusTime;
        }
        for (Session s : sessions) {
            if (s.online && s != except) safePush(s, 0, 0, u.id, msgType, time, 0, Wire.textBytes(text));
        }
    }

    /** A new private message goes to the recipient's sessions and to the sender's other sessions. */
    void deliverMessage(State.Msg m, Session from) {
        for (Session s : sessionsOf(m.to, from)) safePush(s, m.ser, m.num, m.from, State.MT_MSG, m.time, m.to, m.content);
        if (m.to != m.from) {
            for (Session s : sessionsOf(m.from, from)) safePush(s, m.ser, m.num, m.from, State.MT_MSG, m.time, m.to, m.content);
        }
    }

    /** The delivery/read status of a message goes to its sender (6:6 record). */
    void pushMsgStatus(State.Msg m) {
        byte[] c = new Wire.Out().i(m.ser, m.num, m.status, State.now(), m.ser).toBytes();
        for (Session s : sessionsOf(m.from, null)) {
            safePush(s, State.SER_STATUS, state.nextNum(), m.to, State.MT_MSG_STATUS, State.now(), 0, c);
        }
    }

    /** A changed online object goes to the owner's other sessions. */
    void pushObject(State.OObject o, Session except) {
        String text;
        int time;
        synchronized (state) {
            text = o.text;
            time = o.time;
        }
        for (Session s : sessionsOf(o.owner, except)) safePush(s, 0, 0, o.owner, o.msgType, time, 0, Wire.textBytes(text));
    }

    void pushStream(State.StreamRec r, Session except) {
        for (Session s : sessionsOf(r.owner, except)) safePush(s, r.ser, r.num, r.sender, r.msgType, r.time, 0, r.content);
    }

    /** A forum record goes to every other session whose user follows the forum, or wrote it. */
    void pushPost(State.Post p, byte[] content, Session except) {
        for (Session s : sessions) {
            if (!s.online || s == except) continue;
            int uid = s.userId();
            if (uid == p.author || state.follows(uid, p.forumCat, p.forumId)) {
                safePush(s, p.ser, p.num, p.author, p.msgType, p.time, 0, content);
            }
        }
    }

    /** A changed notification (9:50) goes to its owner's sessions. */
    void pushUcb(State.Notification n, byte[] record) {
        for (Session s : sessionsOf(n.owner, null)) {
            try {
                s.send(new Wire.Out().b(0x20).bytes(record).toBytes());
            } catch (IOException e) {
                s.close();
            }
        }
    }

    // ------------------------------------------------------------------ catalog
    /** Catalog chunk: [cmd 1 add][table][u16 LE body length][body] (CatalogSubscr.processShortMsg). */
    static void elementChunk(Wire.Out o, State.Element e) {
        if (e.deleted) {
            o.b(3).b(2).u16(8).i(e.id, e.cat);
            return;
        }
        byte[] name = Wire.textBytes(e.name);
        byte[] content = Wire.textBytes(e.content);
        int len = 16 + name.length + content.length;
        if (len > 0xFFFF) throw new IllegalStateException("element too big for a chunk: " + e.cat + ":" + e.id);
        o.b(1).b(2).u16(len).i(e.id, e.cat, name.length, content.length).bytes(name).bytes(content);
    }

    static void linkChunk(Wire.Out o, State.Link l) {
        if (l.tag < 0) o.b(3).b(3).u16(16).i(l.id1, l.cat1, l.id2, l.cat2);
        else o.b(1).b(3).u16(20).i(l.id1, l.cat1, l.id2, l.cat2, l.tag);
    }

    /** Content of a catalog record: 4-byte header (4th byte 40), 16 bytes, chunks. */
    private static Wire.Out catalogHead() {
        return new Wire.Out().b(1).b(1).b(0).b(40).i(0, 0, 0, 0);
    }

    /** One record (msgType 1006) per element or link newer than the client has. */
    List<byte[]> catalogRecords(int since, Map<Integer, Integer> known) {
        // records in revision order, so the last one the client stores is its newest
        java.util.TreeMap<Integer, byte[]> recs = new java.util.TreeMap<>();
        Integer max = known == null ? null : known.get(State.SER_CATALOG);
        synchronized (state) {
            for (State.Element e : state.elements.values()) {
                if (known != null ? (max != null && e.rev <= max) : e.time <= since && since > 0) continue;
                Wire.Out o = catalogHead();
                elementChunk(o, e);
                recs.put(e.rev, Wire.record(State.SER_CATALOG, e.rev, 0, State.MT_CATALOG, e.time, 0, o.toBytes()));
            }
            for (State.Link l : state.links) {
                if (known != null ? (max != null && l.rev <= max) : l.time <= since && since > 0) continue;
                Wire.Out o = catalogHead();
                linkChunk(o, l);
                recs.put(l.rev, Wire.record(State.SER_CATALOG, l.rev, 0, State.MT_CATALOG, l.time, 0, o.toBytes()));
            }
        }
        return new ArrayList<>(recs.values());
    }

    /** Answer content for 0x28/0x29: the requested elements that exist, with their links. */
    byte[] catalogPushContent(List<int[]> wanted) {
        Wire.Out o = catalogHead();
        synchronized (state) {
            for (int[] w : wanted) {
                State.Element e = state.element(w[0], w[1]);
                if (e == null) continue;
                elementChunk(o, e);
                for (State.Link l : state.linksOf(w[0], w[1])) linkChunk(o, l);
            }
        }
        return o.toBytes();
    }

    /** A notification record (UcbSubscr.processShortMsg): header 21, uid, element guid, status, XML. */
    static byte[] ucbRecord(State.Notification n) {
        byte[] c = new Wire.Out().b(1).b(1).b(0).b(21).bytes(Session.hexToBytes(n.uid)).bytes(Session.hexToBytes(n.elGuid))
                .i(n.status).sizedText(State.ucbContent(n)).toBytes();
        return Wire.record(State.SER_UCB, n.num, 0, State.MT_UCB, n.time, 0, c);
    }

    /** A status change of a notification (header 24): status + comment. */
    static byte[] ucbModRecord(State.Notification n, int num) {
        byte[] c = new Wire.Out().b(1).b(1).b(0).b(24).bytes(Session.hexToBytes(n.uid)).bytes(Session.hexToBytes(n.elGuid))
                .i(n.status).sizedText(n.answer).toBytes();
        return Wire.record(State.SER_UCB, num, n.answerUser, State.MT_UCB, n.answerTime, 0, c);
    }
}
