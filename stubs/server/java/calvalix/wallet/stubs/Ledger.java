/*
 * Replaces blockchain.info, the explorer BlockchainInfoProvider calls (getblockcount, multiaddr,
 * rawtx, pushtx), with an in-memory ledger of real bitcoinj main-net transactions. It also stands
 * in for the network itself: a test-coin faucet paying from the server's own key, and block making.
 * Part of ReplacementServer; not a product.
 */
package calvalix.wallet.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.VerificationException;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;

public class Ledger {
    public static final NetworkParameters PARAMS = MainNetParams.get();
    /** blockchain.info's multiaddr page size; the app keeps paging while a page has 50. */
    public static final int PAGE = 50;
    public static final long DUST = Transaction.MIN_NONDUST_OUTPUT.value;
    public static final int START_HEIGHT = 500000;
    public static final long START_SATOSHIS = 1000 * Coin.COIN.value;
    private static final long FEE_PER_BYTE = 20;

    private static class Out {
        String hash, addr, script;
        int n;
        long value;
        boolean spent;
    }

    private static class Entry {
        Transaction tx;
        String hash;
        long time, index;
        int height = -1;
        List<Out> prev = new ArrayList<>(); // one per input; empty for the starting coinbase
        List<Out> outs = new ArrayList<>();
    }

    private final List<Entry> entries = new ArrayList<>(); // oldest first
    private final Map<String, Entry> byHash = new HashMap<>();
    private final Map<String, Out> outputs = new HashMap<>(); // "hash:n"
    private final Map<String, ECKey> keys = new LinkedHashMap<>(); // server-owned address -> key
    private final String serverAddress;
    private int height = START_HEIGHT;
    private String lastRefusal;

    public Ledger() {
        ECKey serverKey = new ECKey();
        serverAddress = serverKey.toAddress(PARAMS).toBase58();
        keys.put(serverAddress, serverKey);
        // A coinbase-like starting output; random bytes make its hash differ on every start.
        byte[] tag = new byte[12];
        new SecureRandom().nextBytes(tag);
        Transaction coinbase = new Transaction(PARAMS);
        coinbase.addInput(new TransactionInput(PARAMS, coinbase, tag));
        coinbase.addOutput(Coin.valueOf(START_SATOSHIS), serverKey.toAddress(PARAMS));
        record(coinbase, new ArrayList<Out>()).height = START_HEIGHT;
    }

    public synchronized String getServerAddress() {
        return serverAddress;
    }

    public synchronized int getHeight() {
        return height;
    }

    /** A fresh address whose key the server holds; its coins count as the server's. */
    public synchronized String newAddress() {
        ECKey key = new ECKey();
        String address = key.toAddress(PARAMS).toBase58();
        keys.put(address, key);
        return address;
    }

    /** Confirms every unconfirmed transaction in a new block; returns the new height. */
    public synchronized int mineBlock() {
        height++;
        for (Entry e : entries) if (e.height < 0) e.height = height;
        return height;
    }

    /**
     * Pays test coins: a transaction spending the server's own outputs, signed with its keys,
     * paying the address with change back to the server's address, added unconfirmed.
     * Returns its hash.
     */
    public synchronized String pay(String address, long satoshis) {
        Address to = Address.fromBase58(PARAMS, address);
        if (satoshis < DUST) throw new IllegalArgumentException("amount below " + DUST + " satoshis");
        List<Out> chosen = new ArrayList<>();
        long total = 0;
        for (Entry e : entries) {
            for (Out o : e.outs) {
                if (total >= satoshis + fee(chosen.size())) break;
                if (!o.spent && keys.containsKey(o.addr)) {
                    chosen.add(o);
                    total += o.value;
                }
            }
        }
        long change = total - satoshis - fee(chosen.size());
        if (change < 0) throw new IllegalStateException("the server holds only " + total + " satoshis");
        Transaction t = new Transaction(PARAMS);
        t.addOutput(Coin.valueOf(satoshis), to);
        if (change >= DUST) t.addOutput(Coin.valueOf(change), Address.fromBase58(PARAMS, serverAddress));
        for (Out o : chosen) {
            TransactionOutPoint point = new TransactionOutPoint(PARAMS, o.n, Sha256Hash.wrap(o.hash));
            t.addInput(new TransactionInput(PARAMS, t, new byte[0], point));
        }
        for (int i = 0; i < chosen.size(); i++) { // sign after all inputs are in: SIGHASH_ALL covers them
            Out o = chosen.get(i);
            ECKey key = keys.get(o.addr);
            TransactionSignature sig = t.calculateSignature(i, key, script(o), Transaction.SigHash.ALL, false);
            t.getInput(i).setScriptSig(ScriptBuilder.createInputScript(sig, key));
        }
        String refusal = submit(t);
        if (refusal != null) throw new IllegalStateException(refusal);
        return t.getHashAsString();
    }

    private static long fee(int inputs) {
        return FEE_PER_BYTE * (10 + 148 * Math.max(inputs, 1) + 34 * 2);
    }

    /** Parses a raw transaction in hex (any case) and submits it; see submit. */
    public synchronized String submitHex(String hex) {
        Transaction t;
        try {
            t = new Transaction(PARAMS, Utils.HEX.decode(hex.trim().toLowerCase()));
        } catch (IllegalArgumentException | VerificationException e) {
            return refuse("not a transaction: " + e.getMessage());
        }
        return submit(t);
    }

    /**
     * Checks that every input spends a known unspent output with a valid signature, that every
     * output pays an address and is not dust, and that outputs do not exceed inputs; then marks the
     * spent outputs and adds the transaction unconfirmed. Returns null when accepted (also when it
     * is already known), otherwise the reason (a dust reason contains "Very Small").
     */
    public synchronized String submit(Transaction t) {
        if (byHash.containsKey(t.getHashAsString())) return null;
        if (t.getInputs().isEmpty() || t.getOutputs().isEmpty()) return refuse("no inputs or no outputs");
        List<Out> prev = new ArrayList<>();
        long in = 0, out = 0;
        for (int i = 0; i < t.getInputs().size(); i++) {
            TransactionOutPoint point = t.getInput(i).getOutpoint();
            Out o = outputs.get(point.getHash() + ":" + point.getIndex());
            if (o == null) return refuse("input " + i + " spends an unknown output " + point);
            if (o.spent || prev.contains(o)) return refuse("input " + i + " spends an output already spent " + point);
            try {
                t.getInput(i).getScriptSig().correctlySpends(t, i, script(o), Script.ALL_VERIFY_FLAGS);
            } catch (VerificationException e) {
                return refuse("input " + i + " is not signed for " + o.addr + ": " + e.getMessage());
            }
            prev.add(o);
            in += o.value;
        }
        for (TransactionOutput o : t.getOutputs()) {
            if (o.getValue().value < DUST) return refuse("Very Small output: " + o.getValue().value + " satoshis");
            try {
                o.getScriptPubKey().getToAddress(PARAMS);
            } catch (VerificationException e) {
                return refuse("output " + o.getIndex() + " pays no address");
            }
            out += o.getValue().value;
        }
        if (out > in) return refuse("outputs (" + out + ") exceed inputs (" + in + ")");
        record(t, prev);
        return null;
    }

    /** The reason the last transaction was refused, or null. */
    public synchronized String getLastRefusal() {
        return lastRefusal;
    }

    private String refuse(String reason) {
        lastRefusal = reason;
        return reason;
    }

    private Entry record(Transaction t, List<Out> prev) {
        Entry e = new Entry();
        e.tx = t;
        e.hash = t.getHashAsString();
        e.time = System.currentTimeMillis() / 1000;
        e.index = entries.size() + 1;
        e.prev = prev;
        for (Out p : prev) p.spent = true;
        for (TransactionOutput o : t.getOutputs()) {
            Out out = new Out();
            out.hash = e.hash;
            out.n = o.getIndex();
            out.value = o.getValue().value;
            out.addr = o.getScriptPubKey().getToAddress(PARAMS).toBase58();
            out.script = Utils.HEX.encode(o.getScriptBytes());
            outputs.put(out.hash + ":" + out.n, out);
            e.outs.add(out);
        }
        entries.add(e);
        byHash.put(e.hash, e);
        return e;
    }

    private static Script script(Out o) {
        return new Script(Utils.HEX.decode(o.script));
    }

    /** Satoshis paid to the address, by all transactions or by confirmed ones only. */
    public synchronized long received(String address, boolean confirmedOnly) {
        long sum = 0;
        for (Entry e : entries)
            if (!confirmedOnly || e.height > 0)
                for (Out o : e.outs) if (o.addr.equals(address)) sum += o.value;
        return sum;
    }

    /** Unspent satoshis of the address. */
    public synchronized long balance(String address) {
        long sum = 0;
        for (Out o : outputs.values()) if (!o.spent && o.addr.equals(address)) sum += o.value;
        return sum;
    }

    /** Unspent satoshis the server can spend (all its keys). */
    public synchronized long spendable() {
        long sum = 0;
        for (Out o : outputs.values()) if (!o.spent && keys.containsKey(o.addr)) sum += o.value;
        return sum;
    }

    /** Block height of a transaction: -1 unconfirmed, null unknown. */
    public synchronized Integer heightOf(String hash) {
        Entry e = byHash.get(hash);
        return e == null ? null : e.height;
    }

    /** GET multiaddr: transactions touching the addresses, newest first, one page from offset. */
    public synchronized String multiaddr(Collection<String> active, int offset) {
        JsonArray txs = new JsonArray();
        int matched = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            long result = 0;
            boolean touches = false;
            for (Out o : e.outs) if (active.contains(o.addr)) { touches = true; result += o.value; }
            for (Out o : e.prev) if (active.contains(o.addr)) { touches = true; result -= o.value; }
            if (!touches) continue;
            if (matched++ < offset || txs.size() >= PAGE) continue;
            JsonObject tx = json(e);
            tx.addProperty("result", result); // net effect on this request's addresses
            txs.add(tx);
        }
        JsonObject latest = new JsonObject();
        latest.addProperty("height", height);
        latest.addProperty("time", System.currentTimeMillis() / 1000);
        JsonObject info = new JsonObject();
        info.add("latest_block", latest);
        JsonObject wallet = new JsonObject();
        wallet.addProperty("n_tx", matched);
        JsonObject reply = new JsonObject();
        reply.add("wallet", wallet);
        reply.add("txs", txs);
        reply.add("info", info);
        return reply.toString();
    }

    /** GET rawtx: the transaction as blockchain.info shows it, or null when unknown. */
    public synchronized String rawtx(String hash) {
        Entry e = byHash.get(hash.toLowerCase());
        return e == null ? null : json(e).toString();
    }

    private static JsonObject json(Entry e) {
        JsonObject j = new JsonObject();
        j.addProperty("hash", e.hash);
        j.addProperty("ver", e.tx.getVersion());
        j.addProperty("lock_time", e.tx.getLockTime());
        j.addProperty("size", e.tx.unsafeBitcoinSerialize().length);
        j.addProperty("time", e.time);
        j.addProperty("tx_index", e.index);
        j.addProperty("double_spend", false);
        if (e.height > 0) j.addProperty("block_height", e.height);
        JsonArray inputs = new JsonArray();
        for (int i = 0; i < e.tx.getInputs().size(); i++) {
            TransactionInput in = e.tx.getInput(i);
            JsonObject input = new JsonObject();
            input.addProperty("sequence", in.getSequenceNumber());
            input.addProperty("script", Utils.HEX.encode(in.getScriptBytes()));
            if (i < e.prev.size()) input.add("prev_out", json(e.prev.get(i)));
            inputs.add(input);
        }
        j.add("inputs", inputs);
        JsonArray outs = new JsonArray();
        for (Out o : e.outs) outs.add(json(o));
        j.add("out", outs);
        return j;
    }

    private static JsonObject json(Out o) {
        JsonObject j = new JsonObject();
        j.addProperty("type", 0);
        j.addProperty("addr", o.addr);
        j.addProperty("value", o.value);
        j.addProperty("n", o.n);
        j.addProperty("spent", o.spent);
        j.addProperty("script", o.script);
        return j;
    }
}
