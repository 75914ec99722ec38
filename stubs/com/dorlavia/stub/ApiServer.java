/*
 * Each request, on any path, runs through one synchronized handler that decodes the form body,
 * drops the leading version segment of the path, and switches on what is left to read or change
 * in-memory maps keyed by the caller's uuid. A Failure becomes a 400 reply, while any other
 * exception is rethrown as an IOException. All state lives only in this object and is never saved,
 * so a new ApiServer always starts with empty postboxes, rankings, storage, coupons and paid
 * tokens. Every ranking write goes to season 1.
 */
package com.dorlavia.stub;

import com.dorlavia.plugin.common.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's API server, which is not rebuilt here: a small in-memory HTTP server on
 * 127.0.0.1 that answers each path the plug-in posts to, reached through the dorlavia.server
 * setting. It answers 200 with {"value": ...} or 400 with {"message": ...}, and signs the replies
 * whose hash the plug-in checks. Purchases are a billing stand-in: unpaid, unless a test marks the
 * purchase token paid with markPaid.
 */
public class ApiServer {
    /** The season that ranking/record writes to. */
    private static final int CURRENT_SEASON = 1;

    private final String secretKey;
    private final HttpServer server;
    private final Set<String> paid = new HashSet<>();
    private final Map<String, Map<String, String>> storage = new HashMap<>();
    /** board uid, then season, then uuid: the entry recorded there. */
    private final Map<String, Map<Integer, Map<String, JSONObject>>> rankings = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> postboxes = new HashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Set<String>> usedCoupons = new HashMap<>();
    private int nextItemUid = 1;

    public ApiServer(String secretKey) throws IOException {
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What the dorlavia.server setting takes to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks a purchase token (purchase, or purchase_id) paid. */
    public synchronized void markPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = parseForm(exchange.getRequestBody());
        // Paths carry the API version first, e.g. /v4/ranking/order.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+/", "");
        int status = 200;
        String reply;

        try {
            reply = new JSONObject().put("value", answer(path, request)).toString();
        } catch (Failure failure) {
            status = 400;
            reply = "{\"message\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception e) {
            throw new IOException(e);
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> request) throws Exception {
        String uuid = request.get("uuid");
        Map<String, JSONObject> postbox = postboxes.computeIfAbsent(uuid, k -> new LinkedHashMap<>());

        switch (path) {
            case "access/event":
                return new JSONObject().put("invite_code", request.get("invite_code"))
                        .put("invite_user_request_code", request.get("invite_user_request_code"));
            case "coupon/use":
                String code = request.get("code");
                if (code == null || code.isEmpty() || !usedCoupons.computeIfAbsent(uuid, k -> new HashSet<>()).add(code)) {
                    throw new Failure("coupon " + code + " can not be used");
                }
                return new JSONObject().put("code", code).put("hash", sign(request, code));
            case "forum/thread":
                return new JSONObject().put("section", request.get("section")).put("language", request.get("language"))
                        .put("limit", request.get("limit")).put("threads", new JSONArray());
            case "purchase/receipt_aos":
            case "purchase/kr_validation_onestore_purchase_details_by_product_id":
                String token = request.containsKey("purchase") ? request.get("purchase") : request.get("purchase_id");
                if (!paid.contains(token)) {
                    throw new Failure("purchase " + token + " is not paid");
                }
                String productID = request.get("product_id");
                return new JSONObject().put("product_id", productID).put("hash", sign(request, productID));
            case "invite/url":
                return url() + "/invite?invite_code=" + encode(request.get("ic"))
                        + "&invite_user_request_code=" + encode(uuid);
            case "postbox/item":
                return new JSONArray(postbox.values());
            case "postbox/item_send_friend":
                postbox = postboxes.computeIfAbsent(request.get("friend_uuid"), k -> new LinkedHashMap<>());
                // fall through: the item goes into the friend's box
            case "postbox/item_send":
                String uid = String.valueOf(nextItemUid++);
                postbox.put(uid, new JSONObject().put("uid", uid).put("item_code", request.get("item_code"))
                        .put("item_count", Integer.parseInt(request.get("item_count")))
                        .put("item_message", request.get("item_message"))
                        .put("item_expire_day", Integer.parseInt(request.get("item_expire_day"))));
                return uid;
            case "postbox/item_use":
                JSONObject item = postbox.remove(request.get("uid"));
                if (item == null) {
                    throw new Failure("no item " + request.get("uid"));
                }
                return item.put("hash", sign(request, item.getString("uid"), item.getString("item_code")));
            case "postbox/multi_item_use":
                JSONArray items = new JSONArray();
                for (String each : request.get("uids").split(",")) {
                    if (postbox.containsKey(each.trim())) {
                        items.put(postbox.remove(each.trim()));
                    }
                }
                return new JSONObject().put("items", items).put("hash", sign(request));
            case "postbox/clear":
                postbox.clear();
                return 0;
            case "postbox/subscription_register":
                subscriptions.computeIfAbsent(uuid, k -> new HashSet<>()).add(request.get("product_uid"));
                return new JSONObject().put("product_uid", request.get("product_uid")).put("offset", request.get("offset"));
            case "postbox/subscription_cancel":
                if (!subscriptions.computeIfAbsent(uuid, k -> new HashSet<>()).remove(request.get("product_uid"))) {
                    throw new Failure("subscription " + request.get("product_uid") + " is not registered");
                }
                return new JSONObject().put("product_uid", request.get("product_uid"));
            case "ranking/record":
                rankings.computeIfAbsent(request.get("uid"), k -> new HashMap<>()).computeIfAbsent(CURRENT_SEASON, k -> new HashMap<>())
                        .put(uuid, new JSONObject().put("uuid", uuid).put("score", Long.parseLong(request.get("score")))
                                .put("player_data", request.get("player_data")));
                return 0;
            case "ranking/order":
                JSONArray order = new JSONArray();
                List<JSONObject> board = board(request);
                for (int rank = 0; rank < Math.min(board.size(), Integer.parseInt(request.get("limit"))); rank++) {
                    order.put(new JSONObject(board.get(rank).toString()).put("rank", rank + 1));
                }
                return order;
            case "ranking/personal":
                List<JSONObject> ranked = board(request);
                for (int rank = 0; rank < ranked.size(); rank++) {
                    if (ranked.get(rank).getString("uuid").equals(uuid)) {
                        return new JSONObject().put("rank", rank + 1).put("score", ranked.get(rank).getLong("score"));
                    }
                }
                throw new Failure("no record of " + uuid + " on " + request.get("uid"));
            case "ranking/season":
                JSONArray seasons = new JSONArray();
                for (Map.Entry<Integer, Map<String, JSONObject>> season : rankings.computeIfAbsent(request.get("uid"), k -> new HashMap<>()).entrySet()) {
                    if (season.getValue().containsKey(uuid)) {
                        seasons.put(new JSONObject().put("season", season.getKey()).put("score", season.getValue().get(uuid).getLong("score")));
                    }
                }
                return seasons;
            case "storage/save":
                storage.computeIfAbsent(uuid, k -> new HashMap<>()).put(request.get("skey"), request.get("svalue"));
                return new JSONObject().put("skey", request.get("skey"));
            case "storage/load":
                String svalue = storage.computeIfAbsent(uuid, k -> new HashMap<>()).get(request.get("skey"));
                if (svalue == null) {
                    throw new Failure("no value under " + request.get("skey"));
                }
                return new JSONObject().put("skey", request.get("skey")).put("svalue", svalue).put("hash", sign(request));
            default:
                throw new Failure("unknown path " + path);
        }
    }

    /** The board's entries, highest score first: of the season when one is given, else each user's best. */
    private List<JSONObject> board(Map<String, String> request) throws Exception {
        Map<String, JSONObject> best = new HashMap<>();

        for (Map.Entry<Integer, Map<String, JSONObject>> season : rankings.computeIfAbsent(request.get("uid"), k -> new HashMap<>()).entrySet()) {
            if (request.get("season") != null && season.getKey() != Integer.parseInt(request.get("season"))) {
                continue;
            }

            for (JSONObject entry : season.getValue().values()) {
                JSONObject kept = best.get(entry.getString("uuid"));
                if (kept == null || kept.getLong("score") < entry.getLong("score")) {
                    best.put(entry.getString("uuid"), entry);
                }
            }
        }

        List<JSONObject> board = new ArrayList<>(best.values());
        board.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        return board;
    }

    /** The request's app ID, service key and uuid, then the given values, keyed with the secret. */
    private String sign(Map<String, String> request, String... values) {
        StringBuilder data = new StringBuilder().append(request.get("app_id")).append(request.get("service_key")).append(request.get("uuid"));

        for (String value : values) {
            data.append(value);
        }

        return Utils.Base64SHA256(data.toString(), secretKey);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();

        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        return form;
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }
}
