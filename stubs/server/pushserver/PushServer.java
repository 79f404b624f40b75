/*
 * An HTTP server on the loopback address routes every path to one handler, which parses the form
 * body and dispatches on the endpoint name while holding the server's monitor; that same monitor
 * guards the keys, devices, messages, acks, channels and broker address. Apart from
 * asking_authorization.ctl and the two ack endpoints, every request must carry an AUTHKEY issued
 * earlier. Registration keys devices by PSID. A send picks its targets from that map, stores the
 * message under the next sequence number and hands a payload to the channel named by each device's
 * PNSID. Acks later find the message by that number.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the push server (the "receiver server" that <receiver><server> of the push config
 * asset names), which can't be had: a working replacement on 127.0.0.1 for the .ctl endpoints the
 * push client (app.push2.PushApiBase) posts to. It hands out auth keys, keeps registered devices
 * (service, user, groups, badge number, last app-alive), takes messages to send and hands each to
 * the channel of every registered device of the target user, and records receive and read acks.
 *
 * Answers are {"HEADER":{"RESULT_CODE","RESULT_BODY"},"BODY":...}. Its own codes: 0000 success,
 * 40100 unknown AUTHKEY (the client drops its cached key and asks again), 2001 device not
 * registered, 2002 unknown message, 2003 no registered device for the target user, 2004 not in
 * the group, 2005 no broker set, 3001 missing or bad parameter, 9999 a request it could not read.
 *
 * Channels stand for the delivery networks: setChannel("GCM", ...) for FCM, ("UPNS", ...) for
 * the MQTT broker. Without a channel a message stays undelivered in the outbox.
 */
public final class PushServer {

    /** A delivery network: hands one payload to the device registered under psid. */
    public interface Channel {
        void deliver(String psid, String payload);

        /** With the message's SEQNO, which FCM carries as the message's collapse key. */
        default void deliver(String psid, String seqNo, String payload) {
            // Drops the sequence number, so a channel that has no use for it, such as
            // BrokerChannel, implements only the two-argument form.
            deliver(psid, payload);
        }
    }

    /** One registered device. */
    public static final class Device {
        public String appId;
        public String deviceId;
        public String pnsid;
        public String psid;
        public String cuid;
        public String cname;
        public String phone;
        public String model;
        /**
         * Set by rcv_init_badgeNo, by each send whose BADGENO parses as an integer, and by an ack
         * whose BADGENO is all digits.
         */
        public int badge;
        /**
         * Wall-clock milliseconds of the last rcv_appAlive call, or 0 before the first one.
         */
        public long lastAlive;
        /**
         * Insertion-ordered, so GROUPS answers list groups in the order they were added; adding a
         * group a second time leaves the set unchanged.
         */
        public final Set<String> groups = new LinkedHashSet<>();
    }

    /** One message taken to send. */
    public static final class Message {
        /**
         * A decimal string taken from nextSeqNo, starting at "1"; acks look the message up by it.
         */
        public String seqNo;
        public String uniqueKey;
        public String appId;
        public String targetCuid;
        public String message;
        public String ext;
        public String badge;
        public String senderCode;
        /**
         * yyyyMMddHHmmss in the JVM's default time zone at the moment the message is taken.
         */
        public String sendDate;
        public String serviceCode;
        /**
         * PSIDs whose channel was called, in target order.
         */
        public final List<String> deliveredTo = new ArrayList<>();
        /**
         * PSIDs whose network had no channel set when the message was sent.
         */
        public final List<String> undelivered = new ArrayList<>();
    }

    /** One receive (status 1/2) or read (status 3) acknowledgement. */
    public static final class Ack {
        public String seqNo;
        public String psid;
        public String cuid;
        /**
         * Stored as sent in STATUS_KIND and never checked against 1, 2 or 3.
         */
        public String status;
    }

    private final HttpServer http;
    /**
     * Daemon threads, so a server that is never stopped does not keep the JVM alive; idle threads
     * are reused for later requests.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "push-server");
        t.setDaemon(true);
        return t;
    });
    /**
     * Each issued key maps to the PSID sent with the request, which may be ""; only the key set is
     * checked, and the PSID is never read back.
     */
    private final Map<String, String> authKeys = new HashMap<>();
    /**
     * Keyed by PSID in insertion order, which fixes the target order in send and the order of
     * devices().
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Ack> acks = new ArrayList<>();
    /**
     * Only "GCM" and "UPNS" are ever looked up by send.
     */
    private final Map<String, Channel> channels = new HashMap<>();
    /**
     * Null until setBroker is called; the port is held as a string because it goes into the
     * answers as one.
     */
    private String brokerHost;
    private String brokerPort;
    /**
     * Never reset, so sequence numbers stay unique for the server's whole life.
     */
    private int nextSeqNo = 1;

    private PushServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static PushServer start() throws IOException {
        return new PushServer();
    }

    /** The base URL to put where the client expects <receiver><server>. */
    public String url() {
        // Ends in '/' so that an appended endpoint name forms the path whose leading '/' handle
        // strips off.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        // Interrupts requests that are still running.
        threads.shutdownNow();
    }

    public synchronized void setChannel(String pnsid, Channel channel) {
        channels.put(pnsid, channel);
    }

    /** The MQTT broker UPNS devices are told to connect to. */
    public synchronized void setBroker(String host, int port) {
        brokerHost = host;
        brokerPort = String.valueOf(port);
    }

    /** Every auth key handed out so far stops being valid, as when keys time out. */
    public synchronized void expireAuthKeys() {
        // Devices stay registered; their next request with an old key gets 40100.
        authKeys.clear();
    }

    public synchronized Device device(String psid) {
        // Returns the live Device, so later changes made by the server show through it.
        return devices.get(psid);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<Ack> acks() {
        return new ArrayList<>(acks);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            // For example, "/rcv_appAlive.ctl" becomes "rcv_appAlive.ctl".
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(endpoint, p);
        } catch (Exception e) {
            answer = "{\"HEADER\":{\"RESULT_CODE\":\"9999\",\"RESULT_BODY\":\"" + e + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The HTTP status is 200 even for errors, so callers must read RESULT_CODE.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String endpoint, Map<String, String> p) throws JSONException {
        if (endpoint.equals("asking_authorization.ctl")) {
            // form returns "" for an absent field, so isEmpty covers both a missing and a blank
            // APP_ID.
            if (p.get("APP_ID").isEmpty()) {
                return error("3001", "APP_ID is required");
            }
            String key = UUID.randomUUID().toString();
            authKeys.put(key, p.get("PSID"));
            return ok(new JSONArray().put(new JSONObject().put("AUTHKEY", key)));
        }
        // Acks are taken without an AUTHKEY.
        if (endpoint.equals("rcv_register_sent_ack.ctl") || endpoint.equals("rcv_register_send_result.ctl")) {
            return ack(p);
        }
        // A missing AUTHKEY reads as "", which is never a key because keys are UUID strings.
        if (!authKeys.containsKey(p.get("AUTHKEY"))) {
            return error("40100", "unknown AUTHKEY");
        }
        switch (endpoint) {
            case "rcv_register_service.ctl":
            case "new_rcv_register_service_and_user.ctl":
                return register(p);
            case "rcv_register_user.ctl": {
                Device d = devices.get(p.get("PSID"));
                if (d == null) {
                    return error("2001", "device not registered");
                }
                d.cuid = p.get("CUID");
                d.cname = p.get("CNAME");
                // The answer echoes back the caller's own AUTHKEY.
                return ok(new JSONArray().put(registration(d, p.get("AUTHKEY"))));
            }
            case "rcv_delete_service.ctl":
                // Only the device is dropped; its messages and acks stay recorded.
                return devices.remove(p.get("PSID")) == null ? error("2001", "device not registered") : ok(new JSONObject());
            case "rcv_get_service.ctl": {
                Device d = devices.get(p.get("PSID"));
                String cuid = p.get("CUID");
                // N means unknown device. C means a non-GUEST CUID differs from the registered
                // one. Otherwise Y. For example, CUID "GUEST" on a device registered to "u1" gives
                // Y, while "u2" gives C.
                String state = d == null ? "N" : (!cuid.equals("GUEST") && !cuid.equals(d.cuid) ? "C" : "Y");
                return ok(new JSONArray().put(new JSONObject().put("ISREGISTERED", state)));
            }
            case "rcv_register_usergroup_user.ctl":
            case "rcv_delete_usergroup_user.ctl": {
                Device d = devices.get(p.get("PSID"));
                if (d == null) {
                    return error("2001", "device not registered");
                }
                if (p.get("GROUPSEQ").isEmpty()) {
                    return error("3001", "GROUPSEQ is required");
                }
                if (endpoint.startsWith("rcv_register")) {
                    d.groups.add(p.get("GROUPSEQ"));
                } else if (!d.groups.remove(p.get("GROUPSEQ"))) {
                    return error("2004", "not in group " + p.get("GROUPSEQ"));
                }
                return ok(new JSONObject().put("GROUPS", new JSONArray(d.groups)));
            }
            case "rcv_init_badgeNo.ctl": {
                Device d = devices.get(p.get("PSID"));
                if (d == null) {
                    return error("2001", "device not registered");
                }
                try {
                    // The trim accepts " 3", and a negative number is accepted. A value past int
                    // range throws NumberFormatException and gives 3001.
                    d.badge = Integer.parseInt(p.get("BADGENO").trim());
                } catch (NumberFormatException e) {
                    return error("3001", "BADGENO is not a number");
                }
                return ok(new JSONObject().put("BADGENO", d.badge));
            }
            case "rcv_appAlive.ctl": {
                Device d = devices.get(p.get("PSID"));
                if (d == null) {
                    return error("2001", "device not registered");
                }
                d.lastAlive = System.currentTimeMillis();
                return ok(new JSONObject());
            }
            case "rcv_register_message.ctl":
                return send(p);
            case "rcv_comm_configuration.ctl": {
                JSONObject body = new JSONObject().put("RECONNECT_PERIOD", 10).put("KEEPALIVE_PERIOD", 3).put("SERVICE_STOP", "N");
                // The connect address is included only after setBroker has been called.
                if (brokerHost != null) {
                    body.put("CONNECT_IP", brokerHost).put("CONNECT_PORT", brokerPort);
                }
                return ok(body);
            }
            case "reAllocateUpns.ctl":
                return brokerHost == null ? error("2005", "no broker") : ok(new JSONObject().put("UPNSIP", brokerHost).put("PORT", brokerPort));
            default:
                // Reached only with a valid AUTHKEY; without one, an unknown endpoint gets 40100
                // first.
                return error("3001", "unknown endpoint " + endpoint);
        }
    }

    private String register(Map<String, String> p) throws JSONException {
        String pnsid = p.get("PNSID");
        String psid = p.get("PSID");
        if (p.get("APP_ID").isEmpty() || p.get("DEVICE_ID").isEmpty() || pnsid.isEmpty()) {
            return error("3001", "APP_ID, DEVICE_ID and PNSID are required");
        }
        if (psid.isEmpty()) {
            if (pnsid.equals("GCM")) {
                return error("3001", "PSID (token) is required");
            }
            // A UPNS device sent with no PSID gets a server-made one, "U" followed by 32 hex
            // digits.
            psid = "U" + UUID.randomUUID().toString().replace("-", "");
        }
        Device d = null;
        // Matches on APP_ID, DEVICE_ID and PNSID; if several devices match, the last one is used.
        for (Device old : devices.values()) {
            if (old.appId.equals(p.get("APP_ID")) && old.deviceId.equals(p.get("DEVICE_ID")) && old.pnsid.equals(pnsid)) {
                d = old;
            }
        }
        if (d == null) {
            d = new Device();
            d.appId = p.get("APP_ID");
            d.deviceId = p.get("DEVICE_ID");
            d.pnsid = pnsid;
        } else {
            // The reused Device keeps its groups, badge and lastAlive. It is removed under its old
            // PSID and put back under the new one, so it appears once, at the end of the order.
            devices.remove(d.psid);
        }
        d.psid = psid;
        d.cuid = p.get("CUID");
        d.cname = p.get("CNAME");
        d.phone = p.get("KEY_DUMY");
        d.model = p.get("DEVICE_MD");
        devices.put(psid, d);
        return ok(new JSONArray().put(registration(d, p.get("AUTHKEY"))));
    }

    private JSONObject registration(Device d, String authKey) throws JSONException {
        JSONObject body = new JSONObject().put("AUTHKEY", authKey).put("PSID", d.psid);
        // GCM devices never get a broker address. Other devices get one only after setBroker, with
        // the current and PRE_ entries the same.
        if (!d.pnsid.equals("GCM") && brokerHost != null) {
            body.put("UPNSIP", brokerHost).put("PORT", brokerPort).put("PRE_UPNSIP", brokerHost).put("PRE_PORT", brokerPort);
        }
        return body;
    }

    private String send(Map<String, String> p) throws JSONException {
        // The sender must itself be a registered device.
        if (!devices.containsKey(p.get("PSID"))) {
            return error("2001", "sender device not registered");
        }
        List<Device> targets = new ArrayList<>();
        for (Device d : devices.values()) {
            // ISPUBLICPUSH "Y" targets every device of the app, whatever its user.
            if (d.appId.equals(p.get("APP_ID")) && (d.cuid.equals(p.get("CUID")) || "Y".equals(p.get("ISPUBLICPUSH")))) {
                targets.add(d);
            }
        }
        if (targets.isEmpty()) {
            return error("2003", "no registered device for " + p.get("CUID"));
        }
        Message m = new Message();
        // The number is taken only after targets are found, so a 2003 answer uses none.
        m.seqNo = String.valueOf(nextSeqNo++);
        m.uniqueKey = UUID.randomUUID().toString();
        m.appId = p.get("APP_ID");
        m.targetCuid = p.get("CUID");
        m.message = p.get("MESSAGE");
        m.ext = p.get("EXT");
        m.badge = p.get("BADGENO");
        m.senderCode = p.get("SENDERCODE");
        m.serviceCode = p.get("SERVICECODE");
        m.sendDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        messages.add(m);
        for (Device d : targets) {
            try {
                // A blank or non-numeric BADGENO leaves each target's badge as it was.
                d.badge = Integer.parseInt(m.badge.trim());
            } catch (NumberFormatException e) {
                // the badge stays as it was
            }
            // Any PNSID other than "GCM" goes to the UPNS channel.
            Channel channel = channels.get(d.pnsid.equals("GCM") ? "GCM" : "UPNS");
            if (channel == null) {
                m.undelivered.add(d.psid);
            } else {
                // The channel runs on the request thread under the server's lock. If deliver
                // throws, handle answers 9999, but the message stays stored and earlier targets
                // keep their delivery.
                channel.deliver(d.psid, m.seqNo, payload(m, d));
                m.deliveredTo.add(d.psid);
            }
        }
        // TARGET_COUNT counts undelivered targets as well as delivered ones.
        return ok(new JSONObject().put("SEQNO", m.seqNo).put("MESSAGEUNIQUEKEY", m.uniqueKey).put("TARGET_COUNT", targets.size()));
    }

    /** The message as the device's network carries it: FCM data "message", or a UPNS SENDMSG. */
    private String payload(Message m, Device d) throws JSONException {
        if (d.pnsid.equals("GCM")) {
            return new JSONObject()
                    .put("aps", new JSONObject().put("alert", m.message).put("badge", m.badge))
                    .put("mps", new JSONObject().put("appid", m.appId).put("seqno", m.seqNo).put("messageuniquekey", m.uniqueKey)
                            .put("sender", m.senderCode).put("senddate", m.sendDate).put("db_in", "Y").put("badgeno", m.badge).put("ext", m.ext))
                    .toString();
        }
        JSONObject body = new JSONObject().put("APPID", m.appId).put("PSID", d.psid).put("SEQNO", m.seqNo).put("MESSAGE", m.message)
                .put("BADGENO", m.badge).put("EXT", m.ext).put("CUID", d.cuid).put("MESSAGEID", m.uniqueKey)
                .put("SENDERCODE", m.senderCode).put("SENDDATE", m.sendDate).put("DB_IN", "Y");
        String json = new JSONObject().put("HEADER", new JSONObject().put("ACTION", "SENDMSG")).put("BODY", body).toString();
        // The UPNS envelope is URL-encoded, so spaces become '+'.
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    private String ack(Map<String, String> p) throws JSONException {
        Message message = null;
        // Sequence numbers are unique, so at most one message matches.
        for (Message m : messages) {
            if (m.seqNo.equals(p.get("SEQNO"))) {
                message = m;
            }
        }
        if (message == null) {
            return error("2002", "unknown message " + p.get("SEQNO"));
        }
        Ack a = new Ack();
        a.seqNo = message.seqNo;
        // The ack is recorded even when its PSID is not a registered device.
        a.psid = p.get("PSID");
        a.cuid = p.get("CUID");
        a.status = p.get("STATUS_KIND");
        acks.add(a);
        Device d = devices.get(a.psid);
        String badge = p.get("BADGENO");
        // "\\d+" rejects "" and negative values. A digit string past int range throws, and handle
        // answers 9999 after the ack is already stored.
        if (d != null && badge.matches("\\d+")) {
            d.badge = Integer.parseInt(badge);
        }
        return ok(new JSONObject());
    }

    /**
     * BODY is a JSON array or object, depending on the endpoint.
     */
    private static String ok(Object body) throws JSONException {
        return new JSONObject().put("HEADER", new JSONObject().put("RESULT_CODE", "0000").put("RESULT_BODY", "SUCCESS")).put("BODY", body).toString();
    }

    private static String error(String code, String message) throws JSONException {
        // Every error answer carries an empty array as its BODY.
        return new JSONObject().put("HEADER", new JSONObject().put("RESULT_CODE", code).put("RESULT_BODY", message)).put("BODY", new JSONArray()).toString();
    }

    /** Form fields; a missing field reads as "". Values the client sent unencoded stay as sent. */
    private static Map<String, String> form(String body) {
        // Only get is overridden, so a missing field reads as "" there and callers can use isEmpty
        // and equals without null checks; getOrDefault and containsKey still see the field as
        // absent.
        Map<String, String> fields = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String value = super.get(key);
                return value == null ? "" : value;
            }
        };
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped. A value may itself contain '=',
            // so "a=b=c" gives a → "b=c".
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    // Decoding also turns '+' into a space.
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // sent unencoded with a bare '%'
                }
                // A literal "null" counts as missing. A later pair with the same name overwrites
                // an earlier one.
                fields.put(pair.substring(0, eq), value.equals("null") ? "" : value);
            }
        }
        return fields;
    }
}
