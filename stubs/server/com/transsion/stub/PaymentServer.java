// Stand-in for the billing servers (payment-api.example and test.payment-api.example), which
// can't be had: one HTTPS server on 127.0.0.1:443 for tests and the example, reached through
// stubs/tls/hosts and trusted through stubs/tls/trust.p12 (see the pom's surefire argLine).
// It reads the apps it knows, the billing table and the limit settings from stubs/server/data.json,
// keeps every order it sees, and answers an order unpaid until a test calls markPaid.
package com.transsion.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServer {
    private static PaymentServer instance;

    /** The settings and tables of data.json; a test may change them before the request it sends. */
    public final JSONObject data;
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final HttpsServer server;

    /** Starts the server once per JVM; it stops when the JVM ends. */
    public static synchronized PaymentServer start() throws Exception {
        if (instance == null) {
            instance = new PaymentServer();
        }
        return instance;
    }

    private PaymentServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
    }

    /** The test's own call: the server goes away, as when it can't be reached. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** The order as the server keeps it (the request's fields and its status), or null. */
    public synchronized JSONObject order(String orderNum) {
        return orders.get(orderNum);
    }

    /** The test's own call: the order is paid from now on. */
    public synchronized void markPaid(String orderNum) throws Exception {
        keep(orderNum).put("orderStatus", 1);
    }

    private JSONObject keep(String orderNum) throws Exception {
        JSONObject order = orders.get(orderNum);
        if (order == null) {
            order = new JSONObject().put("orderNum", orderNum).put("orderStatus", 0);
            orders.put(orderNum, order);
        }
        return order;
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String text = body.toString("UTF-8");
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String path = exchange.getRequestURI().getPath();
            String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
            switch (path) {
                case "/aries-data/online/billing-config":
                    reply(exchange, 200, billingConfig(request));
                    return;
                case "/aries-data/online/pay-h5":
                    preOrder(exchange, request, host);
                    return;
                case "/aries-data/online/order-query":
                    JSONObject order = orders.get(request.optString("orderNum"));
                    reply(exchange, 200, new JSONObject().put("status", 200)
                            .put("orderStatus", order == null ? 404 : order.getInt("orderStatus")));
                    return;
                case "/aries-data/online/pay-status":
                    JSONObject kept = keep(request.getString("orderNum"));
                    if (kept.getInt("orderStatus") != 1) {
                        kept.put("orderStatus", request.getInt("status"));
                    }
                    reply(exchange, 200, new JSONObject().put("status", 200));
                    return;
                case "/h5/pay":
                    String page = "<html><body><p>Pay order</p>"
                            + "<a href=\"game://memoryMasterPayResult?status=1\">paid</a> "
                            + "<a href=\"game://memoryMasterPayResult?status=0\">cancel</a></body></html>";
                    send(exchange, 200, "text/html", page);
                    return;
                default:
                    send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** 0 when the three ids belong to one known app, else 103, 104 or 105. */
    private int checkApp(JSONObject request) throws Exception {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("apId").equals(request.optString("apId"))) {
                if (!app.getString("cpId").equals(request.optString("cpId"))) return 104;
                if (!app.getString("apiKey").equals(request.optString("apiKey"))) return 105;
                return 0;
            }
        }
        return 103;
    }

    /**
     * The SIM operator's MCC entry with that operator first and the MCC's others after it ("{}" for
     * an MCC without billing), the web channel's prices for the MCC and the limit settings.
     */
    private JSONObject billingConfig(JSONObject request) throws Exception {
        int check = checkApp(request);
        if (check != 0) {
            return new JSONObject().put("status", 200).put("code", check).put("message", "invalid app");
        }
        String operator = request.getString("mccmnc");
        String mcc = operator.substring(0, 3);
        JSONObject table = data.getJSONObject("operators");
        JSONArray operators = new JSONArray();
        if (table.has(operator)) {
            operators.put(table.get(operator));
        }
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith(mcc) && !key.equals(operator)) {
                operators.put(table.get(key));
            }
        }
        JSONObject config = operators.length() == 0 ? new JSONObject() : new JSONObject().put("countrys",
                new JSONArray().put(new JSONObject().put("mcc", mcc).put("operators", operators)));
        JSONObject answer = new JSONObject().put("status", 200).put("code", 1000)
                .put("config", config.toString()).put("limit", data.getJSONObject("limit").toString());
        JSONArray prices = data.getJSONObject("webPrices").optJSONArray(mcc);
        if (prices != null) {
            answer.put("prices", new JSONObject().put("mcc", mcc).put("prices", prices).toString());
        }
        return answer;
    }

    /** Keeps the order (a new attempt makes an unpaid order pending again), then checks the app. */
    private void preOrder(HttpExchange exchange, JSONObject request, String host) throws Exception {
        String orderNum = String.valueOf(request.getLong("orderNum"));
        JSONObject order = keep(orderNum);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("orderNum")) order.put(key, request.get(key));
        }
        if (order.getInt("orderStatus") != 1) {
            order.put("orderStatus", 0);
        }
        int check = checkApp(request);
        if (check != 0) {
            reply(exchange, 200, new JSONObject().put("status", 400).put("code", check).put("message", "invalid app"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("status", 200).put("code", 0)
                .put("webUrl", host + "/h5/pay?orderNum=" + orderNum));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) {
        send(exchange, status, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
