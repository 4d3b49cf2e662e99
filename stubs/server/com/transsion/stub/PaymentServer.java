// Stand-in for the billing servers (payment-api.example and test.payment-api.example), which
// can't be had: one HTTPS server on 127.0.0.1:443 for tests and the example, reached through
// stubs/tls/hosts and trusted through stubs/tls/trust.p12 (see the pom's surefire argLine).
// It reads the apps it knows, the billing table, the limit settings and the pay page's countries
// and providers from stubs/server/data.json (icons: stubs/server/icons),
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
                    // A failed SMS whose order went on to the web channel is left to the web page; only a
                    // test's own markPaid marks an order paid.
                    if (kept.getInt("orderStatus") != 1 && !kept.optBoolean("web") && request.getInt("status") != 1) {
                        kept.put("orderStatus", request.getInt("status"));
                    }
                    reply(exchange, 200, new JSONObject().put("status", 200));
                    return;
                case "/aries-pay/config":
                    reply(exchange, 200, payConfig(request, host));
                    return;
                case "/aries-pay/pay":
                    reply(exchange, 200, payOrder(request, host));
                    return;
                case "/aries-pay/round":
                    JSONObject paid = orders.get(request.optString("orderId"));
                    reply(exchange, 200, paid == null ? new JSONObject().put("status", 404).put("message", "no such order")
                            : new JSONObject().put("status", 200).put("message", "success").put("data", new JSONObject()
                            .put("orderId", paid.get("orderNum")).put("status", paid.getInt("orderStatus"))
                            .put("amount", paid.get("amount")).put("currency", paid.get("currency"))
                            .put("reference", paid.get("reference"))));
                    return;
                case "/aries-pay/confirm":
                    JSONObject confirmed = orders.get("AP" + request.optString("reference"));
                    if (confirmed == null) {
                        reply(exchange, 200, new JSONObject().put("status", 404).put("message", "no such order"));
                        return;
                    }
                    confirmed.put("paymentId", request.optString("paymentId"));
                    reply(exchange, 200, new JSONObject().put("status", 200).put("message", "confirmed"));
                    return;
                case "/aries-pay/page":
                    send(exchange, 200, "text/html", "<html><body><p>Pay order " + exchange.getRequestURI().getQuery() + "</p>"
                            + "<button onclick=\"alert('Paid with the provider')\">Pay</button> "
                            + "<button onclick=\"if (confirm('Leave the payment?')) window.CloseObj.close()\">Close</button>"
                            + "</body></html>");
                    return;
                case "/h5/pay":
                    String page = "<html><body><p>Pay order</p>"
                            + "<a href=\"game://memoryMasterPayResult?status=1\">paid</a> "
                            + "<a href=\"game://memoryMasterPayResult?status=0\">cancel</a></body></html>";
                    send(exchange, 200, "text/html", page);
                    return;
                default:
                    if (path.startsWith("/aries-pay/icons/")) {
                        byte[] icon = Files.readAllBytes(Paths.get("stubs/server/icons", path.substring("/aries-pay/icons/".length())));
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        exchange.sendResponseHeaders(200, icon.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(icon);
                        }
                        return;
                    }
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

    /** The pay-page app that the request's clientId and apiKey name, or null. */
    private JSONObject knownPayApp(JSONObject request) throws Exception {
        JSONArray apps = data.getJSONArray("payApps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("clientId").equals(request.optString("clientId"))
                    && app.getString("apiKey").equals(request.optString("apiKey"))) {
                return app;
            }
        }
        return null;
    }

    /**
     * The pay page's config: the countries (their numbers are MCCs) and the providers with their
     * input rules, their icons and their pay, round and confirm URLs on this server.
     */
    private JSONObject payConfig(JSONObject request, String host) throws Exception {
        if (knownPayApp(request) == null) {
            return new JSONObject().put("status", 401).put("message", "unknown client");
        }
        JSONArray countries = new JSONArray();
        JSONArray known = data.getJSONArray("countries");
        for (int i = 0; i < known.length(); i++) {
            JSONObject c = known.getJSONObject(i);
            countries.put(new JSONObject().put("number", c.get("number")).put("name", c.get("name"))
                    .put("icon", host + "/aries-pay/icons/" + c.get("icon") + ".png"));
        }
        JSONArray providers = new JSONArray();
        JSONArray sps = data.getJSONArray("providers");
        for (int i = 0; i < sps.length(); i++) {
            JSONObject sp = new JSONObject(sps.getJSONObject(i).toString());
            JSONArray numbers = (JSONArray) sp.remove("country");
            JSONArray country = new JSONArray();
            for (int j = 0; j < numbers.length(); j++) {
                country.put(new JSONObject().put("number", numbers.get(j)));
            }
            sp.put("country", country).put("spIcon", host + "/aries-pay/icons/" + sp.get("spIcon") + ".png")
                    .put("payUrl", host + "/aries-pay/pay").put("roundUrl", host + "/aries-pay/round")
                    .put("confirmUrl", host + "/aries-pay/confirm");
            providers.put(sp);
        }
        return new JSONObject().put("status", 200).put("message", "success").put("data", new JSONObject()
                .put("lastUpTime", 1).put("invalidTime", 86400).put("countryList", countries).put("spInfoList", providers));
    }

    /** Keeps the pay page's order as "AP" + its reference and gives it a page on this server. */
    private JSONObject payOrder(JSONObject request, String host) throws Exception {
        if (knownPayApp(request) == null) {
            return new JSONObject().put("status", 401).put("message", "unknown client");
        }
        String orderId = "AP" + request.getString("reference");
        JSONObject order = keep(orderId);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.put(key, request.get(key));
        }
        return new JSONObject().put("status", 200).put("message", "success").put("data", new JSONObject()
                .put("orderId", orderId).put("roundStatus", 0).put("webUrl", host + "/aries-pay/page?orderId=" + orderId));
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
        order.put("web", true);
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
