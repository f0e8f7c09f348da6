/*
 * Stand-in for the app's server (api.example, app.example) and for WeChat's sign-in endpoints
 * (/sns/oauth2/access_token, /sns/userinfo), none of which can be had here: a small working server
 * on the JDK's own HTTP server. It keeps letters, WeChat users, tokens and logins in memory and
 * answers JSON in the shape the app reads. The app reaches it through HttpRequest.serverAddress.
 * Alone: java stubs/standin/ServerStandIn.java [port]   (port 8080 unless given)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStandIn {
    /** Letters as sent, each with the "year" it goes to. */
    public final List<Map<String, String>> letters = new CopyOnWriteArrayList<>();
    /** Logins as sent. */
    public final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();
    private final Map<String, String> openIdByCode = new ConcurrentHashMap<>();
    private final Map<String, String> openIdByToken = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ServerStandIn stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server listening at " + stand.address());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static ServerStandIn start(int port) throws IOException {
        ServerStandIn stand = new ServerStandIn();
        stand.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stand.server.createContext("/", stand::handle);
        stand.server.start();
        return stand;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Object answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/index.php/home/Future/write_envelope":
                answer = writeEnvelope(form);
                break;
            case "/index.php/home/Future/show_envelope":
                answer = showEnvelope(form);
                break;
            case "/index.php/home/Future/login":
                logins.add(form);
                answer = status(0, "登录成功");
                break;
            // WeChat's own access_token endpoint is a GET that takes appid, secret, code and
            // grant_type in the query and checks appid and secret; this one reads only code, from
            // the form body.
            case "/sns/oauth2/access_token":
                answer = accessToken(form.getOrDefault("code", ""));
                break;
            // WeChat's userinfo also takes an openid; here the token alone picks the user.
            case "/sns/userinfo":
                String openId = openIdByToken.get(form.getOrDefault("access_token", ""));
                answer = openId == null ? error(40001, "invalid access_token") : users.get(openId);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object writeEnvelope(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        if (form.getOrDefault("content", "").trim().isEmpty() || email.isEmpty()) {
            return status(1, "信件内容和收信地址都不能为空");
        }
        if (email.toLowerCase().contains("example")) {
            return status(2, "这个地址收不到信，请换一个");
        }
        try {
            // A preset is a number of years from now (0.5 is half a year); a picked date is yyyy-MM-dd.
            String sendTime = form.getOrDefault("send_time", "");
            LocalDate date = "1".equals(form.get("custom"))
                    ? LocalDate.now().plusMonths(Math.round(Double.parseDouble(sendTime) * 12))
                    : LocalDate.parse(sendTime);
            form.put("year", String.valueOf(date.getYear()));
        } catch (RuntimeException e) {
            return status(3, "寄出时间不对");
        }
        letters.add(form);
        return status(0, "寄出成功");
    }

    private Object showEnvelope(Map<String, String> form) {
        if (form.getOrDefault("imei", "").isEmpty()) {
            return status(1, "缺少设备标识");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, String> letter : letters) {
            if ("1".equals(letter.get("open"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("send_time", letter.get("year"));
                item.put("content", letter.get("content"));
                data.add(item);
            }
        }
        Map<String, Object> answer = status(0, "");
        answer.put("data", data);
        return answer;
    }

    /** Each new code is a new WeChat user; the token it gets stands for that user. */
    private Object accessToken(String code) {
        if (code.isEmpty()) {
            return error(40029, "invalid code");
        }
        // A code seen before gives back its user with a fresh token, whereas WeChat accepts each
        // code only once.
        String openId = openIdByCode.computeIfAbsent(code, c -> {
            int n = users.size() + 1;
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("openid", "openid" + n);
            user.put("nickname", "微信用户" + n);
            user.put("sex", 0);
            user.put("language", "zh_CN");
            user.put("province", "");
            user.put("city", "");
            user.put("headimgurl", "");
            user.put("unionid", "unionid" + n);
            users.put("openid" + n, user);
            return "openid" + n;
        });
        String token = UUID.randomUUID().toString();
        openIdByToken.put(token, openId);
        // WeChat's answer also carries a refresh_token, which this one leaves out.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        answer.put("openid", openId);
        answer.put("scope", "snsapi_userinfo");
        return answer;
    }

    private static Map<String, Object> status(int status, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errcode", code);
        answer.put("errmsg", msg);
        return answer;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
