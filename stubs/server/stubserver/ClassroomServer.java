package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the classroom server the room SDK joins classes through, which cannot be had. It
 * answers from stubs/data/classroom.json, on &lt;first area&gt;.&lt;domain&gt; (global.roomhost.example):
 * <ul>
 * <li>port 80: the /ClientAPI/ calls (checkroom, getconfig, getroomfile, getserverarea,
 * getroomusernum, getroomusers, the record API getrecordlist, and equipment, networkequipment,
 * networkequipmentcount, androidlog, which are only kept) and /speed.php/ts/&lt;ms&gt;/data/&lt;payload&gt;;</li>
 * <li>port 81: /where.html (the data's first server area and the caller's address);</li>
 * <li>port 8081: each recording's /record/&lt;serial&gt;/&lt;n&gt;/room.json;</li>
 * <li>port signalport + 1: the socket.io signaling, see {@link SignalingServer}.</li>
 * </ul>
 * What it received can be read by tests with {@link #posts}, {@link #events} and {@link #users}.
 * These read a record kept in the system properties, so they work from any class loader (for
 * example another Robolectric sandbox) of the JVM that runs the servers.
 */
public final class ClassroomServer {
    private static final String SHARED = "stubserver.classroom";
    private static final Pattern ROOM_JSON = Pattern.compile("/record/([^/]+)/([^/]+)/room\\.json");

    private final Map<String, Object> data;
    private final List<HttpServer> httpServers = new ArrayList<>();
    private SignalingServer signaling;

    ClassroomServer(Map<String, Object> data) {
        this.data = data;
    }

    /** Listens on ports 80, 81, 8081 and signalport + 1 of the default area's host. */
    void start() throws IOException {
        String host = areas().get(0) + "." + data.get("domain");
        try {
            httpServers.add(Http.serve(host, 80, this::api));
            httpServers.add(Http.serve(host, 81, this::where));
            httpServers.add(Http.serve(host, 8081, this::recordings));
            signaling = new SignalingServer(host, ((Number) data.get("signalport")).intValue() + 1, this,
                    record("events"));
            signaling.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        shared().put("users", (Function<String, Map<String, Map<String, Object>>>) signaling::users);
    }

    void stop() {
        for (HttpServer http : httpServers) {
            http.stop(0);
        }
        if (signaling != null) {
            signaling.stop();
        }
    }

    /** The form bodies POSTed to a path (e.g. "/ClientAPI/equipment"), oldest first. */
    public static List<Map<String, String>> posts(String path) {
        return copy(ClassroomServer.<Map<String, String>>entries(record("posts"), path));
    }

    /** The arguments of each socket.io event of that name (e.g. "setStreamStats") received, oldest first. */
    public static List<List<Object>> events(String name) {
        return copy(ClassroomServer.<List<Object>>entries(record("events"), name));
    }

    /** The users now in a room (by the roomId they joined): peer id -> properties, in joining order. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> users(String roomId) {
        Object users = shared().get("users");
        if (users == null) {
            return new LinkedHashMap<>();
        }
        return ((Function<String, Map<String, Map<String, Object>>>) users).apply(roomId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        System.getProperties().putIfAbsent(SHARED, new ConcurrentHashMap<String, Object>());
        return (Map<String, Object>) System.getProperties().get(SHARED);
    }

    @SuppressWarnings("unchecked")
    static <T> Map<String, List<T>> record(String name) {
        shared().putIfAbsent(name, new ConcurrentHashMap<String, List<T>>());
        return (Map<String, List<T>>) shared().get(name);
    }

    /** The list kept under key in a record, made on first use. */
    static <T> List<T> entries(Map<String, List<T>> record, String key) {
        List<T> list = record.get(key);
        if (list == null) {
            record.putIfAbsent(key, Collections.synchronizedList(new ArrayList<T>()));
            list = record.get(key);
        }
        return list;
    }

    static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = Http.form(Http.body(exchange));
        if ("POST".equals(exchange.getRequestMethod())) {
            ClassroomServer.<Map<String, String>>entries(record("posts"), path).add(form);
        }
        if (path.startsWith("/speed.php/ts/") && path.contains("/data/")) {
            String payload = path.substring(path.indexOf("/data/") + "/data/".length());
            Http.send(exchange, 200, "text/plain; charset=utf-8", payload.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // joinRoomEx names the room by its third-party id instead of its serial
        String serial = form.containsKey("thirdroomid") ? form.get("thirdroomid") : form.get("serial");
        Map<String, Object> room = room(serial);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", 0);
        switch (path) {
            case "/ClientAPI/checkroom":
                if (room == null) {
                    answer.put("result", 4007);
                    break;
                }
                answer.put("room", roomFields(serial(serial)));
                answer.put("roomrole", form.containsKey("userrole") ? Integer.parseInt(form.get("userrole")) : 2);
                answer.put("nickname", form.containsKey("nickname") ? form.get("nickname") : "");
                answer.put("thirdid", form.containsKey("userid") ? form.get("userid") : "");
                break;
            case "/ClientAPI/getconfig":
                if (room == null) {
                    answer.put("result", 4007);
                    break;
                }
                String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                Map<String, Object> address = new LinkedHashMap<>();
                address.put("signaladdr", host);
                address.put("signalport", data.get("signalport"));
                address.put("webaddr", host);
                answer.put("newcourseaddr", Collections.singletonList(address));
                // a room may be served from other signaling servers, with backups to fall back to
                if (room.containsKey("newcourseaddr")) {
                    answer.put("newcourseaddr", room.get("newcourseaddr"));
                    answer.put("backcourseaddr", room.get("backcourseaddr"));
                }
                answer.put("ipinfo", Json.write(data.get("ipinfo")));
                break;
            case "/ClientAPI/getroomfile":
                if (room == null) {
                    answer.put("result", 4007);
                } else {
                    answer.put("roomfile", room.get("files"));
                }
                break;
            case "/ClientAPI/getserverarea":
                List<Object> areas = new ArrayList<>();
                for (String area : areas()) {
                    areas.add(Collections.singletonMap("serverareaname", area));
                }
                answer.put("serverarealist", areas);
                break;
            case "/ClientAPI/getroomusernum":
                answer.put("num", roomUsers(form).size());
                break;
            case "/ClientAPI/getroomusers":
                List<Object> users = roomUsers(form);
                Object order = form.containsKey("order") ? Json.parse(form.get("order")) : Collections.emptyList();
                for (Object item : (List<?>) order) {
                    if ("desc".equals(((Map<?, ?>) item).get("ts"))) {
                        Collections.reverse(users);
                    }
                }
                int start = Math.min(Integer.parseInt(form.get("start")), users.size());
                int end = Math.min(start + Integer.parseInt(form.get("max")), users.size());
                answer.put("userlist", users.subList(start, end));
                break;
            case "/ClientAPI/getrecordlist":
                List<Object> records = new ArrayList<>();
                if (room != null && data.get("recordkey").equals(form.get("key"))) {
                    for (Map<String, Object> recording : Json.list(room.get("recordings"))) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("serial", form.get("serial"));
                        item.put("recordpath", "/record/" + form.get("serial") + "/" + recording.get("n") + "/");
                        records.add(item);
                    }
                }
                if (records.isEmpty()) {
                    answer.put("result", data.get("recordkey").equals(form.get("key")) ? 4008 : 4001);
                } else {
                    answer.put("recordlist", records);
                }
                break;
            case "/ClientAPI/equipment":
            case "/ClientAPI/networkequipment":
            case "/ClientAPI/networkequipmentcount":
            case "/ClientAPI/androidlog":
                break;
            default:
                Http.notFound(exchange);
                return;
        }
        Http.json(exchange, answer);
    }

    private void where(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/where.html")) {
            Http.notFound(exchange);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("name", areas().get(0));
        answer.put("selfip", exchange.getRemoteAddress().getAddress().getHostAddress());
        Http.json(exchange, answer);
    }

    private void recordings(HttpExchange exchange) throws IOException {
        Matcher match = ROOM_JSON.matcher(exchange.getRequestURI().getPath());
        if (!match.matches() || recording(match.group(1), match.group(2)) == null) {
            Http.notFound(exchange);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", 0);
        answer.put("room", roomFields(match.group(1)));
        Http.json(exchange, answer);
    }

    /** A recording {n, length} of a room, or null. */
    Map<String, Object> recording(String serial, String n) {
        Map<String, Object> room = room(serial);
        if (room != null) {
            for (Map<String, Object> recording : Json.list(room.get("recordings"))) {
                if (String.valueOf(recording.get("n")).equals(n)) {
                    return recording;
                }
            }
        }
        return null;
    }

    /**
     * The users of the room named by form "serial" whose role is in form "role" (a JSON array;
     * empty or absent: any role) and whose nickname contains form "search", in joining order.
     */
    private List<Object> roomUsers(Map<String, String> form) {
        List<?> roles = form.containsKey("role") ? (List<?>) Json.parse(form.get("role")) : Collections.emptyList();
        String search = form.containsKey("search") ? form.get("search") : "";
        List<Object> users = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> user : signaling.users(form.get("serial")).entrySet()) {
            Map<String, Object> properties = user.getValue();
            boolean roleMatches = roles.isEmpty();
            for (Object role : roles) {
                roleMatches |= String.valueOf(role).equals(String.valueOf(properties.get("role")));
            }
            if (roleMatches && String.valueOf(properties.get("nickname")).contains(search)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", user.getKey());
                item.put("properties", properties);
                users.add(item);
            }
        }
        return users;
    }

    private Map<String, Object> roomFields(String serial) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("serial", serial);
        fields.putAll(Json.map(room(serial).get("room")));
        return fields;
    }

    /** The data of a room by serial, or by a playback room id "&lt;serial&gt;_&lt;peer&gt;:playback"; null if unknown. */
    private Map<String, Object> room(String serial) {
        return serial == null ? null : Json.map(Json.map(data.get("rooms")).get(serial(serial)));
    }

    /** The serial of a room id: a playback room id "&lt;serial&gt;_&lt;peer&gt;:playback" loses its suffix. */
    static String serial(String roomId) {
        if (roomId.endsWith(":playback") && roomId.indexOf('_') > 0) {
            return roomId.substring(0, roomId.indexOf('_'));
        }
        return roomId;
    }

    @SuppressWarnings("unchecked")
    private List<String> areas() {
        return (List<String>) data.get("areas");
    }
}
