/*
 * A stand-in for the game's servers (pay, item data, login, log). It serves, by path,
 * every endpoint the SDK posts to, answering from in-memory state and the data file
 * gameserver.json (items, servers, users, refunds) found next to this class.
 */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
    /** Every path served, with the params named in its printed line. */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("/log/event", "event"), Map.entry("/log/crash", "logs"), Map.entry("/login", "account"),
            Map.entry("/server/list", "sessionid"), Map.entry("/server/check", "servercode"),
            Map.entry("/item/get/itemList", "servercode proItemid"), Map.entry("/google/order", "itemid roleid gpPrice"),
            Map.entry("/google/pay", "gdOrderid"), Map.entry("/google/pay4miss", "productid roleid"),
            Map.entry("/google/refund/list", "sessionid"), Map.entry("/google/refund/order", "refundGdorderid"),
            Map.entry("/google/refund/pay", "gdOrderid"), Map.entry("/google/addPay", "purchaseOrderId"),
            Map.entry("/order/list", "sessionid"));

    private final HttpServer http;
    private final List<String> lines = new ArrayList<>();
    private final JSONArray items;
    private final JSONArray servers;
    private final JSONArray refunds;
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // account -> user
    private final Map<String, String> sessions = new HashMap<>(); // sessionid -> userid
    private final Map<String, String> lastServer = new HashMap<>(); // userid -> servercode
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(); // gdOrderid -> order
    private final Map<String, String> refundOrders = new HashMap<>(); // gdOrderid -> refundGdorderid
    private final Set<String> paidRefunds = new HashSet<>(); // refundGdorderid
    private final Set<String> credited = new HashSet<>(); // Play order ids
    private final List<Object> logs = new ArrayList<>(); // events and crash logs
    private final List<Map<String, String>> addPays = new ArrayList<>();
    private int orderCounter;

    private GameServer(int port) throws IOException {
        JSONObject data;
        try (InputStream in = Objects.requireNonNull(GameServer.class.getResourceAsStream("gameserver.json"),
                "gameserver.json not on the class path")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        items = data.getJSONArray("items");
        servers = data.getJSONArray("servers");
        refunds = data.getJSONArray("refunds");
        for (Object user : data.getJSONArray("users")) {
            users.put(((JSONObject) user).getString("account"), (JSONObject) user);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(lines);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server listening on " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = serve(exchange.getRequestURI().getPath(), p).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject serve(String path, Map<String, String> p) {
        JSONObject reply;
        try {
            reply = KEYS.containsKey(path) ? route(path, p) : reply(404, "not found: " + path);
        } catch (RuntimeException e) {
            reply = reply(500, "server error: " + e);
        }
        StringBuilder line = new StringBuilder("game server: ").append(path);
        for (String key : KEYS.getOrDefault(path, "").split(" ")) {
            if (!key.isEmpty()) {
                line.append(' ').append(key).append('=').append(arg(p, key));
            }
        }
        line.append(" -> ").append(reply.getIntValue("code"));
        System.out.println(line);
        lines.add(line.toString());
        return reply;
    }

    private JSONObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/log/event":
                logs.add(new JSONObject(true).fluentPut("event", p.get("event")).fluentPut("data", p.get("data")));
                return ok();
            case "/log/crash": {
                String text = arg(p, "logs");
                JSONArray crash = text.isEmpty() ? new JSONArray() : JSON.parseArray(text);
                logs.addAll(crash);
                return ok().fluentPut("count", crash.size());
            }
            case "/login":
                return login(p);
            case "/google/pay":
                return pay(p);
            case "/google/pay4miss":
                return pay4miss(p);
            case "/google/refund/pay": {
                String refundId = refundOrders.get(p.get("gdOrderid"));
                return refundId != null && paidRefunds.add(refundId) ? ok() : reply(2505, "order not found");
            }
            case "/google/addPay":
                addPays.add(p);
                return ok().fluentPut("count", addPays.size());
        }
        String userid = sessions.get(p.get("sessionid"));
        if (userid == null) {
            return reply(1002, "session expired");
        }
        JSONArray data = new JSONArray();
        switch (path) {
            case "/server/list":
                data.addAll(servers);
                break;
            case "/server/check": {
                JSONObject server = find(servers, "servercode", p.get("servercode"));
                if (server == null) {
                    return reply(1201, "server not found");
                }
                lastServer.put(userid, server.getString("servercode"));
                return ok().fluentPut("servercode", server.get("servercode"))
                        .fluentPut("servername", server.get("servername"));
            }
            case "/item/get/itemList":
                for (Object item : items) {
                    String pro = p.get("proItemid");
                    if (pro == null || pro.equalsIgnoreCase(((JSONObject) item).getString("gameItemId"))) {
                        data.add(item);
                    }
                }
                break;
            case "/google/order": {
                JSONObject item = find(items, "id", p.get("itemid"));
                if (item == null) {
                    return reply(2301, "item not found");
                }
                JSONObject order = newOrder(item, userid, arg(p, "servercode"), arg(p, "roleid"));
                order.fluentPut("gpPrice", arg(p, "gpPrice")).put("gpCurrency", arg(p, "gpCurrency"));
                return ok().fluentPut("gdOrderid", order.get("gdOrderid"));
            }
            case "/google/refund/list":
                for (Object refund : refunds) {
                    JSONObject r = (JSONObject) refund;
                    if (userid.equals(r.getString("userid")) && !paidRefunds.contains(r.getString("refundGdorderid"))) {
                        data.add(r);
                    }
                }
                break;
            case "/google/refund/order": {
                String refundId = p.get("refundGdorderid");
                JSONObject refund = find(refunds, "refundGdorderid", refundId);
                if (refund == null || !userid.equals(refund.getString("userid")) || paidRefunds.contains(refundId)) {
                    return reply(2601, "refund not found");
                }
                String gdOrderid = "GD" + ++orderCounter;
                refundOrders.put(gdOrderid, refundId);
                return ok().fluentPut("gdOrderid", gdOrderid);
            }
            default: // /order/list
                for (JSONObject order : orders.values()) {
                    if (userid.equals(order.getString("userid"))) {
                        JSONObject copy = new JSONObject(new LinkedHashMap<>(order));
                        copy.keySet().removeAll(List.of("userid", "playOrderId"));
                        data.add(copy);
                    }
                }
                break;
        }
        return ok().fluentPut("data", data);
    }

    private JSONObject login(Map<String, String> p) {
        String account = arg(p, "account");
        String password = arg(p, "password");
        if (account.isEmpty() || password.isEmpty()) {
            return reply(1001, "account or password is empty");
        }
        JSONObject user = users.get(account);
        if (user == null) {
            user = new JSONObject(true).fluentPut("account", account).fluentPut("password", password)
                    .fluentPut("userid", String.valueOf(10001 + users.size())).fluentPut("isShowFb", 0);
            users.put(account, user);
        } else if (!password.equals(user.getString("password"))) {
            return reply(1003, "wrong password");
        }
        String userid = user.getString("userid");
        String sessionid = UUID.randomUUID().toString();
        sessions.put(sessionid, userid);
        JSONObject server = find(servers, "servercode", lastServer.get(userid));
        if (server == null) {
            server = servers.getJSONObject(0);
        }
        return ok().fluentPut("userid", userid).fluentPut("sessionid", sessionid)
                .fluentPut("token", UUID.randomUUID().toString()).fluentPut("loginType", 0)
                .fluentPut("isShowFb", user.getIntValue("isShowFb")).fluentPut("servercode", server.get("servercode"))
                .fluentPut("servername", server.get("servername"));
    }

    private JSONObject pay(Map<String, String> p) {
        JSONObject order = orders.get(p.get("gdOrderid"));
        if (order == null) {
            return reply(2505, "order not found");
        }
        if (order.getBooleanValue("delivered")) {
            return reply(2506, "order already delivered");
        }
        String playOrderId = playOrderId(p.get("sdkOriginal"));
        order.fluentPut("delivered", true).put("playOrderId", playOrderId);
        if (playOrderId != null) {
            credited.add(playOrderId);
        }
        return ok().fluentPut("epoint", order.get("epoint")).fluentPut("gdOrderid", order.get("gdOrderid"));
    }

    private JSONObject pay4miss(Map<String, String> p) {
        String roleid = arg(p, "roleid");
        if (roleid.isEmpty()) {
            return reply(2515, "role not ready, try later");
        }
        JSONObject item = find(items, "productid", p.get("productid"));
        if (item == null) {
            return reply(2505, "order not found");
        }
        String playOrderId = playOrderId(p.get("sdkOriginal"));
        if (playOrderId != null && !credited.add(playOrderId)) {
            return reply(2516, "already credited");
        }
        String userid = sessions.get(p.get("sessionid"));
        JSONObject order = newOrder(item, userid, lastServer.getOrDefault(userid, ""), roleid);
        order.fluentPut("delivered", true).put("playOrderId", playOrderId);
        return ok().fluentPut("epoint", item.getIntValue("epoint"));
    }

    /** A new order, not yet delivered. */
    private JSONObject newOrder(JSONObject item, String userid, String servercode, String roleid) {
        JSONObject order = new JSONObject(true).fluentPut("gdOrderid", "GD" + ++orderCounter)
                .fluentPut("productid", item.get("productid")).fluentPut("gameItemId", item.get("gameItemId"))
                .fluentPut("epoint", item.getIntValue("epoint")).fluentPut("servercode", servercode)
                .fluentPut("roleid", roleid).fluentPut("gpPrice", "").fluentPut("gpCurrency", "")
                .fluentPut("delivered", false).fluentPut("userid", userid);
        orders.put(order.getString("gdOrderid"), order);
        return order;
    }

    /** The "orderId" in the Base64 Play purchase JSON, or null when absent or unreadable. */
    private static String playOrderId(String sdkOriginal) {
        try {
            String json = new String(Base64.getMimeDecoder().decode(sdkOriginal), StandardCharsets.UTF_8);
            String id = JSON.parseObject(json).getString("orderId");
            return id == null || id.isEmpty() ? null : id;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A request param, "" when absent. */
    private static String arg(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (Object o : array) {
            if (value != null && value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject ok() {
        return reply(1000, "success");
    }

    private static JSONObject reply(int code, String message) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("message", message);
    }
}
