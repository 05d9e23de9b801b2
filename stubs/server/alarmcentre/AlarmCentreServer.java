/*
 * Stand-in for the alarm-centre server (and its error-report server) that the app talks to over
 * HTTP: a small local server on 127.0.0.1, written for this project from the app's own calls. It
 * holds its clients (phone number, access code, active flag, call directives, settings) from a
 * data file (stubs/server/clients.xml) and answers every endpoint from what it holds and receives.
 * Requests are XML elements posted to "/" + the element name; uploads are multipart. Errors are
 * answered with HTTP 200 and an <Error message="..."/> body, as the app reads them only then.
 * POST /admin/close?alarmid=ID stands in for the centre's operator closing an alarm. GET /app.apk
 * answers the bytes of the file app.apk beside the data file: the update package the centre offers.
 *
 * Run: java -cp <test classes>:<simple-xml jar> alarmcentre.AlarmCentreServer [port] [data file]
 */
package alarmcentre;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeBuilder;
import org.simpleframework.xml.stream.NodeMap;

public class AlarmCentreServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** One request as received: its element (or upload) name, attributes or query, and parts. */
    public static class Received {
        public final String name;
        public final Map<String, String> attributes;
        public final Map<String, byte[]> parts;

        Received(String name, Map<String, String> attributes, Map<String, byte[]> parts) {
            this.name = name;
            this.attributes = attributes;
            this.parts = parts;
        }
    }

    /** A client: the attributes of its data-file element, plus what its requests left. */
    private static class Client {
        final Map<String, String> values;
        final List<Map<String, String>> settings = new ArrayList<>();
        boolean settingsChanged = true;

        Client(Map<String, String> values) {
            this.values = values;
        }

        boolean active() {
            return !"false".equals(values.get("active"));
        }

        String simid() {
            return (values.get("phonenumber") + "00000000000000000").substring(1, 16);
        }
    }

    private final List<Client> clients = new ArrayList<>();
    private final Map<String, Client> alarms = new HashMap<>();
    private final Set<String> closedAlarms = new HashSet<>();
    private final List<Received> received = new ArrayList<>();
    private final File apk;
    private HttpServer server;

    public AlarmCentreServer(File clients) throws Exception {
        apk = new File(clients.getAbsoluteFile().getParentFile(), "app.apk");
        try (InputStream in = new FileInputStream(clients)) {
            InputNode root = NodeBuilder.read(in);
            for (InputNode node = root.getNext(); node != null; node = root.getNext()) {
                Client client = new Client(attributes(node));
                for (InputNode setting = node.getNext(); setting != null; setting = node.getNext()) {
                    client.settings.add(attributes(setting));
                }
                this.clients.add(client);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        AlarmCentreServer server = new AlarmCentreServer(new File(args.length > 1 ? args[1] : "stubs/server/clients.xml"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Alarm centre listening on " + server.getUrl());
    }

    /** Binds to 127.0.0.1 on the port, or on a free one for 0. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The requests received under this name so far, oldest first. */
    public synchronized List<Received> received(String name) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.name.equals(name)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits up to timeoutMillis until count requests of this name came, then returns them. */
    public synchronized List<Received> await(String name, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(name).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received(name);
    }

    /** A value the client holds: from the data file, or kept from its requests (devicetoken, battery, triggertime, ...). */
    public synchronized String clientValue(String phonenumber, String key) {
        return clientByPhone(phonenumber).values.get(key);
    }

    /** Changes or adds a setting of the client; its next client update answers newsettings. */
    public synchronized void setSetting(String phonenumber, String key, String value, String type) {
        Client client = clientByPhone(phonenumber);
        Map<String, String> setting = null;
        for (Map<String, String> s : client.settings) {
            if (key.equals(s.get("key"))) {
                setting = s;
            }
        }
        if (setting == null) {
            setting = new LinkedHashMap<>();
            setting.put("key", key);
            client.settings.add(setting);
        }
        setting.put("value", value);
        setting.put("type", type);
        client.settingsChanged = true;
    }

    /** What the operator does at the end of an alarm; false for an alarm the centre never got. */
    public synchronized boolean closeAlarm(String alarmId) {
        return alarms.containsKey(alarmId) && closedAlarms.add(alarmId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        String type = "application/xml; charset=UTF-8";
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> attributes = query(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                parts = parts(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                attributes.putAll(attributes(NodeBuilder.read(new ByteArrayInputStream(body))));
            }
            received.add(new Received(name, attributes, parts));
            notifyAll();
            if (name.equals("app.apk") && apk.isFile()) {
                answer = Files.readAllBytes(apk.toPath());
                type = "application/vnd.android.package-archive";
            } else {
                String xml = answer(name, attributes, parts);
                if (xml == null) {
                    status = 404;
                    xml = error("No endpoint " + name);
                }
                answer = xml.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            answer = error("Cannot read request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The answer of an endpoint, or null for an unknown one. */
    private String answer(String name, Map<String, String> a, Map<String, byte[]> parts) {
        String resp = name.replace("_Req", "").replace('/', '_') + "_Resp";
        Client client = clientBySimid(a.get("simid"));
        String alarmId = a.containsKey("alarmid") ? a.get("alarmid") : a.get("id");
        boolean alarmOpen = alarms.containsKey(alarmId) && !closedAlarms.contains(alarmId);
        switch (name) {
            case "T_Initialize_Client": {
                Client c = clientByPhone(a.get("phonenumber"));
                String result = c == null ? "NOT REGISTERED" : !c.values.get("accesscode").equals(a.get("pin"))
                        ? "WRONG PIN" : !c.active() ? "NOT ACTIVE" : "OK";
                boolean ok = result.equals("OK");
                return xml(resp, "result", result, "respenabled", ok ? "yes" : null, "phoneno", a.get("phonenumber"),
                        "pin", ok ? c.values.get("accesscode") : null);
            }
            case "T_Register_Client":
                if (client == null) {
                    return xml(resp, "result", "NOT REGISTERED");
                }
                if (a.get("devicetoken") != null) {
                    client.values.put("devicetoken", a.get("devicetoken"));
                }
                return xml(resp, "result", "OK", "respenabled", client.active() ? "yes" : "no",
                        "phoneno", client.values.get("phonenumber"));
            case "T_Alarm_State_Req":
                return directives(resp, alarmOpen ? alarms.get(alarmId) : null, alarmOpen ? "ACTIVE" : "NOT ACTIVE");
            case "T_Position_Update_Req":
                return xml(resp, "result", alarmOpen ? "OK" : "NOT_ACTIVE");
            case "T_Location_Update_Req":
                return alarmOpen ? xml(resp, "result", "OK") : error("Cant find alarm");
            case "T_Call_Result_Req":
                return alarms.containsKey(alarmId) ? xml(resp, "nocall", "true") : error("Non existing alarmid");
            case "errorreport":
                return upload(resp, parts);
            case "admin/close":
                return closeAlarm(alarmId) ? xml(resp, "result", "OK") : error("Cant find alarm");
        }
        if (name.equals("photo") || name.equals("sound")) {
            return upload(resp, parts);
        }
        if (client == null) {
            return name.startsWith("T_") || name.equals("profilephoto") ? error("User doesnt exist") : null;
        }
        switch (name) {
            case "profilephoto":
                return upload(resp, parts);
            case "T_Client_Settings_Req": {
                client.settingsChanged = false;
                StringBuilder settings = new StringBuilder("<" + resp + ">");
                for (Map<String, String> setting : client.settings) {
                    settings.append(xml("setting", setting));
                }
                return settings.append("</").append(resp).append(">").toString();
            }
            case "T_Client_Update_Req":
                for (String key : new String[]{"battery", "batteryext", "position", "posMethod", "location", "time"}) {
                    if (a.get(key) != null) {
                        client.values.put(key, a.get(key));
                    }
                }
                return xml(resp, "respenabled", client.active() ? "yes" : "no", "nextupdate", client.values.getOrDefault("nextupdate", "900"),
                        "newsettings", String.valueOf(client.settingsChanged));
            case "T_Alarm":
                alarms.putIfAbsent(alarmId, client);
                return directives(resp, client, null);
            case "T_Repeat_Alarm":
                return alarmOpen ? xml(resp, "result", "OK") : error("Could not find alarm with alarm id: " + alarmId);
        }
        if (!name.startsWith("T_Timer")) {
            return null;
        }
        if (!client.values.get("accesscode").equals(a.get("pin"))) {
            return error("WRONG PIN");
        }
        if (name.equals("T_Timer_Req")) {
            return xml(resp, "triggertime", client.values.get("triggertime"), "textmessage", client.values.get("textmessage"));
        }
        client.values.put("triggertime", a.get("triggertime"));
        client.values.put("textmessage", a.get("textmessage"));
        return xml(resp, "result", "OK");
    }

    /** The client's call directives from its data-file element, after the alarm state if any. */
    private static String directives(String resp, Client client, String state) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("state", state);
        for (String key : new String[]{"nocall", "hold", "autoanswer", "call"}) {
            answer.put(key, client != null ? client.values.get(key) : null);
        }
        return xml(resp, answer);
    }

    private static String upload(String resp, Map<String, byte[]> parts) {
        long size = 0;
        for (byte[] part : parts.values()) {
            size += part.length;
        }
        return xml(resp, "result", parts.isEmpty() ? "EMPTY" : "OK", "size", String.valueOf(size));
    }

    private Client clientByPhone(String phonenumber) {
        for (Client client : clients) {
            if (client.values.get("phonenumber").equals(phonenumber)) {
                return client;
            }
        }
        return null;
    }

    private Client clientBySimid(String simid) {
        for (Client client : clients) {
            if (client.simid().equals(simid)) {
                return client;
            }
        }
        return null;
    }

    private static String error(String message) {
        return xml("Error", "message", message);
    }

    private static String xml(String name, String... attributes) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < attributes.length; i += 2) {
            map.put(attributes[i], attributes[i + 1]);
        }
        return xml(name, map);
    }

    /** An empty element with the given attributes; null values are left out. */
    private static String xml(String name, Map<String, String> attributes) {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                xml.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue().replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
        }
        return xml.append("/>").toString();
    }

    private static Map<String, String> attributes(InputNode node) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        NodeMap<InputNode> attributes = node.getAttributes();
        for (String name : attributes) {
            map.put(name, attributes.get(name).getValue());
        }
        return map;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The parts of a multipart body by their names; each part's content ends before "\r\n--boundary". */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
