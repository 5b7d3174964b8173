// Stand-in for the app's backend server: REST (API and account base) and Socket.IO, on an in-memory store loaded from stubs/server/data.json.
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.EngineIOVersion;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The app's backend on 127.0.0.1: REST under {@link #API} and {@link #ACCOUNT} (each call is served under either
 * base), Socket.IO (protocol 4, as io.socket:socket.io-client 2.x speaks it) at {@link #SOCKET_PATH} on a second port.
 */
public final class Server {
    public static final String API = "/api/mobile/v3/", ACCOUNT = "/api/account/v1/", SOCKET_PATH = "/api/mobilesocket/v3/socket.io";
    /** preferences.InvitationStatus ordinals. */
    public static final int SENT = 1, ACCEPTED = 2;

    /** An account; the public fields are what tests read. */
    public static final class Account {
        public long id;
        public String guid, email, password, forename = "", surname = "", cluster, verifyCode;
        public boolean verified, enabled = true;
        public Long orgId;
        public List<String> permissions = new ArrayList<>();
        public Map<String, String> settings = new LinkedHashMap<>();
        public Integer userType;
        public byte[] image;
        public Map<?, ?> position;

        String display() { return (forename + " " + surname).trim(); }
    }

    private static final class Session {
        final Account account;
        final String auth = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        Session(Account account) { this.account = account; }
    }

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> byAuth = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<Long, JsonObject> orgs = new LinkedHashMap<>(), objects = new LinkedHashMap<>();
    private final List<JsonObject> invitations = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>(), registrations = new LinkedHashMap<>(), mails = new HashMap<>();
    private final Map<Long, Map<Long, JsonObject>> responses = new HashMap<>();
    private final Map<String, JsonObject[]> uploads = new HashMap<>();
    private final List<String> received = new ArrayList<>(), calls = new ArrayList<>();
    private final JsonObject data;
    private long nextId = 1000;
    private HttpServer http;
    private ExecutorService executor;
    private SocketIOServer io;

    private Server(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("organisations")) orgs.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("objects")) {
            objects.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
            nextId = Math.max(nextId, e.getAsJsonObject().get("id").getAsLong() + 1);
        }
        for (JsonElement e : data.getAsJsonArray("members")) {
            Account a = newAccount(gson.fromJson(e, Account.class));
            if (a.orgId != null) invitations.add(invitation(a, a.orgId, ACCEPTED));
        }
        for (JsonElement e : data.getAsJsonArray("invitations")) {
            JsonObject i = e.getAsJsonObject();
            i.addProperty("invitationId", nextId++);
            invitations.add(i);
        }
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("files").entrySet()) {
            files.put(f.getKey(), Base64.getDecoder().decode(str(f.getValue().getAsJsonObject(), "base64")));
            fileTypes.put(f.getKey(), str(f.getValue().getAsJsonObject(), "type"));
        }
    }

    /** Starts on 127.0.0.1: REST on {@code port} (0 = a free port), Socket.IO on the next port (a free one for 0). */
    public static Server start(int port) {
        try {
            String file = System.getProperty("emerec.server.data", "stubs/server/data.json");
            Server s = new Server(new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), JsonObject.class));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.executor = Executors.newCachedThreadPool());
            s.http.start();
            s.startSocket(port == 0 ? freePort() : port + 1);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in running. Settings for the app (SharedPreferences \"emerec_preferences\"):");
        s.endpointSettings().forEach((k, v) -> System.out.println("  " + k + " = " + v));
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        Thread t = new Thread(io::stop); // netty closes the channels at once, then waits seconds for its threads
        t.setDaemon(true);
        t.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public int socketPort() { return io.getConfiguration().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String apiUrl() { return baseUrl() + API; }
    public String accountUrl() { return baseUrl() + ACCOUNT; }
    public String socketUrl() { return "http://127.0.0.1:" + socketPort(); }

    /** The app's endpoint settings (keys of the "emerec_preferences" file) pointing at this server. */
    public Map<String, String> endpointSettings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("base_endpoint_url", apiUrl());
        m.put("account_endpoint_url", accountUrl());
        m.put("socket_endpoint_url", socketUrl());
        m.put("socket_namespace", SOCKET_PATH);
        return m;
    }

    // ---- test side ----

    public synchronized Account account(String email) { return accounts.get(email.toLowerCase()); }

    /** What the verification link does. */
    public synchronized void verifyAccount(String email) { account(email).verified = true; }

    /** The last mail sent to the address (verification link, new password). */
    public synchronized String lastMail(String email) { return mails.get(email.toLowerCase()); }

    /** Signs the account in as login/email would: the LoginResponse JSON with authToken and refreshToken. */
    public synchronized JsonObject tokensFor(String email) { return signIn(account(email)); }

    /** Ends every auth token; refresh tokens stay valid. */
    public synchronized void expireAuthTokens() { byAuth.clear(); }

    /** Creates an operation in organisation {@code orgId} and sends it to the room; returns its id. */
    public synchronized long createOperation(long orgId, String type, String address, double lat, double lon) {
        JsonObject op = newOperation(orgId, type, "", address, lon, lat);
        emit(op);
        return op.get("id").getAsLong();
    }

    /** Changes a stored object; a changed operation is sent to the room. */
    public synchronized void changeObject(long id, Consumer<JsonObject> change) {
        change.accept(objects.get(id));
        touch(objects.get(id));
    }

    public synchronized void deleteObject(long id) { objects.remove(id); }
    public synchronized JsonObject object(long id) { return objects.get(id).deepCopy(); }
    public synchronized JsonArray feed(long operationId) { return objects.get(operationId).getAsJsonArray("feed").deepCopy(); }
    /** Account id to {responseState, estimatedArrival}. */
    public synchronized Map<Long, JsonObject> responses(long operationId) { return new HashMap<>(responses.getOrDefault(operationId, new HashMap<>())); }
    /** Device id to push registration id. */
    public synchronized Map<String, String> registrations() { return new LinkedHashMap<>(registrations); }
    /** "operationId deviceId" of each data/operationReceived. */
    public synchronized List<String> received() { return new ArrayList<>(received); }
    /** "METHOD path body" of every REST call, path after the base. */
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    public synchronized boolean inRoom(String email) {
        for (SocketIOClient c : io.getAllClients()) {
            Account a = c.get("account");
            if (a != null && a == account(email) && a.orgId != null && c.getAllRooms().contains(room(a.orgId))) return true;
        }
        return false;
    }

    // ---- Socket.IO ----

    private void startSocket(int port) {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.setContext(SOCKET_PATH);
        io = new SocketIOServer(c);
        io.addConnectListener(cl -> {
            synchronized (this) {
                Session s = session(cl.getHandshakeData().getHttpHeaders().get("Authorization"));
                if (s != null) { cl.set("account", s.account); return; }
                // a stale bearer token: the namespace is refused with {message: "401"}, as a Socket.IO 4 server's middleware does
                Packet refused = new Packet(PacketType.MESSAGE, EngineIOVersion.V4);
                refused.setSubType(PacketType.ERROR);
                refused.setNsp("");
                refused.setData(Map.of("message", "401"));
                cl.send(refused);
            }
        });
        io.addEventListener("join", Object.class, (cl, d, ack) -> {
            Account a = cl.get("account");
            synchronized (this) { if (a != null && a.orgId != null) cl.joinRoom(room(a.orgId)); }
        });
        io.addEventListener("leave", Object.class, (cl, d, ack) -> {
            for (String r : new ArrayList<>(cl.getAllRooms())) if (r.startsWith("org-")) cl.leaveRoom(r);
        });
        io.addEventListener("loc", Map.class, (cl, d, ack) -> {
            synchronized (this) { ((Account) cl.get("account")).position = d; }
        });
        io.start();
    }

    private static String room(long orgId) { return "org-" + orgId; }

    /** Sends the operation, as each member sees it, to its organisation's room as "geoentity". */
    private void emit(JsonObject op) {
        if (io == null || op.get("ty").getAsInt() != 0) return;
        for (SocketIOClient c : io.getRoomOperations(room(op.get("orgId").getAsLong())).getClients())
            c.sendEvent("geoentity", gson.toJson(copyFor(c.get("account"), op)));
    }

    // ---- REST ----

    private static final class Reply {
        final int code; final byte[] body; final String type;
        Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] raw = ex.getRequestBody().readAllBytes();
            String base = path.startsWith(API) ? API : path.startsWith(ACCOUNT) ? ACCOUNT : null;
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = ct.contains("json") ? new String(raw, StandardCharsets.UTF_8) : "";
            synchronized (this) {
                String p = base == null ? path : path.substring(base.length());
                calls.add(ex.getRequestMethod() + " " + p + " " + text);
                JsonElement body = text.isEmpty() ? null : gson.fromJson(text, JsonElement.class);
                r = base == null ? status(404) : route(ex.getRequestMethod() + " " + p, body, raw, ct, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = status(400);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private Reply route(String call, JsonElement body, byte[] raw, String contentType, String authorization) {
        JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (call) {
            case "PUT login/email": {
                Account a = accounts.get(String.valueOf(str(b, "email")).toLowerCase());
                if (a == null || a.password == null || !a.password.equals(str(b, "password"))) return json(401, loginError(-1, "Wrong e-mail or password"));
                if (!a.verified) return json(403, loginError(-2, "E-mail address not verified"));
                return json(200, signIn(a));
            }
            case "PUT login/google": {
                String email = str(b, "email") != null ? str(b, "email") : "google:" + str(b, "googleToken");
                return json(200, signIn(socialAccount(email, str(b, "email"), str(b, "googleToken"))));
            }
            case "PUT login/facebook":
                return json(200, signIn(socialAccount("facebook:" + str(b, "facebookToken"), null, str(b, "facebookToken"))));
            case "PUT login/refresh": {
                Session s = byRefresh.remove(String.valueOf(str(b, "refreshToken")));
                if (s == null) return status(401);
                byAuth.remove(s.auth);
                return json(200, signIn(s.account));
            }
            case "POST account/email": {
                String email = String.valueOf(str(b, "email")).toLowerCase();
                if (accounts.containsKey(email)) return status(409);
                Account a = new Account();
                a.email = email; a.password = str(b, "password"); a.forename = str(b, "forename"); a.surname = str(b, "surname");
                sendVerification(newAccount(a));
                return json(200, new JsonObject());
            }
            case "PUT account/email/sendverification":
            case "PUT account/resetpassword": {
                Account a = accounts.get(String.valueOf(str(b, "email")).toLowerCase());
                if (a == null || a.email == null) return status(404);
                if (call.endsWith("sendverification")) sendVerification(a);
                else mail(a, "Your new password: " + (a.password = UUID.randomUUID().toString().substring(0, 8)));
                return json(200, new JsonObject());
            }
        }
        String[] seg = call.split(" ", 2)[1].split("/");
        if (call.startsWith("GET account/verify/")) {
            for (Account a : accounts.values()) if (seg[2].equals(a.verifyCode)) { a.verified = true; return new Reply(200, "Verified".getBytes(), "text/plain"); }
            return status(404);
        }
        Session session = session(authorization);
        if (call.startsWith("GET account/applications/") && call.endsWith("/settings")) return json(200, endpoints(seg[2], session));
        if (session == null) return status(401);
        Account a = session.account;
        JsonObject org = a.orgId == null ? new JsonObject() : orgs.get(a.orgId);
        switch (call) {
            case "POST login/logout": registrations.remove(str(b, "deviceId")); return ok();
            case "PUT logout": {
                Session s = byAuth.remove(String.valueOf(str(b, "authToken")));
                if (s != null) byRefresh.remove(s.refresh);
                return json(200, new JsonObject());
            }
            case "GET account/data": {
                JsonObject o = new JsonObject();
                o.addProperty("forename", a.forename); o.addProperty("surname", a.surname); o.addProperty("email", a.email);
                o.addProperty("accountGUID", a.guid); o.addProperty("verified", a.verified ? 1 : 0); o.addProperty("enabled", a.enabled ? 1 : 0);
                o.addProperty("hasProfilePicture", a.image != null); o.addProperty("imageUrl", a.image != null ? accountUrl() + "account/image" : "");
                o.addProperty("displayName", a.display());
                return json(200, o);
            }
            case "PUT account/data": a.forename = str(b, "forename"); a.surname = str(b, "surname"); return json(200, new JsonObject());
            case "PUT account/setpassword":
                if (a.password == null || !a.password.equals(str(b, "oldPassword"))) return status(403);
                a.password = str(b, "newPassword");
                return json(200, new JsonObject());
            case "PUT account/image": a.image = raw; return ok();
            case "GET account/image": return a.image == null ? status(404) : new Reply(200, a.image, "application/octet-stream");
            case "GET cluster": return json(200, data.get("clusters"));
            case "POST data/gcmRegistration":
                if (b.get("registrationState").getAsBoolean()) registrations.put(str(b, "deviceId"), str(b, "registrationId"));
                else registrations.remove(str(b, "deviceId"));
                return ok();
            case "POST data/InitialRequest": return json(200, initialData(a, b));
            case "GET data/OrgInvitations": {
                JsonArray out = new JsonArray();
                for (JsonObject i : invitations) if (mine(a, i)) {
                    JsonObject o = i.deepCopy();
                    o.remove("email"); o.remove("accountId");
                    o.add("orgName", orgs.get(i.get("orgId").getAsLong()).get("name"));
                    o.add("isDemoOrg", orgs.get(i.get("orgId").getAsLong()).get("demo"));
                    out.add(o);
                }
                return json(200, out);
            }
            case "POST data/OrgInvitationResponse": {
                for (JsonObject i : invitations) if (mine(a, i) && i.get("invitationId").getAsLong() == b.get("invitationId").getAsLong()) {
                    i.add("confirmationStatus", b.get("confirmationStatus"));
                    if (b.get("confirmationStatus").getAsInt() == ACCEPTED) {
                        a.orgId = i.get("orgId").getAsLong();
                        a.permissions = strings(orgs.get(a.orgId).getAsJsonArray("memberPermissions"));
                    }
                    return ok();
                }
                return status(404);
            }
            case "POST data/inviteToDemoOrg":
                for (JsonObject o : orgs.values()) if (o.get("demo").getAsBoolean()) invitations.add(invitation(a, o.get("id").getAsLong(), SENT));
                return ok();
            case "GET data/ServicePartner": return json(200, data.get("servicePartner"));
            case "POST data/UserType": a.userType = b.get("userType").getAsInt(); return ok();
            case "POST data/updateSettingEntry": a.settings.put(str(b, "id"), str(b, "value")); return ok();
            case "POST data/updateSettingEntries":
                for (JsonElement e : b.getAsJsonArray("entries")) a.settings.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "value"));
                return ok();
            case "POST data/operationReceived": received.add(b.get("operationId").getAsLong() + " " + str(b, "deviceId")); return ok();
            case "POST data/operationList": return json(200, batch(a, b.get("inventory"), o -> o.get("ty").getAsInt() == 0));
            case "POST data/objectList": return json(200, batch(a, b.get("inventory"), o -> o.get("ty").getAsInt() != 0 && inArea(o, b.get("geoContext"))));
            case "POST data/object": {
                JsonObject o = visible(a, b.get("objectId").getAsLong());
                return o == null ? status(404) : json(200, copyFor(a, o));
            }
            case "POST data/search": {
                JsonArray out = new JsonArray();
                for (JsonObject o : search(a, str(b, "searchTerms"), o -> true)) out.add(copyFor(a, o));
                return json(200, batchOf(out));
            }
            case "POST data/SearchOperationObjects": {
                List<JsonObject> found = search(a, str(b, "searchTerms"), o -> o.get("ty").getAsInt() != 0);
                if (b.has("lat") && !b.get("lat").isJsonNull())
                    found.sort(Comparator.comparingDouble(o -> distance(o, b.get("lat").getAsDouble(), b.get("lng").getAsDouble())));
                JsonArray out = new JsonArray();
                for (JsonObject o : found) {
                    JsonObject s = copyFor(a, o);
                    if (s.has("sys")) s.add("sysvalues", s.remove("sys"));
                    out.add(s);
                }
                return json(200, batchOf(out));
            }
            case "GET data/contacts": return has(a, "contacts") ? json(200, org.has("contacts") ? org.get("contacts") : new JsonArray()) : status(403);
            case "GET data/AlertGroups": return json(200, org.has("alertGroups") ? org.get("alertGroups") : new JsonArray());
            case "GET data/OperationKeyWords": return json(200, org.has("keyWords") ? org.get("keyWords") : new JsonArray());
            case "POST data/CreateOperation": {
                if (!has(a, "createOperations") || a.orgId == null) return status(403);
                JsonObject target = b.has("operationObjectId") && !b.get("operationObjectId").isJsonNull() ? visible(a, b.get("operationObjectId").getAsLong()) : null;
                JsonObject addr = b.has("structuredAddress") && !b.get("structuredAddress").isJsonNull() ? b.getAsJsonObject("structuredAddress") : null;
                JsonObject l = target != null ? target.getAsJsonObject("l") : addr != null ? addr : new JsonObject();
                String title = target != null ? str(target, "ti") : addr != null ? str(addr, "name") : "";
                JsonObject op = newOperation(a.orgId, str(b, "operationType"), str(b, "operationNotice"), title,
                        l.has("x") ? l.get("x").getAsDouble() : 0, l.has("y") ? l.get("y").getAsDouble() : 0);
                op.add("alertGroupIds", b.get("alertGroupIds"));
                emit(op);
                return json(200, copyFor(a, op));
            }
            case "POST data/createDemoOperation": {
                if (a.orgId == null || !org.get("demo").getAsBoolean()) return status(403);
                emit(newOperation(a.orgId, org.getAsJsonArray("keyWords").get(0).getAsJsonObject().get("title").getAsString(),
                        "Demo operation", "Demo operation", b.get("longitude").getAsDouble(), b.get("latitude").getAsDouble()));
                return ok();
            }
            case "POST data/responseState": {
                JsonObject op = visible(a, b.get("operationId").getAsLong());
                if (op == null) return status(404);
                JsonObject st = new JsonObject();
                st.add("responseState", b.get("responseState"));
                st.add("estimatedArrival", b.get("estimatedArrival"));
                responses.computeIfAbsent(op.get("id").getAsLong(), k -> new LinkedHashMap<>()).put(a.id, st);
                return ok();
            }
            case "POST data/feedEntry": {
                JsonObject op = visible(a, b.get("operationId").getAsLong());
                if (op == null || !has(a, "feed")) return status(op == null ? 404 : 403);
                JsonObject entry = new JsonObject(), user = new JsonObject();
                entry.addProperty("id", nextId++);
                entry.add("message", b.get("message"));
                entry.add("timestamp", b.get("timestamp"));
                user.addProperty("accountId", a.guid);
                user.addProperty("title", a.display());
                entry.add("user", user);
                if (b.has("attachmentType") && b.get("attachmentType").getAsInt() >= 0) {
                    JsonObject att = new JsonObject();
                    att.add("id", entry.get("id"));
                    att.add("type", b.get("attachmentType"));
                    entry.add("attachment", att);
                }
                if (!op.has("feed")) op.add("feed", new JsonArray());
                op.getAsJsonArray("feed").add(entry);
                String uuid = UUID.randomUUID().toString();
                uploads.put(uuid, new JsonObject[]{op, entry});
                touch(op);
                return json(200, new com.google.gson.JsonPrimitive(uuid));
            }
            case "POST data/removeFeedEntry": {
                JsonObject op = visible(a, b.get("operationId").getAsLong());
                JsonArray feed = op == null || !op.has("feed") ? new JsonArray() : op.getAsJsonArray("feed");
                for (int i = 0; i < feed.size(); i++)
                    if (feed.get(i).getAsJsonObject().get("id").getAsLong() == b.get("feedEntryId").getAsLong()) {
                        feed.remove(i);
                        touch(op);
                        return ok();
                    }
                return status(404);
            }
        }
        String method = call.split(" ", 2)[0], p = call.split(" ", 2)[1];
        if (method.equals("PUT") && p.startsWith("account/cluster/")) {
            for (JsonElement c : data.getAsJsonArray("clusters")) if (str(c.getAsJsonObject(), "clusterGUID").equals(seg[2])) { a.cluster = seg[2]; return ok(); }
            return status(404);
        }
        if (method.equals("GET") && (p.startsWith("data/document/") || p.startsWith("data/picture/") || p.startsWith("data/feedEntry/")))
            return files.containsKey(seg[2]) ? new Reply(200, files.get(seg[2]), fileTypes.get(seg[2])) : status(404);
        if (method.equals("POST") && p.startsWith("data/feedEntry/")) {
            JsonObject[] u = uploads.get(seg[2]);
            if (u == null || !u[1].has("attachment")) return status(404);
            files.put(seg[2], multipartFile(raw, contentType));
            fileTypes.put(seg[2], "application/octet-stream");
            u[1].getAsJsonObject("attachment").addProperty("contentUrl", apiUrl() + "data/feedEntry/" + seg[2]);
            u[1].getAsJsonObject("attachment").addProperty("previewUrl", apiUrl() + "data/feedEntry/" + seg[2]);
            touch(u[0]);
            return ok();
        }
        if (method.equals("GET") && p.startsWith("data/OperationResponses/")) {
            if (!has(a, "responses")) return status(403);
            JsonObject op = visible(a, Long.parseLong(seg[2]));
            if (op == null) return status(404);
            JsonArray out = new JsonArray();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (Map.Entry<Long, JsonObject> e : responses.getOrDefault(op.get("id").getAsLong(), new HashMap<>()).entrySet()) {
                Account m = null;
                for (Account x : accounts.values()) if (x.id == e.getKey()) m = x;
                JsonObject o = new JsonObject();
                o.addProperty("mobileUserId", m.id);
                JsonElement eta = e.getValue().get("estimatedArrival");
                if (eta != null && !eta.isJsonNull()) o.addProperty("estimatedArrival", f.format(new Date(eta.getAsLong())));
                o.add("responseState", e.getValue().get("responseState"));
                o.addProperty("firstName", m.forename);
                o.addProperty("lastName", m.surname);
                o.addProperty("prefix", "");
                o.addProperty("suffix", "");
                out.add(o);
            }
            return json(200, out);
        }
        return status(404);
    }

    // ---- store ----

    private Account newAccount(Account a) {
        a.id = nextId++;
        a.guid = UUID.randomUUID().toString();
        if (a.email != null) accounts.put(a.email = a.email.toLowerCase(), a);
        return a;
    }

    /** The provider's account for its token ("google-jane.doe@example.org"), named as the provider names it (Jane Doe). */
    private Account socialAccount(String key, String email, String token) {
        key = key.toLowerCase();
        if (!accounts.containsKey(key)) {
            Account a = new Account();
            a.email = email;
            String[] name = token.substring(token.indexOf('-') + 1).split("@")[0].split("[._]", 2);
            a.forename = capitalised(name[0]);
            if (name.length > 1) a.surname = capitalised(name[1]);
            a.verified = true;
            accounts.put(key, newAccount(a));
        }
        return accounts.get(key);
    }

    private static String capitalised(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    private JsonObject invitation(Account a, long orgId, int status) {
        JsonObject i = new JsonObject();
        i.addProperty("invitationId", nextId++);
        i.addProperty("email", a.email);
        i.addProperty("accountId", a.id);
        i.addProperty("orgId", orgId);
        i.addProperty("confirmationStatus", status);
        return i;
    }

    private static boolean mine(Account a, JsonObject invitation) {
        return invitation.has("accountId") ? invitation.get("accountId").getAsLong() == a.id
                : a.email != null && a.email.equalsIgnoreCase(str(invitation, "email"));
    }

    private Session session(String authorization) {
        return authorization == null ? null : byAuth.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private JsonObject signIn(Account a) {
        Session s = new Session(a);
        byAuth.put(s.auth, s);
        byRefresh.put(s.refresh, s);
        JsonObject o = new JsonObject();
        o.addProperty("authToken", s.auth);
        o.addProperty("refreshToken", s.refresh);
        o.addProperty("accountGUID", a.guid);
        o.addProperty("forename", a.forename);
        o.addProperty("surname", a.surname);
        o.addProperty("displayName", a.display());
        return o;
    }

    private void sendVerification(Account a) {
        a.verifyCode = UUID.randomUUID().toString();
        mail(a, "Verify your account: " + accountUrl() + "account/verify/" + a.verifyCode);
    }

    /**
     * No mail is sent from here: only the latest text for each address is kept, for lastMail to
     * read, and it is also printed to standard output.
     */
    private void mail(Account a, String text) {
        mails.put(a.email, text);
        System.out.println("[backend stand-in] mail to " + a.email + ": " + text);
    }

    private static JsonObject loginError(int result, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject endpoints(String applicationGuid, Session s) {
        String def = str(data.getAsJsonArray("clusters").get(0).getAsJsonObject(), "clusterGUID");
        String chosen = s == null ? null : s.account.cluster;
        Map<String, String> config = new LinkedHashMap<>();
        config.put("BASE_ENDPOINT_URL", baseUrl() + "/api/mobile/%VERSION%/");
        config.put("SERVER_ACCOUNT_API_URL", baseUrl() + "/api/account/%VERSION%/");
        config.put("SOCKET_API_URL", socketUrl());
        config.put("SOCKET_API_NAMESPACE", "/api/mobilesocket/%VERSION%/socket.io");
        JsonObject o = new JsonObject();
        o.addProperty("applicationGUID", applicationGuid);
        o.addProperty("clusterGUID", chosen != null ? chosen : def);
        o.addProperty("clusterGUIDchosen", chosen != null);
        o.addProperty("defaultClusterGUID", def);
        o.addProperty("name", "Emerec");
        o.addProperty("additionalConfig", gson.toJson(config));
        return o;
    }

    private JsonObject initialData(Account a, JsonObject b) {
        String device = str(b, "deviceId");
        if (str(b, "registrationId") != null && !str(b, "registrationId").isEmpty()) registrations.put(device, str(b, "registrationId"));
        JsonObject acc = new JsonObject(), o = new JsonObject(), server = new JsonObject(), time = new JsonObject();
        acc.addProperty("accountId", a.guid);
        acc.addProperty("dbDeviceId", String.valueOf(a.id));
        acc.addProperty("isDemoOrg", a.orgId != null && orgs.get(a.orgId).get("demo").getAsBoolean());
        acc.addProperty("deviceId", device);
        acc.addProperty("organisationId", a.orgId == null ? null : String.valueOf(a.orgId));
        acc.addProperty("title", a.display());
        o.add("account", acc);
        o.add("feedOrgs", orgList(a, "feed"));
        o.add("operationResponseOrgs", orgList(a, "responses"));
        o.add("operationResponseDetailOrgs", orgList(a, "responseDetails"));
        o.addProperty("createOperations", has(a, "createOperations"));
        o.addProperty("locationTransmissionPermitted", has(a, "locationTransmission"));
        o.addProperty("showContacts", has(a, "contacts"));
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        time.addProperty("daylightSavingTime", tz.inDaylightTime(new Date(now)));
        time.addProperty("offset", tz.getOffset(now));
        time.addProperty("timestamp", now);
        time.addProperty("zone", tz.getID());
        server.addProperty("apiVersion", "v3");
        server.add("timeInfo", time);
        o.add("serverInfo", server);
        JsonArray settings = new JsonArray();
        a.settings.forEach((k, v) -> {
            JsonObject s = new JsonObject();
            s.addProperty("id", k);
            s.addProperty("value", v);
            s.addProperty("readOnly", false);
            s.addProperty("overwriteClientValue", false);
            settings.add(s);
        });
        o.add("settings", settings);
        return o;
    }

    private static boolean has(Account a, String permission) { return a.orgId != null && a.permissions.contains(permission); }

    private static JsonArray orgList(Account a, String permission) {
        JsonArray l = new JsonArray();
        if (has(a, permission)) l.add(a.orgId);
        return l;
    }

    private JsonObject visible(Account a, long id) {
        JsonObject o = objects.get(id);
        return o != null && a.orgId != null && o.get("orgId").getAsLong() == a.orgId ? o : null;
    }

    /** The object as the account gets it: marked modified, with its own response state and feed rights. */
    private JsonObject copyFor(Account a, JsonObject o) {
        JsonObject c = o.deepCopy();
        c.remove("orgId");
        c.addProperty("m", 1);
        if (o.get("ty").getAsInt() == 0) {
            JsonObject st = responses.getOrDefault(o.get("id").getAsLong(), new HashMap<>()).get(a.id);
            c.addProperty("responseState", st == null ? 0 : st.get("responseState").getAsInt());
            c.addProperty("showFeed", has(a, "feed"));
            c.addProperty("showMobileUserResponses", has(a, "responses"));
            c.addProperty("showMobileUserResponseDetails", has(a, "responseDetails"));
            if (!has(a, "feed")) c.remove("feed");
        }
        return c;
    }

    private JsonObject newOperation(long orgId, String type, String notice, String title, double x, double y) {
        long now = System.currentTimeMillis();
        JsonObject op = new JsonObject(), l = new JsonObject(), sys = new JsonObject();
        op.addProperty("id", nextId++);
        op.addProperty("orgId", orgId);
        op.addProperty("ty", 0);
        op.addProperty("t", now);
        op.addProperty("assignmentId", now); // the alert time
        op.addProperty("oos", 0);
        op.addProperty("ti", title);
        op.addProperty("ta", type);
        op.addProperty("d", notice);
        l.addProperty("x", x);
        l.addProperty("y", y);
        l.addProperty("t", now);
        l.addProperty("v", true);
        op.add("l", l);
        sys.addProperty("key", "ADDRESS");
        sys.addProperty("value", title);
        JsonArray sysList = new JsonArray();
        sysList.add(sys);
        op.add("sys", sysList);
        op.add("feed", new JsonArray());
        objects.put(op.get("id").getAsLong(), op);
        return op;
    }

    private void touch(JsonObject o) {
        o.addProperty("t", System.currentTimeMillis());
        emit(o);
    }

    /** What changed since the client's inventory ({o, ty, t} items): newer or unknown objects, and deletions (m = 2). */
    private JsonObject batch(Account a, JsonElement inventory, Predicate<JsonObject> wanted) {
        Map<Long, JsonObject> known = new HashMap<>();
        if (inventory != null && inventory.isJsonArray())
            for (JsonElement e : inventory.getAsJsonArray()) known.put(e.getAsJsonObject().get("o").getAsLong(), e.getAsJsonObject());
        JsonArray out = new JsonArray();
        for (JsonObject o : objects.values()) {
            JsonObject k = known.get(o.get("id").getAsLong());
            if (visible(a, o.get("id").getAsLong()) != null && wanted.test(o) && (k == null || o.get("t").getAsLong() > k.get("t").getAsLong()))
                out.add(copyFor(a, o));
        }
        for (JsonObject k : known.values())
            if (visible(a, k.get("o").getAsLong()) == null) {
                JsonObject d = new JsonObject();
                d.add("id", k.get("o"));
                d.add("ty", k.get("ty"));
                d.addProperty("m", 2);
                out.add(d);
            }
        return batchOf(out);
    }

    private static JsonObject batchOf(JsonArray objects) {
        JsonObject o = new JsonObject();
        o.addProperty("complete", true);
        o.add("objects", objects);
        o.addProperty("timestamp", System.currentTimeMillis());
        return o;
    }

    private static boolean inArea(JsonObject o, JsonElement geoContext) {
        if (geoContext == null || !geoContext.isJsonObject() || !geoContext.getAsJsonObject().has("geoArea")) return true;
        JsonObject area = geoContext.getAsJsonObject().getAsJsonObject("geoArea"), l = o.getAsJsonObject("l");
        JsonObject ne = area.getAsJsonObject("northEastGeoLoc"), sw = area.getAsJsonObject("southWestGeoLoc");
        if (ne == null || sw == null || l == null) return true;
        double x = l.get("x").getAsDouble(), y = l.get("y").getAsDouble();
        return x >= sw.get("x").getAsDouble() && x <= ne.get("x").getAsDouble() && y >= sw.get("y").getAsDouble() && y <= ne.get("y").getAsDouble();
    }

    /** Visible objects whose title, type, description, info or system values hold every search term. */
    private List<JsonObject> search(Account a, String terms, Predicate<JsonObject> wanted) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : objects.values()) {
            if (visible(a, o.get("id").getAsLong()) == null || !wanted.test(o)) continue;
            StringBuilder text = new StringBuilder();
            for (String k : new String[]{"ti", "ta", "d", "ai"}) text.append(' ').append(str(o, k));
            if (o.has("sys")) for (JsonElement s : o.getAsJsonArray("sys")) text.append(' ').append(str(s.getAsJsonObject(), "value"));
            boolean all = true;
            for (String t : String.valueOf(terms).toLowerCase().trim().split("\\s+")) all &= text.toString().toLowerCase().contains(t);
            if (all) found.add(o);
        }
        return found;
    }

    private static double distance(JsonObject o, double lat, double lng) {
        JsonObject l = o.getAsJsonObject("l");
        return l == null ? Double.MAX_VALUE : Math.hypot(l.get("y").getAsDouble() - lat, l.get("x").getAsDouble() - lng);
    }

    // ---- helpers ----

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    /** The content of the first part of a multipart/form-data body. */
    private static byte[] multipartFile(byte[] raw, String contentType) {
        byte[] boundary = ("\r\n--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        return java.util.Arrays.copyOfRange(raw, start, indexOf(raw, boundary, start));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply json(int code, JsonElement body) {
        return new Reply(code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Reply ok() { return json(200, new JsonObject()); }

    private static Reply status(int code) { return new Reply(code, new byte[0], "text/plain"); }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
