/*
 * Replaces the wallet's exchange service (WalletAPI.SERVER_URL: users, fee levels, bank lists, sell
 * and buy requests, exchange status, statistics and bug reports) and the utbs.ws exchange rates
 * (CurrencyRatesDownloader.UTBS_RATES_URL), whose rates it uses for its own amounts. Sells are
 * paid, and buys pay out, through the Ledger. Part of ReplacementServer; not a product.
 */
package calvalix.wallet.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.core.Address;

public class Exchange {
    /** Fiat per 1 BTC: buying BTC for Privat UAH, and selling BTC to each destination. */
    public static final int BUY_P24UAH = 1000000;
    public static final int SELL_P24UAH = 950000;
    public static final int SELL_BANK_UAH = 940000;
    public static final int SELL_SBERBANK_RUB = 2000000;
    public static final int SELL_BANK_RUB = 1950000;
    /** Satoshis the exchange keeps back from its BTC reserve for the fees of its payouts. */
    public static final long RESERVE_FOR_FEES = 100000;
    /** Fields WalletAPI URL-encodes before the form encoding, so they are decoded twice. */
    private static final String[] DOUBLE_ENCODED = {"bank_name", "full_name", "details", "last_name", "first_name"};

    private final Ledger ledger;
    private final Set<String> users = new HashSet<>();
    private final Map<String, Map<String, String>> operations = new LinkedHashMap<>();
    private final List<Map<String, String>> savedOperations = new ArrayList<>();
    private final List<Map<String, String>> bugReports = new ArrayList<>();
    private int nextOperation = 1001;
    private boolean buyingOffered = true;
    private final Deque<String> refusals = new ArrayDeque<>();
    private int feeHigh = 60, feeMedium = 30, feeLow = 10;

    public Exchange(Ledger ledger) {
        this.ledger = ledger;
    }

    /** Leaves the P24UAH section out of the rates (the app then disables buying) and refuses buys. */
    public synchronized void setBuyingOffered(boolean offered) {
        buyingOffered = offered;
    }

    /**
     * The next sell or buy requests of known users are refused with these bodies, one each
     * ("failed", "server_error", "no_user", ...), as the service does when it cannot take an order.
     */
    public synchronized void refuseNextRequests(String... replies) {
        refusals.addAll(Arrays.asList(replies));
    }

    /** Live fee levels in satoshi per byte; the default fee is half of each. */
    public synchronized void setFees(int high, int medium, int low) {
        feeHigh = high;
        feeMedium = medium;
        feeLow = low;
    }

    /** GET requests; path relative to SERVER_URL, e.g. "usagestat/fee_per_byte". */
    public synchronized String get(String path) {
        switch (path) {
            case "usagestat/fee_per_byte":
                return fees(feeHigh, feeMedium, feeLow);
            case "usagestat/default_fee_per_byte":
                return fees(Math.max(1, feeHigh / 2), Math.max(1, feeMedium / 2), Math.max(1, feeLow / 2));
            case "usagestat/banks_requisites_uah_rub":
                return banks();
            default:
                return null;
        }
    }

    /**
     * Form POSTs; path relative to SERVER_URL without the trailing slash, form decoded once.
     * orderUrl is where a buy order's form posts. Returns a one-line body, or null for no such path.
     */
    public synchronized String post(String path, Map<String, String> form, String orderUrl) {
        form = new LinkedHashMap<>(form);
        for (String name : DOUBLE_ENCODED) if (form.get(name) != null) form.put(name, decode(form.get(name)));
        String user = form.get("user_id");
        switch (path) {
            case "usagestat/create_user":
                if (user == null || user.isEmpty() || user.equals("-1")) return "failed";
                return users.add(user) ? "success" : "already_exists";
            case "usagestat/save_operation":
                savedOperations.add(form);
                return "ok";
            case "usagestat/log_bug":
                bugReports.add(form);
                return "ok";
            case "exchanges/check_exchange":
                int status = status(form.get("operation_id"));
                return status < 0 ? "no_operation_id" : String.valueOf(status);
            case "exchanges/create_request":
            case "exchanges/create_sell_btc_sberbank_request":
            case "exchanges/create_sell_btc_special_bank_request":
                if (user == null || !users.contains(user)) return "no_user";
                if (!refusals.isEmpty()) return refusals.poll();
                form.put("request", path);
                if (path.equals("exchanges/create_request") && "UAH".equals(form.get("source_currency"))
                        && "BTC".equals(form.get("dest_currency"))) {
                    return buy(form, orderUrl);
                }
                return sell(path, form);
            default:
                return null;
        }
    }

    private String sell(String path, Map<String, String> form) {
        int rate;
        String[] required;
        if (path.equals("exchanges/create_sell_btc_sberbank_request")) {
            rate = SELL_SBERBANK_RUB;
            required = new String[]{"amount", "dest_card_number"};
        } else if (path.equals("exchanges/create_sell_btc_special_bank_request")) {
            rate = SELL_BANK_UAH;
            required = new String[]{"amount", "dest_card_number", "dest_currency", "bank_name", "edrpo", "mfo",
                    "last_name", "first_name"};
        } else if ("BTC".equals(form.get("source_currency")) && "UAH".equals(form.get("dest_currency"))) {
            rate = SELL_P24UAH;
            required = new String[]{"amount", "dest_card_number"};
        } else if ("BTC".equals(form.get("source_currency")) && "RUB".equals(form.get("dest_currency"))) {
            rate = SELL_BANK_RUB;
            required = new String[]{"amount", "dest_card_number", "bank_name", "full_name"};
        } else {
            return "failed";
        }
        for (String name : required) if (form.get(name) == null || form.get(name).trim().isEmpty()) return "failed";
        BigDecimal btc = amount(form.get("amount"));
        if (btc == null || btc.movePointRight(8).longValue() < Ledger.DUST) return "failed";
        String id = String.valueOf(nextOperation++);
        String address = ledger.newAddress();
        form.put("kind", "sell");
        form.put("address", address);
        form.put("satoshis", String.valueOf(btc.movePointRight(8).longValue()));
        form.put("fiat_amount", btc.multiply(BigDecimal.valueOf(rate)).setScale(2, RoundingMode.HALF_UP).toPlainString());
        operations.put(id, form);
        return id + "bitcoin:" + address + "?amount=" + btc.stripTrailingZeros().toPlainString();
    }

    private String buy(Map<String, String> form, String orderUrl) {
        BigDecimal uah = amount(form.get("amount"));
        String address = form.get("dest_btc_address");
        try {
            Address.fromBase58(Ledger.PARAMS, address);
        } catch (RuntimeException e) {
            return "failed";
        }
        if (!buyingOffered || uah == null) return "failed";
        BigDecimal btc = uah.divide(BigDecimal.valueOf(BUY_P24UAH), 8, RoundingMode.HALF_UP);
        long satoshis = btc.movePointRight(8).longValue();
        if (satoshis < Ledger.DUST || satoshis > available()) return "failed";
        String id = String.valueOf(nextOperation++);
        form.put("kind", "buy");
        form.put("address", address);
        form.put("satoshis", String.valueOf(satoshis));
        form.put("fiat_amount", uah.stripTrailingZeros().toPlainString());
        operations.put(id, form);
        return "<html><body><form id=\"payment\" method=\"POST\" action=\"" + orderUrl + "\">"
                + "<input type=\"hidden\" name=\"order\" value=\"" + id + "\"/>"
                + "<p>Order " + id + ": pay " + uah.stripTrailingZeros().toPlainString() + " UAH for " + btc.stripTrailingZeros().toPlainString()
                + " BTC to " + address + "</p><input type=\"submit\" value=\"Pay\"/></form></body></html>";
    }

    /** Pays a buy order: sends its BTC from the server's coins to its address. Returns the tx hash. */
    public synchronized String payOrder(String operationId) {
        Map<String, String> op = operations.get(operationId);
        if (op == null || !"buy".equals(op.get("kind"))) throw new IllegalArgumentException("no buy order " + operationId);
        if (op.get("payout_tx") == null) {
            op.put("payout_tx", ledger.pay(op.get("address"), Long.parseLong(op.get("satoshis"))));
        }
        return op.get("payout_tx");
    }

    /** 0 not paid, 1 paid, 2 the payment is in a block; -1 no such operation. */
    public synchronized int status(String operationId) {
        Map<String, String> op = operationId == null ? null : operations.get(operationId);
        if (op == null) return -1;
        if ("buy".equals(op.get("kind"))) {
            Integer height = op.get("payout_tx") == null ? null : ledger.heightOf(op.get("payout_tx"));
            return height == null ? 0 : height > 0 ? 2 : 1;
        }
        long satoshis = Long.parseLong(op.get("satoshis"));
        if (ledger.received(op.get("address"), true) >= satoshis) return 2;
        return ledger.received(op.get("address"), false) >= satoshis ? 1 : 0;
    }

    /** The request of an operation (its decoded form fields plus kind, address, satoshis, ...). */
    public synchronized Map<String, String> getOperation(String operationId) {
        Map<String, String> op = operations.get(operationId);
        return op == null ? null : new HashMap<>(op);
    }

    /** The id of the last sell or buy operation created, or null. */
    public synchronized String getLastOperationId() {
        String last = null;
        for (String id : operations.keySet()) last = id;
        return last;
    }

    public synchronized Set<String> getUsers() {
        return new HashSet<>(users);
    }

    public synchronized List<Map<String, String>> getSavedOperations() {
        return new ArrayList<>(savedOperations);
    }

    public synchronized List<Map<String, String>> getBugReports() {
        return new ArrayList<>(bugReports);
    }

    /** The utbs.ws rates array, by "Class"; the BTC reserve is what the server can pay out. */
    public synchronized String rates() {
        JsonArray all = new JsonArray();
        if (buyingOffered) {
            String reserve = BigDecimal.valueOf(available(), 8).stripTrailingZeros().toPlainString();
            all.add(currency("P24UAH", "100", target("Bitcoin", "0.0001", reserve,
                    tariff(BUY_P24UAH, null), tariff(BUY_P24UAH, "50000"))));
        }
        all.add(currency("Bitcoin", "0.0001",
                target("P24UAH", "100", "1000000", tariff(SELL_P24UAH, null)),
                target("BankUAH", "100", null, tariff(SELL_BANK_UAH, null)),
                target("SberbankRUB", null, "2000000", tariff(SELL_SBERBANK_RUB, null)),
                target("BankRUB", "500", null, tariff(SELL_BANK_RUB, null))));
        return all.toString();
    }

    private long available() {
        return Math.max(0, ledger.spendable() - RESERVE_FOR_FEES);
    }

    private static JsonObject currency(String name, String minimum, JsonObject... targets) {
        JsonObject j = new JsonObject();
        j.addProperty("Class", name);
        j.addProperty("Minimum", minimum);
        JsonArray to = new JsonArray();
        for (JsonObject t : targets) to.add(t);
        j.add("To", to);
        return j;
    }

    private static JsonObject target(String name, String minimum, String autoReserve, JsonObject... tariffs) {
        JsonObject j = new JsonObject();
        j.addProperty("Class", name);
        if (minimum != null) j.addProperty("Minimum", minimum);
        if (autoReserve != null) j.addProperty("AutoReserve", autoReserve);
        JsonArray diff = new JsonArray();
        for (JsonObject t : tariffs) diff.add(t);
        j.add("Diff", diff);
        return j;
    }

    private static JsonObject tariff(int rate, String volume) {
        JsonObject j = new JsonObject();
        j.addProperty("Rate", rate);
        if (volume != null) j.addProperty("Volume", volume);
        return j;
    }

    private static String fees(int high, int medium, int low) {
        JsonObject j = new JsonObject();
        j.addProperty("high", high);
        j.addProperty("medium", medium);
        j.addProperty("low", low);
        j.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return j.toString();
    }

    /** Ukrainian banks besides Privat (the app adds Privat), and Russian banks besides "Сбербанк РУБ". */
    private static String banks() {
        String[][] uah = {
                {"АТ \"ОЩАДБАНК\"", "00032129", "300465"},
                {"АТ \"УКРСИББАНК\"", "09807750", "351005"},
                {"АТ \"РАЙФФАЙЗЕН БАНК АВАЛЬ\"", "14305909", "380805"},
                {"АТ \"ПУМБ\"", "14282829", "334851"},
        };
        JsonArray uahBanks = new JsonArray();
        for (String[] b : uah) {
            JsonObject j = new JsonObject();
            j.addProperty("name", b[0]);
            j.addProperty("edrpo", b[1]);
            j.addProperty("mfo", b[2]);
            uahBanks.add(j);
        }
        JsonArray rubBanks = new JsonArray();
        for (String name : new String[]{"Альфабанк", "ВТБ24", "Авангард"}) rubBanks.add(name);
        JsonObject j = new JsonObject();
        j.add("uah_banks", uahBanks);
        j.add("rub_banks", rubBanks);
        return j.toString();
    }

    /** A BTC or fiat amount as the app formats it ("1 234.5", "1E+3"); null if not positive. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text.replaceAll("\\s", "")).setScale(8, RoundingMode.HALF_UP);
            return a.signum() > 0 ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
