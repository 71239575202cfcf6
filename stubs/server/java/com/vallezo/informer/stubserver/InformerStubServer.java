package com.vallezo.informer.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the Informer server, the Maximo-fronting SOAP server the app talks to. It runs
 * in-process on the JDK's HttpServer, bound to 127.0.0.1, and answers SOAP 1.1 calls on
 * {@code /informer/soap} as the project's client/server protocol sets out: sessions, user
 * profile, paged catalogs with change versions, inventory commands applied to its own in-memory
 * data, profile resources, file upload, and the minimal poll, notification and push operations.
 * The data comes from a seed JSON file (by default {@code stubs/server/data/seed.json} under the
 * project base directory, or the file named by the system property {@code informer.seed}).
 */
public class InformerStubServer {
    static final String NS = "urn:vallezo:informer";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Set<String> OPS = Set.of("Login", "Logout", "Ping", "GetUserProfile",
            "GetCatalogPage", "ExecuteCommand", "GetProfileResources", "GetProfileResource",
            "GetNotificationList", "GetNotification", "Poll", "SendFileFragment", "RegisterForPush",
            "UnregisterForPush", "PushTracking", "GetProfileMetaData");

    /** One catalog row; a deleted row stays as a tombstone so incremental pages can report it. */
    static final class Row {
        final long id;
        final Map<String, Object> a = new LinkedHashMap<>();
        long ver;
        boolean dead;

        Row(long id) {
            this.id = id;
        }

        Row copy() {
            Row r = new Row(id);
            r.a.putAll(a);
            r.ver = ver;
            r.dead = dead;
            return r;
        }
    }

    /** A SOAP fault answer: HTTP status, Client or Server fault code, error code and message. */
    static final class Fault extends RuntimeException {
        final int status;
        final boolean client;
        final String code;

        Fault(int status, boolean client, String code, String message) {
            super(message);
            this.status = status;
            this.client = client;
            this.code = code;
        }
    }

    private static final class Session {
        final String user;
        long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final String profile;
    final Map<String, TreeMap<Long, Row>> data = new LinkedHashMap<>();
    final TreeMap<Long, Map<String, Object>> images = new TreeMap<>();
    long baseVersion;
    long counter;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<JsonObject> resources = new ArrayList<>();
    private final Map<Long, byte[]> resourceContent = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> deviceLogins = new HashSet<>();
    final Map<Long, ByteArrayOutputStream> files = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private long sessionLifetime = 8 * 3600_000L;
    private final StubCommands commands = new StubCommands(this);
    private final HttpServer http;

    /** Serves the default seed on the given port of 127.0.0.1 (0 = a free port). */
    public InformerStubServer(int port) throws IOException {
        this(port, defaultSeed());
    }

    public InformerStubServer(int port, Path seed) throws IOException {
        JsonObject s = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        profile = s.get("profile").getAsString();
        baseVersion = counter = System.currentTimeMillis();
        JsonObject cats = s.getAsJsonObject("catalogs").getAsJsonObject(profile);
        for (JsonElement name : s.getAsJsonArray("catalogOrder")) {
            TreeMap<Long, Row> rows = new TreeMap<>();
            data.put(name.getAsString(), rows);
            if (!cats.has(name.getAsString())) {
                continue;
            }
            for (JsonElement e : cats.getAsJsonArray(name.getAsString())) {
                Row r = new Row(e.getAsJsonObject().get("recordid").getAsLong());
                r.ver = baseVersion;
                e.getAsJsonObject().getAsJsonObject("attributes").entrySet()
                        .forEach(en -> r.a.put(en.getKey(), value(en.getValue().getAsJsonPrimitive())));
                rows.put(r.id, r);
            }
        }
        for (JsonElement u : s.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("userid").getAsString().toUpperCase(), u.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("imagelib")) {
            Map<String, Object> img = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(en -> img.put(en.getKey(), value(en.getValue().getAsJsonPrimitive())));
            images.put((Long) img.get("imglibid"), img);
        }
        for (JsonElement e : s.getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            resources.add(r);
            resourceContent.put(r.get("resourceid").getAsLong(), r.has("file")
                    ? Files.readAllBytes(seed.resolveSibling(r.get("file").getAsString()))
                    : r.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/informer/soap", this::handle);
    }

    private static Path defaultSeed() {
        String p = System.getProperty("informer.seed");
        return p != null ? Paths.get(p) : Paths.get(System.getProperty("basedir", "."), "stubs/server/data/seed.json");
    }

    /** Seed numbers with a fraction or exponent become Double, others Long. */
    private static Object value(JsonPrimitive p) {
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String t = p.getAsString();
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }
        return p.getAsString();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SOAP endpoint, e.g. {@code http://127.0.0.1:40123/informer/soap}. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/informer/soap";
    }

    // ---- API for tests ----

    /** Live records of a catalog in recordid order, each a copy of its attributes plus "recordid". */
    public synchronized List<Map<String, Object>> records(String catalog) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row r : data.get(catalog).values()) {
            if (!r.dead) {
                Map<String, Object> m = new LinkedHashMap<>(r.a);
                m.put("recordid", r.id);
                out.add(m);
            }
        }
        return out;
    }

    /** The first live record whose attribute has the value (compared as wire text), or null. */
    public synchronized Map<String, Object> find(String catalog, String attr, Object value) {
        for (Map<String, Object> m : records(catalog)) {
            if (Objects.equals(text(m.get(attr)), text(value))) {
                return m;
            }
        }
        return null;
    }

    /** Changes an attribute of a record as the back office would; incremental pages then carry it. */
    public synchronized void update(String catalog, long recordid, String attr, Object value) {
        set(row(catalog, recordid), attr, value);
    }

    /** Deletes a record as the back office would; incremental pages then report it as deleted. */
    public synchronized void delete(String catalog, long recordid) {
        Row r = row(catalog, recordid);
        r.a.clear();
        r.dead = true;
        r.ver = ++counter;
    }

    /** An image-library entry (imglibid, refobject, refobjectid, mimetype, imagename, blob), or null. */
    public synchronized Map<String, Object> image(long imglibid) {
        return images.get(imglibid);
    }

    /** Bytes received so far for an uploaded file, or null. */
    public synchronized byte[] file(long fileId) {
        ByteArrayOutputStream f = files.get(fileId);
        return f == null ? null : f.toByteArray();
    }

    /** The push token a device registered, or null. */
    public synchronized String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    /** Lifetime of sessions issued from now on. */
    public synchronized void setSessionLifetime(long millis) {
        sessionLifetime = millis;
    }

    /** Lets every open session expire now. */
    public synchronized void expireSessions() {
        sessions.values().forEach(s -> s.expires = System.currentTimeMillis() - 1);
    }

    // ---- data helpers (also used by StubCommands) ----

    static String text(Object v) {
        return v == null ? null : v.toString();
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String attr(String name, Object v) {
        return v == null ? "" : " " + name + "=\"" + esc(text(v)) + "\"";
    }

    /** The first live row matching the attribute/value pairs; a null value matches a missing attribute. */
    Row first(String catalog, Object... kv) {
        for (Row r : data.get(catalog).values()) {
            boolean ok = !r.dead;
            for (int i = 0; ok && i < kv.length; i += 2) {
                ok = Objects.equals(text(r.a.get((String) kv[i])), text(kv[i + 1]));
            }
            if (ok) {
                return r;
            }
        }
        return null;
    }

    Row row(String catalog, Long id) {
        Row r = id == null ? null : data.get(catalog).get(id);
        return r == null || r.dead ? null : r;
    }

    void set(Row r, String key, Object v) {
        if (v == null) {
            r.a.remove(key);
        } else {
            r.a.put(key, v);
        }
        r.ver = ++counter;
    }

    /** Inserts a row under the next recordid of its catalog; null values are left out. */
    Row insert(String catalog, Object... kv) {
        TreeMap<Long, Row> rows = data.get(catalog);
        Row r = new Row(rows.isEmpty() ? 1 : rows.lastKey() + 1);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                r.a.put((String) kv[i], kv[i + 1]);
            }
        }
        r.ver = ++counter;
        rows.put(r.id, r);
        return r;
    }

    Object[] snapshot() {
        Map<String, TreeMap<Long, Row>> d = new LinkedHashMap<>();
        data.forEach((k, v) -> {
            TreeMap<Long, Row> t = new TreeMap<>();
            v.forEach((id, r) -> t.put(id, r.copy()));
            d.put(k, t);
        });
        return new Object[] {d, new TreeMap<>(images), counter};
    }

    @SuppressWarnings("unchecked")
    void restore(Object[] s) {
        data.putAll((Map<String, TreeMap<Long, Row>>) s[0]);
        images.clear();
        images.putAll((Map<Long, Map<String, Object>>) s[1]);
        counter = (Long) s[2];
    }

    static Fault fault(String code, String message) {
        return new Fault(500, false, code, message);
    }

    static Fault clientFault(String code, String message) {
        return new Fault(500, true, code, message);
    }

    // ---- SOAP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Element op = operation(ex.getRequestBody());
            String name = op.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                            || "true".equals(e.getAttributeNS("http://www.w3.org/1999/XMLSchema-instance", "null"));
                    p.put(e.getLocalName(), nil ? null : e.getTextContent().trim());
                }
            }
            String result;
            synchronized (this) {
                result = dispatch(name, p);
            }
            body = "<inf:" + name + "Response xmlns:inf=\"" + NS + "\">"
                    + (result == null ? "" : "<return>" + esc(result) + "</return>")
                    + "</inf:" + name + "Response>";
        }
        catch (RuntimeException e) {
            Fault f = e instanceof Fault ? (Fault) e : clientFault("INVALID_REQUEST", "Invalid request: " + e);
            status = f.status;
            body = "<soapenv:Fault><faultcode>soapenv:" + (f.client ? "Client" : "Server") + "</faultcode>"
                    + "<faultstring>" + esc(f.getMessage()) + "</faultstring>"
                    + "<detail><Exception>" + f.code + "</Exception></detail></soapenv:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + "http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The first element child of the envelope's Body, whatever the prefixes. */
    private static Element operation(InputStream in) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            for (Node n = f.newDocumentBuilder().parse(in).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())) {
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) {
                            return (Element) c;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw clientFault("INVALID_REQUEST", "Malformed SOAP envelope: " + e.getMessage());
        }
        throw clientFault("INVALID_REQUEST", "The SOAP body holds no operation");
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw clientFault("INVALID_REQUEST", "Missing parameter " + name);
        }
        return v;
    }

    private static long num(Map<String, String> p, String name, long dflt) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? dflt : Long.parseLong(v);
    }

    private String dispatch(String op, Map<String, String> p) {
        if (!OPS.contains(op)) {
            throw clientFault("UNKNOWN_OPERATION", "Unknown operation " + op);
        }
        if (op.equals("Login")) {
            return login(need(p, "username"), need(p, "password"), p.get("deviceid"));
        }
        if (op.equals("Ping")) {
            return "<pong servertime=\"" + now() + "\"/>";
        }
        if (op.equals("Logout")) {
            if (p.get("sessionid") != null) {
                sessions.remove(p.get("sessionid"));
            }
            return null;
        }
        Session s = p.get("sessionid") == null ? null : sessions.get(p.get("sessionid"));
        if (s == null || s.expires <= System.currentTimeMillis()) {
            if (s != null) {
                sessions.remove(p.get("sessionid"));
            }
            throw new Fault(401, true, "UNAUTHORIZED", "Session is not valid or has expired");
        }
        switch (op) {
            case "GetUserProfile":
                return userProfile(users.get(s.user));
            case "GetCatalogPage":
                return catalogPage(p.get("profile"), p.get("catalog"), (int) Math.min(1000, Math.max(1, num(p, "pagesize", 250))),
                        num(p, "afterrecordid", 0), num(p, "sinceversion", 0));
            case "ExecuteCommand":
                if (!profile.equals(p.get("profile"))) {
                    throw clientFault("INVALID_REQUEST", "Unknown profile " + p.get("profile"));
                }
                return commands.execute(need(p, "command"), need(p, "xml"));
            case "GetProfileResources":
                return resourceList(p.get("profile"));
            case "GetProfileResource":
                return resource(num(p, "resourceid", 0));
            case "GetNotificationList":
                return "<notifications" + attr("profile", p.get("profile")) + attr("version", counter) + " total=\"0\"/>";
            case "GetNotification":
                throw fault("NOT_FOUND", "Notification " + p.get("recordid") + " was not found");
            case "Poll":
                return "<serverrequests/>";
            case "SendFileFragment":
                return fileFragment(p);
            case "RegisterForPush":
                pushTokens.put(need(p, "deviceid"), p.get("token"));
                return null;
            case "UnregisterForPush":
                pushTokens.remove(p.get("deviceid"));
                return null;
            case "GetProfileMetaData":
                return "<profilemetadata" + attr("profile", p.get("profile")) + " version=\"1\"/>";
            default: // PushTracking
                return null;
        }
    }

    private String login(String user, String password, String device) {
        JsonObject u = users.get(user.toUpperCase());
        if (u == null || !u.get("password").getAsString().equals(password)) {
            return "<session authenticated=\"false\" errorcode=\"INVALID_CREDENTIALS\""
                    + " servererrormessage=\"Invalid user name or password\" servertime=\"" + now() + "\"/>";
        }
        String id = UUID.randomUUID().toString();
        String userId = u.get("userid").getAsString().toUpperCase();
        Session s = new Session(userId, System.currentTimeMillis() + sessionLifetime);
        sessions.put(id, s);
        boolean initial = deviceLogins.add(userId + "\n" + device);
        return "<session" + attr("sessionid", id) + " authenticated=\"true\""
                + attr("expires", ISO.format(Instant.ofEpochMilli(s.expires))) + attr("servertime", now())
                + attr("initialdevicelogin", initial) + "/>";
    }

    private static String userProfile(JsonObject u) {
        StringBuilder b = new StringBuilder("<userprofile").append(attr("userid", u.get("userid").getAsString()))
                .append(attr("personid", u.get("personid").getAsString()))
                .append(attr("displayname", u.get("displayname").getAsString())).append('>');
        u.getAsJsonArray("groups").forEach(g -> b.append("<group").append(attr("groupname", g.getAsString())).append("/>"));
        u.getAsJsonArray("options").forEach(o -> b.append("<option")
                .append(attr("profilename", o.getAsJsonObject().get("profilename").getAsString()))
                .append(attr("optionname", o.getAsJsonObject().get("optionname").getAsString())).append("/>"));
        return b.append("</userprofile>").toString();
    }

    private String catalogPage(String prof, String catalog, int size, long after, long since) {
        TreeMap<Long, Row> rows = profile.equals(prof) && catalog != null ? data.get(catalog) : null;
        if (rows == null) {
            throw fault("UNKNOWN_CATALOG", "Unknown catalog " + prof + "/" + catalog);
        }
        boolean full = since == 0 || since < baseVersion || since > counter;
        List<Row> match = new ArrayList<>();
        for (Row r : rows.values()) {
            if (full ? !r.dead : r.ver > since) {
                match.add(r);
            }
        }
        int offset = 0;
        List<Row> page = new ArrayList<>();
        for (Row r : match) {
            if (r.id <= after) {
                offset++;
            }
            else if (page.size() < size) {
                page.add(r);
            }
        }
        long last = page.isEmpty() ? after : page.get(page.size() - 1).id;
        StringBuilder b = new StringBuilder("<catalogpage").append(attr("profile", prof)).append(attr("catalog", catalog))
                .append(attr("version", counter)).append(attr("full", full)).append(attr("total", match.size()))
                .append(attr("offset", offset)).append(attr("count", page.size())).append(attr("lastrecordid", last))
                .append(attr("more", offset + page.size() < match.size())).append('>');
        for (Row r : page) {
            if (r.dead) {
                b.append("<deleted").append(attr("name", catalog)).append(attr("recordid", r.id)).append("/>");
                continue;
            }
            b.append("<object").append(attr("name", catalog)).append(attr("recordid", r.id)).append('>');
            r.a.forEach((k, v) -> b.append("<attribute").append(attr("name", k)).append('>').append(esc(text(v))).append("</attribute>"));
            b.append("</object>");
        }
        return b.append("</catalogpage>").toString();
    }

    private String resourceList(String prof) {
        StringBuilder b = new StringBuilder("<resources>");
        for (JsonObject r : resources) {
            if (prof == null || prof.equals(r.get("profile").getAsString())) {
                b.append("<resource").append(attr("resourceid", r.get("resourceid").getAsLong())).append('>');
                for (String k : new String[] {"name", "type", "version", "createdate", "description", "langcode"}) {
                    if (r.has(k)) {
                        b.append('<').append(k).append('>').append(esc(r.get(k).getAsString())).append("</").append(k).append('>');
                    }
                }
                b.append("</resource>");
            }
        }
        return b.append("</resources>").toString();
    }

    private String resource(long id) {
        for (JsonObject r : resources) {
            if (r.get("resourceid").getAsLong() == id) {
                return "<resourcecontent" + attr("resourceid", id) + attr("name", r.get("name").getAsString())
                        + attr("version", r.get("version").getAsString()) + ">"
                        + Base64.getEncoder().encodeToString(resourceContent.get(id)) + "</resourcecontent>";
            }
        }
        throw fault("NOT_FOUND", "Resource " + id + " was not found");
    }

    private String fileFragment(Map<String, String> p) {
        long id;
        ByteArrayOutputStream f;
        if (p.get("fileid") == null) {
            id = files.size() + 1;
            f = new ByteArrayOutputStream();
        }
        else {
            id = Long.parseLong(p.get("fileid"));
            f = files.get(id);
            if (f == null) {
                throw fault("FILE_NOT_FOUND", "The file Id ... was not found");
            }
        }
        long offset = num(p, "fragment", 0);
        if (offset != f.size()) {
            throw clientFault("INVALID_REQUEST", "Fragment offset " + offset + " does not match the file length " + f.size());
        }
        byte[] d = Base64.getMimeDecoder().decode(p.get("data") == null ? "" : p.get("data"));
        if ("true".equals(p.get("compressed")) && d.length > 0) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(d))) {
                d = in.readAllBytes();
            }
            catch (IOException e) {
                throw clientFault("INVALID_REQUEST", "Fragment is not valid GZIP data");
            }
        }
        f.writeBytes(d);
        files.put(id, f);
        return String.valueOf(id);
    }

    /** Starts the server on the port given as the first argument or by -Dinformer.port (default 0) and prints its URL. */
    public static void main(String[] args) throws IOException {
        InformerStubServer s = new InformerStubServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("informer.port", "0")));
        s.start();
        System.out.println(s.getUrl());
    }
}
