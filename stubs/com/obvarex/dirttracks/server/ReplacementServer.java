/*
 * Stand-in for the web services the app talks to, which can't be had here: the app maker's server
 * (http://app.example/dt/jspp/..., reached through ServerApi), its photo store (the Qiniu upload host
 * that qiniu-android-sdk posts to, and images.example that serves the photos back), its feedback page
 * (feedback.example, FeedbackFragment), and, as plain stand-ins, Google's directions and geocoding
 * web services (maps.googleapis.com). A small HTTP server on a loopback port.
 *
 * The program reaches it when the setting com.obvarex.util.ServerAddress names it
 * (-Ddirttracks.server=http://127.0.0.1:<port>): each host then becomes the first path segment,
 * e.g. http://127.0.0.1:<port>/app.example/dt/jspp/uploadRoute.
 * Start: ReplacementServer.start(port, folder) (port 0 = any free port, folder null = memory only),
 * or java ... com.obvarex.dirttracks.server.ReplacementServer [port [folder]].
 * What clients send is kept in memory, and also under the folder when one is given (state.json and
 * photos/<key>); every answer is computed from the request and what was stored before.
 */
package com.obvarex.dirttracks.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each connection gets its own daemon thread, yet handle runs under the server's lock, so requests
 * are worked one at a time; every connection closes after a single reply, with no keep-alive, over
 * plain HTTP on loopback with no TLS. The db object holds all records and is rewritten whole to
 * state.json after each maker call but uploadToken, and after stored feedback. Unfinished upload
 * blocks and the token secret live only in memory, so a restart drops half-sent files and voids
 * every token already given out.
 */
public class ReplacementServer {

    static final String APP_HOST = "app.example";
    static final String API_PATH = "/dt/jspp/";
    static final String IMAGE_HOST = "images.example";
    static final String FEEDBACK_HOST = "feedback.example";
    static final String FEEDBACK_PATH = "/z3/jsp2/androidFeedback.jsp";
    static final String UPLOAD_HOST = "upload-na0.qiniup.com";
    static final String MAPS_HOST = "maps.googleapis.com";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ISO = Charset.forName("ISO-8859-1");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final ServerSocket socket;
    private final File folder;
    private final JSONObject db;
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private final byte[] secret = new byte[20];
    private long replies;

    private ReplacementServer(ServerSocket socket, File folder) throws IOException {
        this.socket = socket;
        this.folder = folder;
        new SecureRandom().nextBytes(secret);
        File state = folder == null ? null : new File(folder, "state.json");
        JSONObject loaded = null;
        if (state != null && state.isFile()) {
            loaded = JSON.parseObject(new String(Files.readAllBytes(state.toPath()), UTF8));
        }
        db = loaded != null ? loaded : new JSONObject();
        for (String name : new String[]{"routes", "stars", "groups", "lives"}) {
            if (db.getJSONObject(name) == null) db.put(name, new JSONObject());
        }
        for (String name : new String[]{"shares", "reviews", "payments", "feedback"}) {
            if (db.getJSONArray(name) == null) db.put(name, new JSONArray());
        }
    }

    /** Starts the server on the loopback port (0: any free one); folder may be null. */
    public static ReplacementServer start(int port, File folder) throws IOException {
        final ReplacementServer server = new ReplacementServer(
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), folder);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptAll();
            }
        }, "ReplacementServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The value for the setting: http://127.0.0.1:port */
    public String getAddress() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = args.length > 1 ? new File(args[1]) : null;
        ReplacementServer server = start(port, folder);
        System.out.println("Replacement server: -Ddirttracks.server=" + server.getAddress()
                + (folder == null ? " (memory only)" : " (kept under " + folder + ")"));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP: one request per connection; the request line is read leniently, as the maps URLs the
    // app builds carry raw '|' and spaces.
    // ---------------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", JSON.toJSONString(value).getBytes(UTF8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(UTF8));
    }

    private void acceptAll() {
        while (!socket.isClosed()) {
            final Socket connection;
            try {
                connection = socket.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(connection);
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String line = readLine(in);
            if (line == null || line.indexOf(' ') < 0) {
                return;
            }
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            String method = line.substring(0, first);
            String target = last > first ? line.substring(first + 1, last) : line.substring(first + 1);
            Map<String, String> headers = new HashMap<>();
            for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
            }
            byte[] body = readBody(in, headers);
            Reply reply;
            long id;
            synchronized (this) {
                try {
                    reply = handle(method, target, headers, body);
                } catch (RuntimeException e) {
                    reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF8));
                }
                id = ++replies;
            }
            OutputStream out = connection.getOutputStream();
            // Every status but 200 is sent with the reason phrase Error, and X-Reqid, a header
            // Qiniu's answers carry, holds standin plus a running reply count rather than a Qiniu
            // request id.
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error")
                    + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + "\r\nX-Reqid: standin" + id + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            System.err.println("ReplacementServer: " + e);
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b < 0 && line.size() == 0 ? null : new String(line.toByteArray(), ISO);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                int length = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (length == 0) break;
                copy(in, body, length);
                readLine(in);
            }
            for (String trailer = readLine(in); trailer != null && trailer.length() > 0; trailer = readLine(in)) {
                // trailers are not used
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Long.parseLong(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) throw new IOException("body cut short");
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // kept raw
            }
            params.put(name, value);
        }
        return params;
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        String rawQuery = mark < 0 ? null : target.substring(mark + 1);
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "" : path.substring(slash);
        if (APP_HOST.equals(host) && rest.startsWith(API_PATH)) {
            return api(rest.substring(API_PATH.length()), body);
        } else if (IMAGE_HOST.equals(host) && rest.length() > 1) {
            byte[] photo = loadPhoto(rest.substring(1));
            return photo == null ? notFound() : new Reply(200, "image/jpeg", photo);
        } else if (UPLOAD_HOST.equals(host) && "POST".equals(method)) {
            return upload(rest, headers, body);
        } else if (FEEDBACK_HOST.equals(host) && FEEDBACK_PATH.equals(rest)) {
            return feedback(query(rawQuery));
        } else if (MAPS_HOST.equals(host) && "/maps/api/directions/xml".equals(rest)) {
            return directions(query(rawQuery));
        } else if (MAPS_HOST.equals(host) && "/maps/api/geocode/json".equals(rest)) {
            // Places and addresses are not looked up here: every geocode has no result.
            JSONObject reply = new JSONObject();
            reply.put("results", new JSONArray());
            reply.put("status", "ZERO_RESULTS");
            return json(200, reply);
        }
        return notFound();
    }

    // ---------------------------------------------------------------------------------------------
    // The maker's server: POST <base>/<request name> with a JSON object, answered by a ResponseBean
    // {"err","num","msg","ltm"}.
    // ---------------------------------------------------------------------------------------------

    private static Reply answer(int err, int num, String msg, long latestTime) {
        JSONObject bean = new JSONObject();
        bean.put("err", err);
        bean.put("num", num);
        bean.put("msg", msg);
        bean.put("ltm", latestTime);
        return json(200, bean);
    }

    private Reply api(String name, byte[] body) throws IOException {
        JSONObject in;
        try {
            in = JSON.parseObject(new String(body, UTF8));
        } catch (RuntimeException e) {
            return answer(1, 0, "Bad request: " + e.getMessage(), 0);
        }
        if (in == null) in = new JSONObject();
        Reply reply;
        switch (name) {
            case "uploadRoute": reply = uploadRoute(in); break;
            case "shareRoute": reply = shareRoute(in); break;
            case "sharedRoutes": reply = sharedRoutes(in); break;
            case "starsReviews": reply = starsReviews(in); break;
            case "routeDetails": reply = routeDetails(in); break;
            case "updateRoute": reply = updateRoute(in); break;
            case "deleteRoute": reply = deleteRoute(in); break;
            case "rateRoute": reply = rateRoute(in); break;
            case "uploadReview": reply = uploadReview(in); break;
            case "reviews": reply = reviews(in); break;
            case "uploadGroup": reply = uploadGroup(in); break;
            case "joinGroup": reply = joinGroup(in); break;
            case "leaveGroup": reply = leaveGroup(in); break;
            case "liveBroadcast": reply = liveBroadcast(in); break;
            case "livePosition": reply = livePosition(in); break;
            case "payment": reply = payment(in); break;
            case "uploadToken": return answer(0, 1, newToken(), 0);
            default: return notFound();
        }
        save();
        return reply;
    }

    private JSONObject routes() { return db.getJSONObject("routes"); }
    private JSONArray shares() { return db.getJSONArray("shares"); }
    private JSONArray reviewList() { return db.getJSONArray("reviews"); }
    private JSONObject groups() { return db.getJSONObject("groups"); }

    private long nextId() {
        long id = Math.max(db.getLongValue("nextId"), 1001);
        db.put("nextId", id + 1);
        return id;
    }

    private void save() throws IOException {
        if (folder != null) {
            folder.mkdirs();
            Files.write(new File(folder, "state.json").toPath(), db.toJSONString().getBytes(UTF8));
        }
    }

    private Reply uploadRoute(JSONObject route) {
        String points = route.getString("pts");
        if (points == null || points.length() == 0) {
            return answer(1, 0, "The route has no points", 0);
        }
        long srid = nextId();
        route.put("srid", srid);
        for (String derived : new String[]{"sgid", "sht", "sta", "rvw", "shr"}) {
            route.remove(derived);
        }
        if (route.getJSONArray("mkl") == null) route.put("mkl", new JSONArray());
        JSONArray photoList = route.getJSONArray("phl");
        if (photoList == null) {
            route.put("phl", new JSONArray());
        } else {
            // Photos are uploaded under the key "<aid>/<take time>", and served from
            // images.example/<aid>/<path>.
            for (int i = 0; i < photoList.size(); i++) {
                JSONObject photo = photoList.getJSONObject(i);
                photo.put("pth", String.valueOf(photo.getLongValue("tkt")));
            }
        }
        routes().put(String.valueOf(srid), route);
        return answer(0, 1, String.valueOf(srid), System.currentTimeMillis());
    }

    private Reply shareRoute(JSONObject in) {
        long srid = in.getLongValue("srid");
        long sgid = in.getLongValue("sgid");
        if (routes().getJSONObject(String.valueOf(srid)) == null) {
            return answer(1, 0, "No such route", 0);
        }
        if (sgid != 0 && groups().getJSONObject(String.valueOf(sgid)) == null) {
            return answer(1, 0, "No such group", 0);
        }
        long latest = 0;
        for (int i = 0; i < shares().size(); i++) {
            JSONObject share = shares().getJSONObject(i);
            if (share.getLongValue("srid") == srid && share.getLongValue("sgid") == sgid) {
                return answer(0, 0, "Shared there before", share.getLongValue("sht"));
            }
            latest = Math.max(latest, share.getLongValue("sht"));
        }
        // Share times stay distinct, as clients page by them.
        long shareTime = Math.max(System.currentTimeMillis(), latest + 1);
        JSONObject share = new JSONObject();
        share.put("srid", srid);
        share.put("sgid", sgid);
        share.put("sht", shareTime);
        shares().add(share);
        return answer(0, 1, "", shareTime);
    }

    /** The route with its current counts, as the lists and details carry it. */
    private JSONObject withCounts(JSONObject route) {
        JSONObject copy = (JSONObject) route.clone();
        String srid = route.getString("srid");
        JSONArray stars = db.getJSONObject("stars").getJSONArray(srid);
        copy.put("sta", stars == null ? 0 : stars.size());
        copy.put("rvw", countOf(reviewList(), srid));
        copy.put("shr", countOf(shares(), srid));
        return copy;
    }

    private static int countOf(JSONArray list, String srid) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (srid.equals(list.getJSONObject(i).getString("srid"))) n++;
        }
        return n;
    }

    private List<JSONObject> sharesOf(long sgid, long after) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < shares().size(); i++) {
            JSONObject share = shares().getJSONObject(i);
            if (share.getLongValue("sgid") == sgid && share.getLongValue("sht") > after) found.add(share);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.getLongValue("sht"), b.getLongValue("sht"));
            }
        });
        return found;
    }

    private Reply sharedRoutes(JSONObject in) {
        long cursor = in.getLongValue("sht");
        List<JSONObject> found = sharesOf(in.getLongValue("sgid"), cursor);
        // A first request (cursor at most 1000) takes the newest first, a later one the oldest
        // first: either way the client's next cursor becomes the newest share time.
        if (cursor <= 1000) Collections.reverse(found);
        JSONArray list = new JSONArray();
        long latest = cursor;
        for (JSONObject share : found) {
            JSONObject route = withCounts(routes().getJSONObject(share.getString("srid")));
            route.remove("pts");
            route.remove("mkl");
            route.remove("phl");
            route.put("sgid", share.getLongValue("sgid"));
            route.put("sht", share.getLongValue("sht"));
            list.add(route);
            latest = Math.max(latest, share.getLongValue("sht"));
        }
        return answer(0, list.size(), list.toJSONString(), latest);
    }

    private Reply starsReviews(JSONObject in) {
        JSONArray list = new JSONArray();
        for (JSONObject share : sharesOf(in.getLongValue("sgid"), Long.MIN_VALUE)) {
            JSONObject route = withCounts(routes().getJSONObject(share.getString("srid")));
            JSONObject counts = new JSONObject();
            counts.put("sid", route.getLongValue("srid"));
            counts.put("str", route.getIntValue("sta"));
            counts.put("rvw", route.getIntValue("rvw"));
            counts.put("shr", route.getIntValue("shr"));
            list.add(counts);
        }
        return answer(0, list.size(), list.toJSONString(), 0);
    }

    private Reply routeDetails(JSONObject in) {
        JSONObject route = routes().getJSONObject(in.getString("srid"));
        if (route == null) {
            return answer(0, 0, "No such route", 0);
        }
        return answer(0, 1, withCounts(route).toJSONString(), 0);
    }

    private JSONObject ownRoute(JSONObject in) {
        JSONObject route = routes().getJSONObject(in.getString("srid"));
        return route != null && route.getString("aid") != null && route.getString("aid").equals(in.getString("aid"))
                ? route : null;
    }

    private Reply updateRoute(JSONObject in) {
        JSONObject route = ownRoute(in);
        if (route == null) {
            return answer(0, 0, "No such route of yours", 0);
        }
        route.put("rnm", in.getString("rnm"));
        route.put("dsc", in.getString("dsc"));
        route.put("rtp", in.getIntValue("rtp"));
        return answer(0, 1, "", 0);
    }

    private Reply deleteRoute(JSONObject in) {
        JSONObject route = ownRoute(in);
        if (route == null) {
            return answer(0, 0, "No such route of yours", 0);
        }
        String srid = route.getString("srid");
        routes().remove(srid);
        db.getJSONObject("stars").remove(srid);
        for (JSONArray list : new JSONArray[]{shares(), reviewList()}) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (srid.equals(list.getJSONObject(i).getString("srid"))) list.remove(i);
            }
        }
        return answer(0, 1, "", 0);
    }

    private Reply rateRoute(JSONObject in) {
        String srid = in.getString("srid");
        if (routes().getJSONObject(srid) == null) {
            return answer(1, 0, "No such route", 0);
        }
        JSONArray stars = db.getJSONObject("stars").getJSONArray(srid);
        if (stars == null) {
            stars = new JSONArray();
            db.getJSONObject("stars").put(srid, stars);
        }
        String aid = in.getString("aid");
        stars.remove(aid);
        if ("1".equals(in.getString("str"))) stars.add(aid);
        return answer(0, stars.size(), "", 0);
    }

    private Reply uploadReview(JSONObject review) {
        if (routes().getJSONObject(review.getString("srid")) == null) {
            return answer(1, 0, "No such route", 0);
        }
        reviewList().add(review);
        return answer(0, 1, "", review.getLongValue("mkt"));
    }

    private Reply reviews(JSONObject in) {
        final String srid = in.getString("srid");
        long cursor = in.getLongValue("mkt");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < reviewList().size(); i++) {
            JSONObject review = reviewList().getJSONObject(i);
            if (srid.equals(review.getString("srid")) && review.getLongValue("mkt") > cursor) found.add(review);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.getLongValue("mkt"), b.getLongValue("mkt"));
            }
        });
        long latest = found.isEmpty() ? cursor : found.get(found.size() - 1).getLongValue("mkt");
        return answer(0, found.size(), JSON.toJSONString(found), latest);
    }

    private JSONObject groupByNumber(String groupNo) {
        for (Object group : groups().values()) {
            if (((JSONObject) group).getString("gno").equals(groupNo)) return (JSONObject) group;
        }
        return null;
    }

    /** A group as members see it: no password, no member list. */
    private static String publicGroup(JSONObject group) {
        JSONObject shown = new JSONObject();
        for (String key : new String[]{"sgid", "gnm", "gno", "mkt"}) {
            shown.put(key, group.get(key));
        }
        return shown.toJSONString();
    }

    private Reply uploadGroup(JSONObject in) {
        String groupNo = in.getString("gno");
        if (groupNo == null || groupNo.length() == 0 || in.getString("aid") == null) {
            return answer(10, -1, "A group needs a number and its maker", 0);
        }
        if (groupByNumber(groupNo) != null) {
            return answer(0, 0, "The group number is taken", 0);
        }
        long sgid = nextId();
        long makeTime = System.currentTimeMillis();
        JSONObject group = new JSONObject();
        group.put("sgid", sgid);
        group.put("gnm", in.getString("gnm"));
        group.put("gno", groupNo);
        group.put("pwd", in.getString("pwd"));
        group.put("aid", in.getString("aid"));
        group.put("mkt", makeTime);
        JSONObject members = new JSONObject();
        members.put(in.getString("aid"), in.getString("mnm"));
        group.put("mbr", members);
        groups().put(String.valueOf(sgid), group);
        return answer(0, 1, String.valueOf(sgid), makeTime);
    }

    private Reply joinGroup(JSONObject in) {
        JSONObject group = groupByNumber(in.getString("gno"));
        if (group == null || !Objects.equals(group.getString("pwd"), in.getString("pwd"))) {
            return answer(0, 10, "No group with this number and password", 0);
        }
        JSONObject members = group.getJSONObject("mbr");
        if (members.containsKey(in.getString("aid"))) {
            return answer(0, 0, publicGroup(group), group.getLongValue("mkt"));
        }
        members.put(in.getString("aid"), in.getString("mnm"));
        return answer(0, 1, publicGroup(group), group.getLongValue("mkt"));
    }

    private Reply leaveGroup(JSONObject in) {
        String sgid = in.getString("sgid");
        JSONObject group = groups().getJSONObject(sgid);
        if (group == null || !group.getJSONObject("mbr").containsKey(in.getString("aid"))) {
            JSONObject gone = new JSONObject();
            gone.put("sgid", in.getLongValue("sgid"));
            return answer(0, -10, gone.toJSONString(), 0);
        }
        JSONObject members = group.getJSONObject("mbr");
        members.remove(in.getString("aid"));
        if (!members.isEmpty()) {
            return answer(0, 1, publicGroup(group), 0);
        }
        // The last member gone, the group and its shares go too.
        groups().remove(sgid);
        for (int i = shares().size() - 1; i >= 0; i--) {
            if (sgid.equals(shares().getJSONObject(i).getString("sgid"))) shares().remove(i);
        }
        return answer(0, 2, publicGroup(group), 0);
    }

    /**
     * The request carries "account,begin time,interval" encrypted as StringEncryptor does
     * (PBKDF2 of the app's key and salt, AES).
     */
    private Reply liveBroadcast(JSONObject in) {
        String[] fields;
        try {
            PBEKeySpec spec = new PBEKeySpec("ENCRYPTION_KEY".toCharArray(), "SALT_PLACEHOLDER".getBytes(UTF8), 1027, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String hex = in.getString("enc");
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            fields = new String(cipher.doFinal(data), UTF8).split(",");
            Long.parseLong(fields[1]);
        } catch (Exception e) {
            return answer(0, 0, "The broadcast could not be read", 0);
        }
        JSONObject live = new JSONObject();
        live.put("aid", fields[0]);
        live.put("bgt", Long.parseLong(fields[1]));
        live.put("itv", fields.length > 2 ? fields[2] : "");
        live.put("typ", in.getIntValue("typ"));
        live.put("pts", new JSONArray());
        db.getJSONObject("lives").put(fields[0] + "," + fields[1], live);
        return answer(0, 1, "", Long.parseLong(fields[1]));
    }

    private Reply livePosition(JSONObject in) {
        JSONObject live = db.getJSONObject("lives").getJSONObject(in.getString("aid") + "," + in.getLongValue("bgt"));
        if (live == null) {
            return answer(0, 0, "No such live broadcast", 0);
        }
        JSONObject location = in.getJSONObject("loc");
        live.getJSONArray("pts").add(location);
        return answer(0, live.getJSONArray("pts").size(), "", location == null ? 0 : location.getLongValue("tim"));
    }

    private Reply payment(JSONObject in) {
        in.put("rcv", System.currentTimeMillis());
        db.getJSONArray("payments").add(in);
        return answer(0, 1, "", in.getLongValue("rcv"));
    }

    private Reply feedback(Map<String, String> params) throws IOException {
        int stored = 0;
        String text = params.get("fb");
        if (text != null && text.trim().length() > 0) {
            db.getJSONArray("feedback").add(new JSONObject(new HashMap<String, Object>(params)));
            save();
            stored = 1;
        }
        JSONObject reply = new JSONObject();
        reply.put("total", stored);
        return json(200, reply);
    }

    // ---------------------------------------------------------------------------------------------
    // The photo store: Qiniu's upload protocol as qiniu-android-sdk 7.3.15 speaks it. Small files
    // come as one multipart form POST (fields token, key, crc32, file); files over 4 MB in blocks:
    // mkblk/<block size>, bput/<ctx>/<offset>, then mkfile/<size>/.../key/<base64 key> listing the
    // blocks' ctx. Tokens are "ak:signature:base64(policy)" with a "scope" and a "deadline".
    // ---------------------------------------------------------------------------------------------

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(data.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        JSONObject policy = new JSONObject();
        policy.put("scope", "dirttracks");
        policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = base64(policy.toJSONString().getBytes(UTF8));
        // The access key is the fixed word standin and the signature uses the secret drawn at
        // start-up, so a token from an earlier run fails validToken after a restart even before
        // its one-hour deadline.
        return "standin:" + base64(sign(encoded)) + ":" + encoded;
    }

    private boolean validToken(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[1].equals(base64(sign(parts[2])))) return false;
        JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[2]), UTF8));
        // Only the signature and the deadline are checked; the scope is never compared with the
        // bucket or the key, as Qiniu does.
        return policy.getLongValue("deadline") >= System.currentTimeMillis() / 1000;
    }

    private static Reply uploadError(int status, String error) {
        JSONObject reply = new JSONObject();
        reply.put("error", error);
        return json(status, reply);
    }

    private Reply upload(String rest, Map<String, String> headers, byte[] body) throws IOException {
        if (rest.length() <= 1) {
            Map<String, byte[]> fields = multipart(headers.get("content-type"), body);
            byte[] token = fields.get("token");
            // The form's crc32 field is read into fields but never compared with the file, though
            // Qiniu checks it when it is sent.
            if (token == null || !validToken(new String(token, UTF8))) {
                return uploadError(401, "bad token");
            }
            byte[] file = fields.get("file");
            if (file == null) {
                return uploadError(400, "file is missing");
            }
            return stored(fields.containsKey("key") ? new String(fields.get("key"), UTF8) : null, file);
        }
        String authorization = headers.get("authorization");
        if (authorization == null || !authorization.startsWith("UpToken ") || !validToken(authorization.substring(8))) {
            return uploadError(401, "bad token");
        }
        String[] parts = rest.substring(1).split("/");
        if ("mkblk".equals(parts[0])) {
            // The block size named in the path is never read, so a first chunk of any length is
            // kept; contexts stay in memory until mkfile takes them, with no expiry such as
            // Qiniu's have.
            String ctx = "ctx" + (blocks.size() + 1) + "x" + System.nanoTime();
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(body);
            blocks.put(ctx, block);
            return chunkReply(ctx, body, block.size());
        } else if ("bput".equals(parts[0]) && parts.length == 3) {
            ByteArrayOutputStream block = blocks.get(parts[1]);
            if (block == null || block.size() != Long.parseLong(parts[2])) {
                return uploadError(400, "no such block or offset");
            }
            block.write(body);
            return chunkReply(parts[1], body, block.size());
        } else if ("mkfile".equals(parts[0]) && parts.length >= 2) {
            String key = null;
            // Only the key pair is read from the path; other pairs, such as mimeType, are ignored.
            for (int i = 2; i + 1 < parts.length; i += 2) {
                if ("key".equals(parts[i])) key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), UTF8);
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            String contexts = new String(body, UTF8).trim();
            for (String ctx : contexts.isEmpty() ? new String[0] : contexts.split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx);
                if (block == null) {
                    return uploadError(400, "no such block");
                }
                block.writeTo(file);
            }
            if (file.size() != Long.parseLong(parts[1])) {
                return uploadError(400, "size mismatch");
            }
            return stored(key, file.toByteArray());
        }
        return notFound();
    }

    private static Reply chunkReply(String ctx, byte[] chunk, int offset) {
        CRC32 crc = new CRC32();
        crc.update(chunk);
        JSONObject reply = new JSONObject();
        reply.put("ctx", ctx);
        // checksum and host come back empty, where Qiniu fills them in.
        reply.put("checksum", "");
        reply.put("crc32", crc.getValue());
        reply.put("offset", offset);
        reply.put("host", "");
        return json(200, reply);
    }

    private Reply stored(String key, byte[] file) throws IOException {
        String hash;
        try {
            // Always the one-byte prefix followed by the SHA-1 of the whole file; Qiniu hashes
            // files over 4 MB differently, from the SHA-1s of their 4 MB blocks, so a file put
            // together by mkfile gets another hash here than Qiniu would give it.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(file);
            byte[] tagged = new byte[sha1.length + 1];
            tagged[0] = 0x16;
            System.arraycopy(sha1, 0, tagged, 1, sha1.length);
            hash = base64(tagged);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (key == null) key = hash;
        // Keys holding '..' are refused with 400 here, though a Qiniu key may be any text.
        if (key.contains("..")) {
            return uploadError(400, "bad key");
        }
        // An existing key is silently replaced, whereas Qiniu, under a bucket-only scope such as
        // this token's, refuses to overwrite a key that holds other content.
        if (folder == null) {
            photos.put(key, file);
        } else {
            File target = new File(new File(folder, "photos"), key);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file);
        }
        JSONObject reply = new JSONObject();
        reply.put("key", key);
        reply.put("hash", hash);
        return json(200, reply);
    }

    private byte[] loadPhoto(String key) throws IOException {
        if (key.contains("..")) return null;
        if (folder == null) return photos.get(key);
        File file = new File(new File(folder, "photos"), key);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return fields;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(ISO);
        byte[] next = ("\r\n--" + boundary).getBytes(ISO);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) break;
            Matcher name = PART_NAME.matcher(new String(body, start, headerEnd - start, ISO));
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, end));
            }
            pos = end + 2;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Google Directions (XML), as a plain stand-in: between coordinates "lat,lng" it answers one
    // straight leg per pair of given points (origin, waypoints in the given order, destination),
    // each with its great-circle distance and a duration at the travel mode's speed; a place given
    // only by name is NOT_FOUND.
    // ---------------------------------------------------------------------------------------------

    private static double[] coordinates(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Reply directions(Map<String, String> params) {
        List<double[]> points = new ArrayList<>();
        List<String> places = new ArrayList<>();
        places.add(params.get("origin"));
        String waypoints = params.get("waypoints");
        if (waypoints != null) {
            for (String waypoint : waypoints.split("\\|")) {
                // A via: point here ends one leg and starts the next, while Google routes through
                // via points without splitting legs; an optimize: entry is dropped, so waypoints
                // are never reordered.
                if (!waypoint.startsWith("optimize:")) places.add(waypoint.startsWith("via:") ? waypoint.substring(4) : waypoint);
            }
        }
        places.add(params.get("destination"));
        for (String place : places) {
            double[] point = coordinates(place);
            // A missing origin or destination also ends here as NOT_FOUND, where Google answers
            // INVALID_REQUEST.
            if (point == null) {
                return new Reply(200, "application/xml; charset=UTF-8",
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>NOT_FOUND</status></DirectionsResponse>".getBytes(UTF8));
            }
            points.add(point);
        }
        String mode = params.get("mode") == null ? "driving" : params.get("mode").toLowerCase(Locale.ROOT);
        // Fixed speeds of 5, 15 and 50 km/h, with no roads or traffic: a 10 km walk gives 10000 /
        // (5 / 3.6) = 7200 s, shown as (7200 + 30) / 60 = 120 mins. Any other mode, transit
        // included, is timed and labelled as driving, where Google answers transit with transit
        // steps.
        double metresPerSecond = "walking".equals(mode) ? 5 / 3.6 : "bicycling".equals(mode) ? 15 / 3.6 : 50 / 3.6;
        String travelMode = "walking".equals(mode) || "bicycling".equals(mode) ? mode.toUpperCase(Locale.ROOT) : "DRIVING";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><summary>Straight legs</summary>");
        double south = 90, west = 180, north = -90, east = -180;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            long metres = Math.round(greatCircle(from, to));
            long seconds = Math.round(metres / metresPerSecond);
            String amounts = "<duration><value>" + seconds + "</value><text>" + (seconds + 30) / 60 + " mins</text></duration>"
                    + "<distance><value>" + metres + "</value><text>" + String.format(Locale.US, "%.1f km", metres / 1000.0) + "</text></distance>";
            String ends = location("start_location", from) + location("end_location", to);
            xml.append("<leg><step><travel_mode>").append(travelMode).append("</travel_mode>").append(ends)
                    .append("<polyline><points>").append(polyline(from, to)).append("</points></polyline>")
                    .append("<html_instructions>Head straight to ").append(to[0]).append(',').append(to[1]).append("</html_instructions>")
                    .append(amounts).append("</step>").append(amounts).append(ends)
                    .append("<start_address>").append(from[0]).append(',').append(from[1]).append("</start_address>")
                    .append("<end_address>").append(to[0]).append(',').append(to[1]).append("</end_address></leg>");
        }
        for (double[] point : points) {
            south = Math.min(south, point[0]);
            north = Math.max(north, point[0]);
            west = Math.min(west, point[1]);
            east = Math.max(east, point[1]);
        }
        xml.append("<bounds>").append(location("southwest", new double[]{south, west}))
                .append(location("northeast", new double[]{north, east})).append("</bounds></route></DirectionsResponse>");
        return new Reply(200, "application/xml; charset=UTF-8", xml.toString().getBytes(UTF8));
    }

    private static String location(String tag, double[] point) {
        return "<" + tag + "><lat>" + point[0] + "</lat><lng>" + point[1] + "</lng></" + tag + ">";
    }

    /** Metres along the great circle (mean earth radius). */
    private static double greatCircle(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline of the two points. */
    private static String polyline(double[] from, double[] to) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : new double[][]{from, to}) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
