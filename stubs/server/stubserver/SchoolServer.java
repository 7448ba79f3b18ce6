package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the school's web API, which cannot be had: http://api.example/index.php (sign-in,
 * profile, feedbacks, each group's class schedule) and the lesson covers under
 * http://api.example/globaltalk/&lt;file&gt;, answered from stubs/data/school.json and the PNG
 * files of stubs/data/covers. Class times are relative: they are worked out once, when the server
 * starts, from each room's "offset" (minutes from now, today, clamped within today) or "day" and
 * "time" (days from today, clock time). Times are written in the JVM's default time zone.
 */
public final class SchoolServer implements HttpHandler {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, Object> data;
    private final Map<String, byte[]> covers = new HashMap<>();
    /** room id -> {start, end} in epoch milliseconds */
    private final Map<String, long[]> times = new HashMap<>();
    private HttpServer http;

    SchoolServer(Map<String, Object> data, File coverDir) throws IOException {
        this.data = data;
        File[] files = coverDir.listFiles();
        if (files != null) {
            for (File file : files) {
                covers.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        long now = System.currentTimeMillis();
        now -= now % 60000;
        for (Map<String, Object> room : Json.list(data.get("rooms"))) {
            times.put((String) room.get("id"), times(room, now));
        }
    }

    /** Listens on port 80 of the data's host. */
    void start() throws IOException {
        http = Http.serve((String) data.get("host"), 80, this);
    }

    void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** Start and end of a room's class, worked out from now. */
    static long[] times(Map<String, Object> room, long now) {
        long length = num(room.get("minutes")) * 60000L;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        if (room.containsKey("offset")) {
            long dayStart = day.getTimeInMillis();
            day.add(Calendar.DATE, 1);
            long dayEnd = day.getTimeInMillis() - 1000;
            long start = now + num(room.get("offset")) * 60000L;
            long end = start + length;
            if (end <= now) {
                // ended earlier today
                start = Math.max(start, dayStart);
                end = Math.max(start, Math.min(start + length, now - 1000));
            } else {
                // later today
                end = Math.min(end, dayEnd);
                start = Math.max(Math.min(start, end - 1000), dayStart);
            }
            return new long[]{start, end};
        }
        String[] clock = ((String) room.get("time")).split(":");
        day.add(Calendar.DATE, (int) num(room.get("day")));
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock[0]));
        day.set(Calendar.MINUTE, Integer.parseInt(clock[1]));
        long start = day.getTimeInMillis();
        return new long[]{start, start + length};
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/globaltalk/")) {
            byte[] cover = covers.get(path.substring("/globaltalk/".length()));
            if (cover == null) {
                Http.notFound(exchange);
            } else {
                Http.send(exchange, 200, "image/png", cover);
            }
            return;
        }
        Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = Http.form(Http.body(exchange));
        params.putAll(body);
        String request = params.get("option") + "/" + ("com_jbackend".equals(params.get("option")) ? params.get("resource") : params.get("task"));
        ClassroomServer.<Map<String, String>>entries(ClassroomServer.record("school"), request).add(params);
        if (!path.equals("/index.php")) {
            Http.notFound(exchange);
        } else if (request.equals("com_jbackend/login")) {
            // the sign-in form's fields are read from the POSTed body only, never from the URL
            Http.json(exchange, login(body.get("username"), body.get("password")));
        } else if (request.equals("com_jbackend/logout")) {
            Http.json(exchange, status("ok"));
        } else if (request.equals("com_globaltalk/api.getProfile")) {
            Http.json(exchange, profile(params.get("userid")));
        } else if (request.equals("com_globaltalk/api.getFeedbacks")) {
            Http.json(exchange, feedbacks(params.get("userid")));
        } else if (request.equals("com_globaltalk/api.getRoomList")) {
            Http.json(exchange, roomList(params.get("usergroup")));
        } else {
            Http.notFound(exchange);
        }
    }

    /** The parameters of each request of that kind (e.g. "com_jbackend/logout") received, oldest first. */
    public static List<Map<String, String>> requests(String request) {
        return ClassroomServer.copy(ClassroomServer.<Map<String, String>>entries(ClassroomServer.record("school"), request));
    }

    private Map<String, Object> login(String username, String password) {
        for (Map<String, Object> user : Json.list(data.get("users"))) {
            if (user.get("username").equals(username) && user.get("password").equals(password)) {
                Map<String, Object> answer = status("ok");
                answer.put("userid", String.valueOf(user.get("id")));
                return answer;
            }
        }
        Map<String, Object> answer = status("error");
        answer.put("userid", "");
        answer.put("error_description", "Wrong username or password");
        return answer;
    }

    private Map<String, Object> profile(String userid) {
        Map<String, Object> user = user(userid);
        if (user == null) {
            Map<String, Object> answer = status("error");
            answer.put("error_description", "No such user");
            return answer;
        }
        Map<String, Object> globaltalk = Json.map(user.get("globaltalk"));
        Map<String, Object> options = new LinkedHashMap<>(Json.map(data.get("options")));
        options.put("teachergroupid", data.get("teachergroupid"));
        options.put("userid", globaltalk.get("userid"));
        options.put("userpassword", globaltalk.get("userpassword"));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String key : new String[]{"id", "name", "groupTitle", "registerDate", "lastvisitDate", "groups"}) {
            answer.put(key, user.get(key));
        }
        answer.put("options", options);
        return answer;
    }

    private Map<String, Object> feedbacks(String userid) {
        List<Object> feedbacks = new ArrayList<>();
        for (Map<String, Object> feedback : Json.list(data.get("feedbacks"))) {
            if (String.valueOf(feedback.get("userid")).equals(userid)) {
                Map<String, Object> item = new LinkedHashMap<>();
                for (String key : new String[]{"pronunciation", "interaction", "speaking", "feedback"}) {
                    item.put(key, feedback.get(key));
                }
                item.put("classroom_id", feedback.get("serial"));
                // given when the class ended
                long date = System.currentTimeMillis();
                for (Map<String, Object> room : Json.list(data.get("rooms"))) {
                    if (room.get("serial").equals(feedback.get("serial"))) {
                        date = times.get((String) room.get("id"))[1];
                    }
                }
                item.put("date", format(date));
                feedbacks.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("feedbacks", feedbacks);
        return answer;
    }

    private Map<String, Object> roomList(String usergroup) {
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> room : Json.list(data.get("rooms"))) {
            boolean inGroup = false;
            for (Object group : (List<?>) room.get("groups")) {
                inGroup |= String.valueOf(group).equals(usergroup);
            }
            if (inGroup) {
                long[] time = times.get((String) room.get("id"));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", room.get("id"));
                item.put("name", room.get("name"));
                item.put("roomserialid", room.get("serial"));
                item.put("teachername", room.get("teacher"));
                item.put("lessoncover", room.get("cover"));
                item.put("starttime", format(time[0]));
                item.put("endtime", format(time[1]));
                results.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        return answer;
    }

    private Map<String, Object> user(String userid) {
        for (Map<String, Object> user : Json.list(data.get("users"))) {
            if (String.valueOf(user.get("id")).equals(userid)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        return answer;
    }

    private static String format(long time) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
    }

    private static long num(Object value) {
        return ((Number) value).longValue();
    }
}
