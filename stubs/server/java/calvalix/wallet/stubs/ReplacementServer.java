/*
 * Replaces the four outside services the wallet calls, on one loopback port, for runs and tests on
 * this machine: blockchain.info (BlockchainInfoProvider) under /explorer/, the wallet's exchange
 * service (WalletAPI.SERVER_URL) under /exchange/, utbs.ws rates (CurrencyRatesDownloader) under
 * /rates/ and ip-api.com location (DefaultCurrencyDownloader) under /location/. /stub/pay and
 * /stub/mine pay test coins and make a block for a manual run. The app reads the URLs from the
 * system properties that settings() lists. Not a product: a small stand-in.
 */
package calvalix.wallet.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Ledger ledger = new Ledger();
    private final Exchange exchange = new Exchange(ledger);
    private volatile String countryCode = "UA";
    private volatile String unavailable;

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement services on http://127.0.0.1:" + server.getPort() + "/ (Ctrl-C stops).");
        System.out.println("Start the app with:");
        for (Map.Entry<String, String> s : server.settings().entrySet())
            System.out.println("  -D" + s.getKey() + "=" + s.getValue());
        System.out.println("Test coins: POST /stub/pay (form address, satoshis); a block: POST /stub/mine.");
        System.out.println("Server address " + server.ledger.getServerAddress() + ", height " + server.ledger.getHeight());
    }

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The four system properties the app reads its service URLs from, with this server's values. */
    public Map<String, String> settings() {
        String base = "http://127.0.0.1:" + getPort() + "/";
        Map<String, String> s = new LinkedHashMap<>();
        s.put("calvalix.wallet.server_url", base + "exchange/");
        s.put("calvalix.wallet.blockchain_url", base + "explorer/");
        s.put("calvalix.wallet.rates_url", base + "rates/?format=json");
        s.put("calvalix.wallet.location_url", base + "location/json");
        return s;
    }

    /** Sets settings() as system properties (before the app's classes load). */
    public void applySystemProperties() {
        for (Map.Entry<String, String> s : settings().entrySet()) System.setProperty(s.getKey(), s.getValue());
    }

    public Ledger getLedger() {
        return ledger;
    }

    public Exchange getExchange() {
        return exchange;
    }

    /** Faucet: pays test coins from the server's address, unconfirmed; returns the tx hash. */
    public String pay(String address, long satoshis) {
        return ledger.pay(address, satoshis);
    }

    /** Confirms every unconfirmed transaction at a new height; returns it. */
    public int mineBlock() {
        return ledger.mineBlock();
    }

    /** Pays a buy order as the card payment page would; returns the payout tx hash. */
    public String payOrder(String operationId) {
        return exchange.payOrder(operationId);
    }

    /** false leaves the P24UAH section out of the rates: the app disables buying for hryvnia. */
    public void setBuyingOffered(boolean offered) {
        exchange.setBuyingOffered(offered);
    }

    /** The countryCode the location service answers ("RU" makes the app choose RUB). */
    public void setCountryCode(String code) {
        countryCode = code;
    }

    /** Requests whose path starts with the prefix (null: none) are answered 503, as by a service that is down. */
    public void setUnavailable(String pathPrefix) {
        unavailable = pathPrefix;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (unavailable != null && path.startsWith(unavailable)) {
                reply(ex, 503, "text/plain", "unavailable");
                return;
            }
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery(), "UTF-8");
            if (post) params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), "ISO-8859-1"));
            if (path.startsWith("/explorer/")) {
                explorer(ex, path.substring("/explorer".length()), params, post);
            } else if (path.startsWith("/exchange/")) {
                exchange(ex, path.substring("/exchange/".length()).replaceAll("/$", ""), params, post);
            } else if (path.startsWith("/rates/")) {
                reply(ex, 200, "application/json", exchange.rates());
            } else if (path.startsWith("/location/")) {
                JsonObject j = new JsonObject();
                j.addProperty("status", "success");
                j.addProperty("countryCode", countryCode);
                j.addProperty("query", "127.0.0.1");
                reply(ex, 200, "application/json", j.toString());
            } else if (path.equals("/stub/pay") && post) {
                reply(ex, 200, "text/plain", pay(params.get("address"), Long.parseLong(params.get("satoshis"))));
            } else if (path.equals("/stub/mine") && post) {
                reply(ex, 200, "text/plain", String.valueOf(mineBlock()));
            } else {
                reply(ex, 404, "text/plain", "not_found");
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            reply(ex, 400, "text/plain", "error: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", "server_error");
        } finally {
            ex.close();
        }
    }

    /** blockchain.info paths as BlockchainInfoProvider builds them from its base URL. */
    private void explorer(HttpExchange ex, String path, Map<String, String> params, boolean post) throws IOException {
        if (path.equals("/ru/q/getblockcount")) {
            reply(ex, 200, "text/plain", String.valueOf(ledger.getHeight()));
        } else if (path.equals("/ru/multiaddr")) {
            String active = params.get("active") == null ? "" : params.get("active");
            String offset = params.get("offset");
            reply(ex, 200, "application/json", ledger.multiaddr(new HashSet<>(Arrays.asList(active.split("\\|"))),
                    offset == null ? 0 : Integer.parseInt(offset)));
        } else if (path.startsWith("/ru/rawtx/")) {
            String tx = ledger.rawtx(path.substring("/ru/rawtx/".length()));
            if (tx == null) reply(ex, 404, "text/plain", "Transaction not found");
            else reply(ex, 200, "application/json", tx);
        } else if (path.equals("/pushtx") && post) {
            String refusal = params.get("tx") == null ? "no tx field" : ledger.submitHex(params.get("tx"));
            if (refusal == null) {
                reply(ex, 200, "text/plain", "Transaction Submitted");
            } else if (refusal.contains("Very Small")) {
                reply(ex, 400, "text/plain", "Transaction rejected: " + refusal); // the app shows its dust warning
            } else {
                // The app ignores a POST's status and takes any body as accepted, so a refusal drops
                // the connection: DataSender gives code 106 and the app shows its push error.
                System.err.println("pushtx refused: " + refusal);
            }
        } else {
            reply(ex, 404, "text/plain", "not_found");
        }
    }

    private void exchange(HttpExchange ex, String path, Map<String, String> params, boolean post) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/exchange/";
        if (path.equals("pay_order")) { // the buy order form posts here, as a card payment would
            String id = params.get("order");
            if (exchange.getOperation(id) == null) {
                reply(ex, 404, "text/plain", "no_operation_id");
                return;
            }
            exchange.payOrder(id);
            ex.getResponseHeaders().set("Location", base + "success.php?order=" + id);
            reply(ex, 303, "text/plain", "paid");
            return;
        }
        if (path.equals("success.php")) {
            reply(ex, 200, "text/html", "<html><body>Order " + params.get("order") + " is paid.</body></html>");
            return;
        }
        String body = post ? exchange.post(path, params, base + "pay_order") : exchange.get(path);
        if (body == null) reply(ex, 404, "text/plain", "not_found");
        else reply(ex, 200, post ? "text/plain" : "application/json", body);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** a=1&b=2 into a map; a name without "=" maps to null, as httpclient writes a null value. */
    private static Map<String, String> parse(String text, String charset) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(URLDecoder.decode(pair, charset), null);
            else map.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
