// 睡眠伺服器的替身（stand-in）：取代 SleepApi 所連的真正伺服器，只用 JDK 的 com.sun.net.httpserver。
// 啟動：java stubs/SleepServer.java PORT USER:PASSWORD…（PORT 為 0 時取空閒的埠），印出所聽的埠。
// 每位使用者的打卡存在記憶體中。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request to /api/ is checked with HTTP Basic credentials against the user:password pairs
 * given on the command line, then routed by method and path: status returns the user's latest
 * check-in, history lists check-ins newest first up to an optional limit, and checkin records one
 * of the four LABELS keys. Because handle is synchronized, every request runs under one lock,
 * which guards the shared maps and the nextId counter.
 */
public class SleepServer {

    static final Map<String, String> LABELS = Map.of("wake", "清醒", "bed", "躺床", "sleep", "睡眠", "lazy", "賴床");
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<String[]>> checkins = new HashMap<>(); // 使用者 → {id, key, 時間}
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] up = args[i].split(":", 2);
            passwords.put(up[0], up[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", SleepServer::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String user = user(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            List<String[]> list = checkins.computeIfAbsent(user, u -> new ArrayList<>());
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/api/status")) {
                String[] last = list.isEmpty() ? null : list.get(list.size() - 1);
                send(ex, 200, last == null ? "{\"action\":null,\"action_key\":null,\"recorded_at\":null}"
                    : "{\"action\":" + quote(LABELS.get(last[1])) + ",\"action_key\":" + quote(last[1])
                      + ",\"recorded_at\":" + quote(last[2]) + "}");
            } else if (method.equals("GET") && path.equals("/api/history")) {
                String query = ex.getRequestURI().getQuery();
                Matcher m = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query == null ? "" : query);
                int limit = m.find() ? Integer.parseInt(m.group(1)) : list.size();
                StringBuilder out = new StringBuilder("[");
                for (int i = list.size() - 1; i >= 0 && list.size() - i <= limit; i--) {
                    String[] c = list.get(i);
                    if (out.length() > 1) out.append(',');
                    out.append("{\"id\":").append(c[0]).append(",\"action\":").append(quote(LABELS.get(c[1])))
                       .append(",\"action_key\":").append(quote(c[1])).append(",\"recorded_at\":").append(quote(c[2])).append('}');
                }
                send(ex, 200, out.append(']').toString());
            } else if (method.equals("POST") && path.equals("/api/checkin")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                String key = m.find() ? m.group(1) : "";
                if (!LABELS.containsKey(key)) { send(ex, 400, "{\"error\":" + quote("unknown action: " + key) + "}"); return; }
                String[] c = {String.valueOf(nextId++), key, new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())};
                list.add(c);
                send(ex, 200, "{\"id\":" + c[0] + ",\"recorded_at\":" + quote(c[2]) + ",\"action\":" + quote(LABELS.get(key)) + "}");
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    // 檢查 HTTP Basic 帳密，正確時交出使用者名稱
    static String user(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] up;
        try { up = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2); }
        catch (IllegalArgumentException e) { return null; }
        return up.length == 2 && up[1].equals(passwords.get(up[0])) ? up[0] : null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
