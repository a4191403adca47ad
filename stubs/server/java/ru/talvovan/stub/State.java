// Part of the stand-in for the app's server: everything it knows, kept in memory and filled from the
// plain-text seed file (format described at the top of stubs/server/seed.txt). All access goes
// through the State monitor.
package ru.talvovan.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class State {
    /** Catalog ids as the client's Catalog uses them. */
    static final int CAT_ORGS = 1, CAT_USERS = 2, CAT_FORUMS = 4, CAT_SETTINGS = 7;
    /** Server series ids (ShortInfo.serID). ForumReading sends serID as one byte, so they stay small. */
    static final int SER_MSG = 1, SER_FORUM = 2, SER_CATALOG = 3, SER_STREAM = 4, SER_STATUS = 5, SER_UCB = 6;

    static final int MT_STATUS = 1, MT_LIVE_STATUS = 2, MT_MSG = 4, MT_MSG_STATUS = Wire.msgType(6, 6);
    static final int MT_CONTACTS = Wire.msgType(3, 24), MT_PRESENTITY = Wire.msgType(5, 5), MT_BLACKLIST = Wire.msgType(14, 1);
    static final int MT_CATALOG = 1006, MT_UCB = Wire.msgType(9, 50), MT_MARKS = Wire.msgType(9, 99);
    static final int MT_FORUM9 = Wire.msgType(9, 103), MT_LINE = Wire.msgType(9, 104);
    static final int MT_NOTES = Wire.msgType(4, 61), MT_READING = Wire.msgType(4, 47), MT_MATERIALS = Wire.msgType(4, 555);

    final int startTime = now();
    private int numCounter = 100;
    private int sessionCounter = 70000;

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    synchronized int nextNum() {
        return ++numCounter;
    }

    synchronized int nextSession() {
        return ++sessionCounter;
    }

    // ------------------------------------------------------------------ users
    static final class User {
        int id;
        String login, password, name;
        Map<String, String> tags = new LinkedHashMap<>();
        String status = "";
        int statusTime;
        String liveStatus = "";
        int liveStatusTime;
        String pushToken = "";
        /** Raised by "offline everywhere": the session passwords handed out before no longer log in. */
        int spwdGen;

        String spwd() {
            return spwdOf(id, spwdGen == 0 ? password : password + "#" + spwdGen);
        }
    }

    /** The session password the login answer hands out: 32 hex digits, fixed for a user id and password. */
    static String spwdOf(int id, String password) {
        return md5Hex("stand-in-spwd:" + id + ":" + password);
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();

    synchronized User userByLogin(String login) {
        if (login == null) return null;
        for (User u : users.values()) {
            if (u.login.equalsIgnoreCase(login.trim())) return u;
        }
        return null;
    }

    synchronized User user(int id) {
        return users.get(id);
    }

    synchronized int nextUserId() {
        int max = 1000;
        for (int id : users.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    /** Adds a user and its catalog element (cat 2). */
    synchronized User addUser(int id, String login, String password, String name, Map<String, String> tags) {
        User u = new User();
        u.id = id;
        u.login = login;
        u.password = password;
        u.name = name;
        if (tags != null) u.tags.putAll(tags);
        u.statusTime = startTime;
        u.liveStatusTime = startTime;
        users.put(id, u);
        Map<String, String> content = new LinkedHashMap<>();
        content.put("login", login);
        content.putAll(u.tags);
        putElement(id, CAT_USERS, name, content, startTime);
        return u;
    }

    // ------------------------------------------------------------------ geography (registration lists)
    /** A region of a country, a region part (district) of a region, or a city of a region (and part). */
    static final class Geo {
        String kind, name;
        int id, parent, part;
    }

    final List<Geo> geo = new ArrayList<>();

    /** The places of one kind under a parent (for a city: region and region part, part 0 = any). */
    synchronized List<Geo> geoList(String kind, int parent, int part) {
        List<Geo> r = new ArrayList<>();
        for (Geo g : geo) {
            if (g.kind.equals(kind) && g.parent == parent && (part == 0 || g.part == part)) r.add(g);
        }
        return r;
    }

    synchronized Geo geo(String kind, int id) {
        for (Geo g : geo) {
            if (g.kind.equals(kind) && g.id == id) return g;
        }
        return null;
    }

    // ------------------------------------------------------------------ catalog
    static final class Element {
        int id, cat, rev, time;
        String name, content;
        boolean deleted;
    }

    static final class Link {
        int id1, cat1, id2, cat2, tag, rev, time;
    }

    final Map<String, Element> elements = new LinkedHashMap<>();
    final List<Link> links = new ArrayList<>();
    private int catalogRev = 0;

    static String key(int cat, int id) {
        return cat + ":" + id;
    }

    static String editXml(Map<String, String> tags) {
        StringBuilder sb = new StringBuilder("<edit>");
        for (Map.Entry<String, String> e : tags.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(xmlEscape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</edit>").toString();
    }

    static String xmlEscape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    synchronized Element putElement(int id, int cat, String name, Map<String, String> tags, int time) {
        return putElementXml(id, cat, name, editXml(tags), time);
    }

    synchronized Element putElementXml(int id, int cat, String name, String xml, int time) {
        Element e = elements.get(key(cat, id));
        if (e == null) {
            e = new Element();
            e.id = id;
            e.cat = cat;
            elements.put(key(cat, id), e);
        }
        e.name = name;
        e.content = xml;
        e.time = time;
        e.deleted = false;
        e.rev = ++catalogRev;
        return e;
    }

    synchronized Element element(int cat, int id) {
        return elements.get(key(cat, id));
    }

    /** Link parent (id1, cat1) to child (id2, cat2); tag 0 = main parent, -1 = removed. */
    synchronized Link putLink(int cat1, int id1, int cat2, int id2, int tag, int time) {
        for (Link l : links) {
            if (l.id1 == id1 && l.cat1 == cat1 && l.id2 == id2 && l.cat2 == cat2) {
                l.tag = tag;
                l.time = time;
                l.rev = ++catalogRev;
                return l;
            }
        }
        Link l = new Link();
        l.id1 = id1;
        l.cat1 = cat1;
        l.id2 = id2;
        l.cat2 = cat2;
        l.tag = tag;
        l.time = time;
        l.rev = ++catalogRev;
        links.add(l);
        return l;
    }

    synchronized List<Link> linksOf(int cat, int id) {
        List<Link> r = new ArrayList<>();
        for (Link l : links) {
            if ((l.id1 == id && l.cat1 == cat) || (l.id2 == id && l.cat2 == cat)) r.add(l);
        }
        return r;
    }

    // ------------------------------------------------------------------ admin start pages (catalog 8, JSON content)
    static final int CAT_HOMEPAGES = 8;
    /** The start page settings of each app (by app id): the fields AdminHomepageSettingsElement reads. */
    final Map<Integer, Map<String, String>> homepages = new LinkedHashMap<>();

    /** Stores the app's start page fields and republishes element 8:<app id> with them as its JSON content. */
    synchronized Element putHomepage(int appId, Map<String, String> fields, int time) {
        Map<String, String> hp = homepages.computeIfAbsent(appId, k -> new LinkedHashMap<>());
        hp.putAll(fields);
        hp.put("app_id", String.valueOf(appId));
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> f : hp.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(HttpsFront.js(f.getKey())).append(':');
            boolean raw = f.getKey().equals("urls") || ((f.getKey().equals("app_id") || f.getKey().equals("user_guid")) && f.getValue().matches("-?\\d+"));
            sb.append(raw ? f.getValue() : HttpsFront.js(f.getValue()));
        }
        return putElementXml(appId, CAT_HOMEPAGES, "homepage " + appId, sb.append('}').toString(), time);
    }

    // ------------------------------------------------------------------ online objects (3:x, 5:x, 14:x)
    static final class OObject {
        int msgType, owner, time;
        String text;
    }

    final Map<String, OObject> objects = new LinkedHashMap<>();

    synchronized OObject object(int msgType, int owner) {
        return objects.get(msgType + "/" + owner);
    }

    synchronized OObject putObject(int msgType, int owner, String text, int time) {
        OObject o = object(msgType, owner);
        if (o == null) {
            o = new OObject();
            o.msgType = msgType;
            o.owner = owner;
            objects.put(msgType + "/" + owner, o);
        }
        o.text = text;
        o.time = Math.max(time, o.time + 1);
        return o;
    }

    /** Ids of the users in the owner's contact list text ("[ID=..]name\nid=data\n..."). */
    synchronized List<Integer> contactsOf(int owner) {
        List<Integer> r = new ArrayList<>();
        OObject o = object(MT_CONTACTS, owner);
        if (o == null) return r;
        for (String line : o.text.split("\n")) {
            int eq = line.indexOf('=');
            if (line.startsWith("[") || eq <= 0) continue;
            try {
                int id = Integer.parseInt(line.substring(0, eq).trim());
                if (!r.contains(id)) r.add(id);
            } catch (NumberFormatException ignored) {
                // a line that is not "id=data"
            }
        }
        return r;
    }

    /** True if the owner's blacklist (14:1, "id;id;") holds the user. */
    synchronized boolean blocks(int owner, int userId) {
        OObject o = object(MT_BLACKLIST, owner);
        if (o == null) return false;
        for (String s : o.text.split("[;,\\s]+")) {
            if (s.trim().equals(String.valueOf(userId))) return true;
        }
        return false;
    }

    /** Presentity lines "cat:id=role;date=t;" of the user, as a map "cat:id" -> line. */
    synchronized Map<String, String> presentity(int userId) {
        Map<String, String> r = new LinkedHashMap<>();
        OObject o = object(MT_PRESENTITY, userId);
        if (o == null) return r;
        for (String line : o.text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) r.put(line.substring(0, eq).trim(), line.trim());
        }
        return r;
    }

    synchronized OObject setFollow(int userId, int cat, int forumId, String role, boolean follow) {
        Map<String, String> p = presentity(userId);
        String k = cat + ":" + forumId;
        if (follow) p.put(k, k + "=" + role + ";date=" + now() + ";");
        else p.remove(k);
        StringBuilder sb = new StringBuilder();
        for (String line : p.values()) sb.append(line).append('\n');
        return putObject(MT_PRESENTITY, userId, sb.toString(), now());
    }

    synchronized boolean follows(int userId, int cat, int forumId) {
        return presentity(userId).containsKey(cat + ":" + forumId);
    }

    // ------------------------------------------------------------------ private messages
    /** What a private message and a stream record share: the number in its series, time and content. */
    static class Rec {
        int num, time;
        byte[] content;
    }

    /** Gives rec the next number, time and content, and keeps it in list. */
    private synchronized <T extends Rec> T keep(List<T> list, T rec, byte[] content, int time) {
        rec.num = nextNum();
        rec.time = time;
        rec.content = content;
        list.add(rec);
        return rec;
    }

    static final class Msg extends Rec {
        int ser = SER_MSG, from, to, status; // 0 sent, 1 received, 2 read, 3 deleted
        boolean deleted;

        String text() {
            return Wire.decodeText(content);
        }
    }

    final List<Msg> messages = new ArrayList<>();

    synchronized Msg addMessage(int from, int to, byte[] content, int time) {
        Msg m = new Msg();
        m.from = from;
        m.to = to;
        return keep(messages, m, content, time);
    }

    synchronized Msg message(int ser, int num) {
        for (Msg m : messages) {
            if (m.ser == ser && m.num == num) return m;
        }
        return null;
    }

    // ------------------------------------------------------------------ forum posts
    static final class Post {
        int ser = SER_FORUM, num, author, msgType, time, forumId, forumCat, boardType;
        /** The record content as the client sends and reads it, without a "modify" reason block. */
        byte[] content;
        boolean deleted;
        String subject = "", body = "";
    }

    final List<Post> posts = new ArrayList<>();

    synchronized Post post(int ser, int num) {
        for (Post p : posts) {
            if (p.ser == ser && p.num == num) return p;
        }
        return null;
    }

    /** Builds the content of a board record (ForumSubscr.fillShortNewOrMod layout). */
    static byte[] boardContent(int forumId, int forumCat, String subject, String body) {
        return new Wire.Out().b(1).b(1).b(0).b(23).guid(forumId, forumCat).i(forumId, forumCat).i(0, 0, 0, 0)
                .sizedText(subject).sizedText(body).toBytes();
    }

    // ------------------------------------------------------------------ per-user streams (marks, notes, reading, materials, notifications)
    static final class StreamRec extends Rec {
        int ser = SER_STREAM, owner, sender, msgType;
    }

    final List<StreamRec> streams = new ArrayList<>();

    synchronized StreamRec addStream(int owner, int sender, int msgType, byte[] content, int time) {
        StreamRec r = new StreamRec();
        r.owner = owner;
        r.sender = sender;
        r.msgType = msgType;
        return keep(streams, r, content, time);
    }

    // ------------------------------------------------------------------ notifications (UCB 9:50), answered over HTTP
    static final class Notification {
        int num, owner, time, status, answerTime, answerUser, priority;
        String uid, elGuid, sender, text, answer = "";
        /** Skin (EVENT_WORD, EVENT_DIALOG_YESNO, EVENT_QUIZ) and its extra init values as XML, or "". */
        String skin = "", initValues = "";
    }

    final List<Notification> notifications = new ArrayList<>();

    static String ucbContent(Notification n) {
        StringBuilder sb = new StringBuilder();
        sb.append("<eventdatestart>").append(n.time).append("</eventdatestart>");
        sb.append("<eventdateend>0</eventdateend>");
        sb.append("<sender>").append(xmlEscape(n.sender)).append("</sender>");
        sb.append("<eventpriority>").append(n.priority).append("</eventpriority>");
        sb.append("<text>").append(xmlEscape(n.text)).append("</text>");
        if (!n.skin.isEmpty()) {
            // the text goes under the tag the skin shows: word, DIALOGMSG or qwest
            String textTag = "EVENT_DIALOG_YESNO".equals(n.skin) ? "DIALOGMSG" : "EVENT_QUIZ".equals(n.skin) ? "qwest" : "word";
            sb.append("<skin>").append(n.skin).append("</skin><initvalues><").append(textTag).append('>')
                    .append(xmlEscape(n.text)).append("</").append(textTag).append('>').append(n.initValues).append("</initvalues>");
        }
        if (!n.answer.isEmpty()) {
            sb.append("<answer>").append(xmlEscape(n.answer)).append("</answer>");
            sb.append("<answer_date>").append(n.answerTime).append("</answer_date>");
            sb.append("<answer_userid>").append(n.answerUser).append("</answer_userid>");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ HTTP-side records
    final List<String> complaints = new ArrayList<>();
    final List<String> uploadedLogs = new ArrayList<>();
    final List<byte[]> uploadedLogFiles = new ArrayList<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();

    // ------------------------------------------------------------------ seed
    /**
     * Reads the seed file: one record a line, fields split by '|', '#' starts a comment line.
     * The record kinds are listed at the top of stubs/server/seed.txt.
     */
    synchronized void loadSeed(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        Map<Integer, StringBuilder> groups = new LinkedHashMap<>();
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            try {
                switch (p[0].toLowerCase(Locale.ROOT)) {
                    case "user":
                        addUser(Integer.parseInt(p[1]), p[2], p[3], p[4], tags(p, 5));
                        break;
                    case "org":
                        putElement(Integer.parseInt(p[1]), CAT_ORGS, p[2], tags(p, 3), startTime);
                        break;
                    case "channel":
                        putElement(Integer.parseInt(p[1]), CAT_FORUMS, p[2], tags(p, 3), startTime);
                        break;
                    case "element": {
                        int[] ce = catId(p[1]);
                        putElement(ce[1], ce[0], p[2], tags(p, 3), startTime);
                        break;
                    }
                    case "region":
                    case "region_part":
                    case "city": {
                        Geo g = new Geo();
                        g.kind = p[0].toLowerCase(Locale.ROOT);
                        g.id = Integer.parseInt(p[1]);
                        g.parent = Integer.parseInt(p[2]);
                        g.part = "city".equals(g.kind) ? Integer.parseInt(p[3]) : 0;
                        g.name = p["city".equals(g.kind) ? 4 : 3];
                        geo.add(g);
                        break;
                    }
                    case "homepage": {
                        Map<String, String> hp = tags(p, 3);
                        hp.put("user_guid", p[2].trim());
                        putHomepage(Integer.parseInt(p[1].trim()), hp, startTime);
                        break;
                    }
                    case "setting":
                        putElementXml(Integer.parseInt(p[1]), CAT_SETTINGS, p[2],
                                "<edit><RVS_SETTINGS_TYPE>" + p[2] + "</RVS_SETTINGS_TYPE>" + p[3] + "</edit>", startTime);
                        break;
                    case "link": {
                        int[] a = catId(p[1]);
                        int[] b = catId(p[2]);
                        putLink(a[0], a[1], b[0], b[1], p.length > 3 && !p[3].isEmpty() ? Integer.parseInt(p[3]) : 0, startTime);
                        break;
                    }
                    case "group": {
                        int owner = Integer.parseInt(p[1]);
                        StringBuilder sb = groups.computeIfAbsent(owner, k -> new StringBuilder());
                        sb.append("[ID=").append(p[2]).append(";]").append(p[3]).append('\n');
                        for (String id : p[4].split(",")) {
                            if (!id.isBlank()) sb.append(id.trim()).append("=\n");
                        }
                        break;
                    }
                    case "follow": {
                        int[] ce = catId(p[2]);
                        setFollow(Integer.parseInt(p[1]), ce[0], ce[1], p.length > 3 ? p[3] : "member", true);
                        break;
                    }
                    case "post": {
                        int[] ce = catId(p[1]);
                        Post ps = new Post();
                        ps.num = nextNum();
                        ps.forumCat = ce[0];
                        ps.forumId = ce[1];
                        ps.author = Integer.parseInt(p[2]);
                        ps.time = startTime - Integer.parseInt(p[3]);
                        ps.msgType = ce[0] == 9 ? MT_FORUM9 : MT_LINE;
                        ps.boardType = 23;
                        ps.subject = p[4];
                        ps.body = p[5];
                        ps.content = boardContent(ps.forumId, ps.forumCat, p[4], p[5]);
                        posts.add(ps);
                        break;
                    }
                    case "msg": {
                        Msg m = addMessage(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Wire.textBytes(p[4]),
                                startTime - Integer.parseInt(p[3]));
                        m.status = 1;
                        break;
                    }
                    case "blacklist": {
                        int owner = Integer.parseInt(p[1]);
                        OObject o = object(MT_BLACKLIST, owner);
                        putObject(MT_BLACKLIST, owner, (o == null ? "" : o.text) + p[2].trim() + ";", startTime);
                        break;
                    }
                    case "notification": {
                        Notification n = new Notification();
                        n.num = nextNum();
                        n.owner = Integer.parseInt(p[1]);
                        n.time = startTime - Integer.parseInt(p[2]);
                        n.sender = p[3];
                        n.text = p[4];
                        // optional: skin (the plain word when none is given), priority, init values "tag=value;tag=value"
                        n.skin = p.length > 5 && !p[5].isBlank() ? p[5].trim() : "EVENT_WORD";
                        if (p.length > 6 && !p[6].isBlank()) n.priority = Integer.parseInt(p[6].trim());
                        if (p.length > 7) {
                            StringBuilder iv = new StringBuilder();
                            for (Map.Entry<String, String> t : tags(p, 7).entrySet()) {
                                iv.append('<').append(t.getKey()).append('>').append(xmlEscape(t.getValue()))
                                        .append("</").append(t.getKey()).append('>');
                            }
                            n.initValues = iv.toString();
                        }
                        n.uid = md5Hex("ucb-uid:" + n.num);
                        n.elGuid = md5Hex("ucb-el:" + n.num);
                        notifications.add(n);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown record kind " + p[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(f + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (Map.Entry<Integer, StringBuilder> g : groups.entrySet()) {
            putObject(MT_CONTACTS, g.getKey(), g.getValue().toString(), startTime);
        }
    }

    /** "cat:id" -> {cat, id}. */
    static int[] catId(String s) {
        String[] a = s.trim().split(":");
        return new int[]{Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim())};
    }

    /** Optional field "tag=value;tag=value" at index i. */
    private static Map<String, String> tags(String[] p, int i) {
        Map<String, String> r = new LinkedHashMap<>();
        if (p.length <= i || p[i].isBlank()) return r;
        for (String kv : p[i].split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) r.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
        return r;
    }
}
