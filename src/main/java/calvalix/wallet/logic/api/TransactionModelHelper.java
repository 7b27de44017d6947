/*
 * Downloads a single transaction's confirmation height through the current blockchain provider,
 * and turns one transaction's JSON (hash, inputs, out, block_height and scalar fields) into a
 * TransactionModel. The singleton keeps no state between calls. Each parse step reads its fields
 * on its own, logs any JSONException, and falls back to -1, false or an empty or partial
 * collection, so one bad field does not void the model. The fee is derived from the parsed inputs
 * and outputs. Unspent outputs are kept only if the wallet helper reports them as ours.
 */
package calvalix.wallet.logic.api;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.blockchainProviders.BlockchainProviderBank;
import calvalix.wallet.logic.models.TransactionModel;
import calvalix.wallet.logic.models.TxInput;
import calvalix.wallet.logic.models.WalletTx;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.UTXO;
import org.bitcoinj.script.Script;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionModelHelper {
    /**
     * A non-HTTP status value that parseTxHeight compares with the response's error code, next to
     * HTTP 200.
     */
    private static final int NO_SUCH_TRANSACTION_ERROR_CODE = 3000;

    private static TransactionModelHelper ourInstance = new TransactionModelHelper();

    public static TransactionModelHelper getInstance() {
        return ourInstance;
    }

    private TransactionModelHelper() {}

    /**
     *
     * @param txHashOrIndex tx hash
     * @return tx height, "0" if no response was received or it could not be parsed
     */
    public int downloadTransactionHeight(String txHashOrIndex) {
        MyHttpResponse httpResponse = BlockchainProviderBank.getCurrentProvider()
                .downloadSingleTransaction(txHashOrIndex);
        int errorCode = httpResponse.getErrorCode();
        String jsonText = httpResponse.getResponse();
        if (jsonText == null) {
            return 0;
        }

        JSONObject jObject;
        try {
            jObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "downloadTransactionHeight().exception==>" + e.getMessage());
            return 0;
        }

        // The two no-height values differ: 0 comes back for a null body or unparsable JSON, while
        // parseTxHeight gives -1 when block_height is absent or the status is not handled.
        return parseTxHeight(jObject, errorCode);
    }

    /**
     * Returns null only when the text is not a JSON object at all; later field failures become
     * defaults inside the returned model.
     */
    public TransactionModel parseBlockchainInfoTxJSON(int errorCode, String jsonText) {
        JSONObject jObject;
        try {
            jObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "parseBlockchainInfoTxJSON().exception==>" + e.getMessage());
            return null;
        }

        int returnedHeight = parseTxHeight(jObject, errorCode);
        long timeOfCreating = parseTime(jObject);
        long lockTime = parseTxLockTime(jObject);
        List<TxInput> txInputs = parseInputs(jObject);
        Map<String, Long> inputOutputs = parseOutputsAndAmounts(jObject);
        List<UTXO> ourUTXs = parseOurUTXOs(jObject);
        boolean rbf = parseRBF(jObject);
        boolean doubleSpend = parseDoubleSpend(jObject);
        // The fee is computed from the lists rather than read. For example, inputs of 50000 and
        // 30000 against outputs summing to 78000 give 2000. The lists may be empty or cut short
        // after a parse failure, and the fee reflects only what was parsed.
        long fee = calculateFee(txInputs, inputOutputs);
        long size = parseTxSize(jObject);
        long index = parseTxIndex(jObject);

        // The JSON time is in seconds while Date takes milliseconds, so 1500000000 becomes
        // 1500000000000. A missing time (-1) becomes -1000 ms.
        return new TransactionModel(returnedHeight, new Date(timeOfCreating * 1000),
                lockTime, inputOutputs, rbf, doubleSpend, fee, size, index, txInputs, ourUTXs);
    }

    /**
     * Starts at -1. For HTTP 200 it takes block_height when present and an int, e.g. 700000 stays
     * 700000. A 200 response without block_height, or an unlisted status such as 404, leaves -1.
     */
    private int parseTxHeight(JSONObject jObject, int errorCode) {
        int returnedHeight = -1;
        switch (errorCode) {
            case HttpURLConnection.HTTP_OK:
                if (!jObject.has("block_height")) {
                    break;
                }
                try {
                    returnedHeight = jObject.getInt("block_height");
                } catch (JSONException e) {
                    MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                            "height of single transaction==>" + e.getMessage());
                }
                break;
            case NO_SUCH_TRANSACTION_ERROR_CODE:
                if (jObject == null) {
                    returnedHeight = WalletTx.REJECTED_TRANSACTION_HEIGHT;
                }
                break;
        }
        return returnedHeight;
    }

    /**
     * The scalar parsers share one pattern: has() covers a missing key and the catch covers a
     * wrong type, and both give the default.
     */
    private long parseTime(JSONObject jObject) {
        long timeOfCreating = -1;
        if (!jObject.has("time")) {
            return timeOfCreating;
        }

        try {
            timeOfCreating = jObject.getLong("time");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "time of single transaction==>" + e.getMessage());
        }
        return timeOfCreating;
    }

    private long parseTxLockTime(JSONObject jObject) {
        long lockTime = -1;
        if (!jObject.has("lock_time")) {
            return lockTime;
        }

        try {
            lockTime = jObject.getLong("lock_time");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "lock time of single transaction==>" + e.getMessage());
        }
        return lockTime;
    }

    /**
     * A missing hash or inputs array yields an empty list. A bad entry at index i ends the loop,
     * keeping inputs 0 to i-1, because the catch sits outside the loop.
     */
    private List<TxInput> parseInputs(JSONObject transactionJSONObject) {
        List<TxInput> resultTxInputs = new ArrayList<>();
        try {
            String txHash = transactionJSONObject.getString("hash");

            JSONArray inputsJSONArray = transactionJSONObject.getJSONArray("inputs");
            for (int i = 0; i < inputsJSONArray.length(); i++) {
                JSONObject inputJSONObject = inputsJSONArray.getJSONObject(i);
                JSONObject previousOutput = inputJSONObject.getJSONObject("prev_out");

                String address = previousOutput.getString("addr");
                long value = previousOutput.getLong("value");
                String inputScript = previousOutput.getString("script");

                // Every input is tagged with this transaction's hash, read once above, not with
                // the hash of the output it spends.
                resultTxInputs.add(new TxInput(address, value, inputScript, txHash));
            }
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "input scripts of single transaction==>" + e.getMessage());
        }

        return resultTxInputs;
    }

    private Map<String, Long> parseOutputsAndAmounts(JSONObject jObject) {
        Map<String, Long> outputs = new HashMap<>();
        try {
            JSONArray array = jObject.getJSONArray("out");
            for (int i = 0; i < array.length(); i++) {
                JSONObject currentOutput = array.getJSONObject(i);
                // Outputs are keyed by address, so several outputs paying one address are summed.
                String address = currentOutput.getString("addr");
                Long earlierValue = outputs.get(address);
                // Repeated addresses accumulate, e.g. outputs of 1000 and 500 to one address store
                // 1500. An entry without addr or value stops the loop and keeps the map built so
                // far.
                outputs.put(address, currentOutput.getLong("value") + (earlierValue == null ? 0 : earlierValue));
            }
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "outputs of single transaction==>" + e.getMessage());
        }
        return outputs;
    }

    public List<UTXO> parseOurUTXOs(JSONObject transactionJSONObject) {
        List<UTXO> resultUTXOs = new ArrayList<>();
        try {
            // The hex hash is wrapped once and shared by every UTXO built from this transaction.
            // If it is missing, the result is an empty list.
            Sha256Hash txHash = Sha256Hash.wrap(transactionJSONObject.getString("hash"));
            JSONArray outJSONArray = transactionJSONObject.getJSONArray("out");
            for (int i = 0; i < outJSONArray.length(); i++) {
                JSONObject outObject = outJSONArray.getJSONObject(i);

                // An output missing the spent flag throws and ends the loop. Spent outputs are
                // skipped before any script parsing.
                boolean spent = outObject.getBoolean("spent");
                if (spent) {
                    continue;
                }

                UTXO utxo = parseUTXO(outObject, txHash);

                // Ownership is decided by the wallet helper, so only outputs it recognises are
                // returned. Foreign unspent outputs are dropped.
                if (WalletHelperFactory.getWalletHelper().isOurUTXO(utxo)) {
                    resultUTXOs.add(utxo);
                }
            }
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "our unspent outputs of single transaction==>" + e.getMessage());
        }

        return resultUTXOs;
    }

    /**
     * The output index comes from n and the value is in the smallest coin unit. The height is
     * fixed at 1 rather than read from the JSON, and the coinbase flag is always false.
     */
    private static UTXO parseUTXO(JSONObject outputJSONObject, Sha256Hash hash) throws JSONException {
        long index = outputJSONObject.getLong("n");
        Coin value = Coin.valueOf(outputJSONObject.getLong("value"));
        int height = 1;
        // The script arrives as hex text and is converted to raw bytes before bitcoinj parses it.
        Script scriptBytes = new Script(Info.hexStringToByteArray(outputJSONObject.getString("script")));

        return new UTXO(hash, index, value, height, false, scriptBytes);
    }

    /**
     * Both flag parsers return false when the key is absent or not a boolean, so a missing flag
     * reads the same as an explicit false.
     */
    private boolean parseRBF(JSONObject jObject) {
        if (!jObject.has("rbf")) {
            return false;
        }
        try {
            return jObject.getBoolean("rbf");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "rbf of single transaction==>" + e.getMessage());
        }
        return false;
    }

    private boolean parseDoubleSpend(JSONObject jObject) {
        if (!jObject.has("double_spend")) {
            return false;
        }
        try {
            return jObject.getBoolean("double_spend");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "double spend of single transaction==>" + e.getMessage());
        }
        return false;
    }

    private long calculateFee(List<TxInput> inputs, Map<String, Long> outputs) {
        long totalInputAmount = 0;
        long totalOutputAmount = 0;

        for (TxInput txInput : inputs) {
            totalInputAmount += txInput.getValue();
        }

        for (Long outputAmount : outputs.values()) {
            totalOutputAmount += outputAmount;
        }

        return totalInputAmount - totalOutputAmount;
    }

    /**
     * Size and index use -1 for a missing or malformed value, matching the time and lock-time
     * parsers.
     */
    private long parseTxSize(JSONObject jObject) {
        if (!jObject.has("size")) {
            return -1;
        }
        try {
            return jObject.getLong("size");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "transaction size of single transaction==>" + e.getMessage());
        }
        return -1;
    }

    private long parseTxIndex(JSONObject jObject) {
        if (!jObject.has("tx_index")) {
            return -1;
        }
        try {
            return jObject.getLong("tx_index");
        } catch (JSONException e) {
            MyLogging.getInstance().logE(this, "JSONException was occurred during parsing " +
                    "transaction index of single transaction==>" + e.getMessage());
        }
        return -1;
    }
}
