/*
 * Downloads wallet history, chain height and raw transactions over HTTP from the blockchain.info
 * API, and pushes signed transactions to it, keeping results in TransactionsStorage and
 * SharedPrefHelper. A history download splits the addresses into portions of 100, pages through
 * each portion's multiaddr response 50 entries at a time, and turns every JSON transaction into a
 * WalletTx. In normal mode, transactions already stored are merged in place, while each new one
 * costs an extra raw-transaction request that supplies its amount and updates the saved UTXOs.
 * After a restore, every transaction is built fresh from the multiaddr data, and its UTXOs are
 * parsed from that same JSON. Listeners in DownloadingListenersManager are notified when the
 * height or the stored transactions change.
 */
package calvalix.wallet.logic.blockchainProviders;

import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

import calvalix.wallet.logic.DataSender;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.TransactionModelHelper;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;
import calvalix.wallet.logic.models.TransactionModel;
import calvalix.wallet.logic.models.TxDirectionType;
import calvalix.wallet.logic.models.TxInput;
import calvalix.wallet.logic.models.WalletTx;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.bitcoinj.core.Address;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.UTXO;
import org.bitcoinj.core.UTXOProviderException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockchainInfoProvider extends BlockchainProvider {
    private static final String OFFSET = "&offset=";
    /**
     * A page holding at least this many entries is treated as possibly full, so another page is
     * requested at the next offset.
     */
    private static final int TRANSACTIONS_IN_ONE_RESPONSE = 50;
    /**
     * Number of addresses joined into one multiaddr query.
     */
    private static final int ADDRESSES_IN_PORTION = 100;
    /**
     * The system property overrides the base URL. Each endpoint below appends its path directly to
     * this value, so the value needs its trailing slash.
     */
    private static final String BASE_URL = System.getProperty("calvalix.wallet.blockchain_url", "https://blockchain.info/");
    private static final String TRANSACTIONS_LINK = BASE_URL + "ru/multiaddr?active=";
    private static final String ONE_TRANSACTION_LINK = BASE_URL + "ru/rawtx/";
    private static final String LATEST_BLOCK_LINK = BASE_URL + "ru/q/getblockcount";
    private static final String PUSH_TX_LINK = BASE_URL + "pushtx?cors=true";

    /**
     * Returns saved on device list of UTXOs.
     * @param addresses addresses to get transaction outputs for.
     * @return list of UTXOs - saved transaction outputs
     * @throws UTXOProviderException
     */
    @Override
    public List<UTXO> getOpenTransactionOutputs(List<Address> addresses) throws UTXOProviderException {
        // Reads only the UTXOs saved on the device; the addresses argument plays no part and no
        // request is made.
        return SharedPrefHelper.getInstance().getSavedUTXOs();
    }

    @Override
    public int getChainHeadHeight() throws UTXOProviderException {
        // Returns the last stored height without a request; downloadAndSaveChainHeadHeight and
        // parseAndSaveLatestBlock keep that value current.
        return SharedPrefHelper.getInstance().getLatestBlock();
    }

    @Override
    public int downloadAndSaveChainHeadHeight() throws UTXOProviderException {
        // The result is -1 on a null response, a null body or a body that is not a plain integer,
        // and the stored height stays untouched in those cases.
        int result;
        MyHttpResponse myHttpResponse = getResponse(LATEST_BLOCK_LINK);
        if (myHttpResponse == null) {
            result = -1;
        } else {
            String response = myHttpResponse.getResponse();
            if (response == null) result = -1;
            else {
                try {
                    result = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return -1;
                }
                // setLatestBlock reports whether the stored height changed, and chain-length
                // listeners are notified only in that case.
                boolean newHeight = SharedPrefHelper.getInstance().setLatestBlock(result);
                if (newHeight) DownloadingListenersManager.getInstance().initChainLengthChangeEvent();
            }
        }
        return result;
    }

    @Override
    public boolean downloadNewTransactions(List<Address> consideredAddresses) throws NoAccessToProviderException, ResponseParsingException {
        return downloadNewTransactions(consideredAddresses, false, false);
    }

    @Override
    public boolean downloadNewTransactionsAfterRestore(List<Address> consideredAddresses, boolean isFirstTry) throws NoAccessToProviderException, ResponseParsingException {
        return downloadNewTransactions(consideredAddresses, true, isFirstTry);
    }
    
    /**
     * afterRestore switches from merging with stored transactions to rebuilding every transaction
     * from the response, and isFirstTry selects how the restored list reaches storage. Network and
     * parsing failures propagate as exceptions. Any transactions collected before a failure are
     * then lost, because storage is written only after all portions succeed, except in the first
     * restore try.
     */
    private boolean downloadNewTransactions(List<Address> consideredAddresses, boolean afterRestore, boolean isFirstTry) throws NoAccessToProviderException, ResponseParsingException {
        MyLogging.getInstance().logD(this,"downloadNewTransactions().started.");
        boolean hasNewTransactions;
        // A null address list makes no request and reports no new transactions.
        if (consideredAddresses == null)
            hasNewTransactions = false;
        else {
            List<String> addressesNames = WalletHelper.convertAddressesToTheirNames(consideredAddresses);
            // Keyed by hash, so a transaction returned for addresses in two portions is kept once
            // and merged, while insertion order follows first appearance.
            Map<String, WalletTx> resultTransactionsHashMap = new LinkedHashMap<>();

            // The loop runs size/100 + 1 times. For example, 250 addresses give three portions,
            // covering indices 0–100, 100–200 and 200–250. With 200 addresses, the third portion
            // is subList(200, 200), which is empty and skipped downstream.
            for (int j = 0; j < addressesNames.size() / ADDRESSES_IN_PORTION + 1; j++) {
                int lastDownloadedAddressIndex = (j + 1) * ADDRESSES_IN_PORTION;
                int currentLastDownloadedAddressIndex = Math.min(lastDownloadedAddressIndex, addressesNames.size());
                List<String> portionOfAddressesNames = addressesNames.subList(j * ADDRESSES_IN_PORTION, currentLastDownloadedAddressIndex);
                downloadAndProcessAddressPortion(portionOfAddressesNames, addressesNames, resultTransactionsHashMap, afterRestore, isFirstTry);
            }

            List<WalletTx> resultTransactionList = new ArrayList<>(resultTransactionsHashMap.values());
            // On the first restore try, each transaction was already written through
            // setTransactionsSoftly as it arrived, so only a synchronise is left. On later tries,
            // the results are merged by hash. Either way, true is returned even if nothing came
            // back.
            if (afterRestore) {
                if (isFirstTry) TransactionsStorage.getInstance().synchroniseTransactions();
                else if (resultTransactionList.size() > 0) {
                    TransactionsStorage.getInstance().mergeTransactionsByHashSoftly(resultTransactionList);
                    DownloadingListenersManager.getInstance().initTransactionsChangeEvent();
                    TransactionsStorage.getInstance().synchroniseTransactions();
                }
                hasNewTransactions = true;
            }
            else if (resultTransactionList.size() > 0) {
                // In normal mode, the list holds only transactions absent from storage, because
                // stored ones were updated in place and dropped. The result is therefore true only
                // when something new was added.
                TransactionsStorage.getInstance().addTransactionsSoftly(resultTransactionList);
                DownloadingListenersManager.getInstance().initTransactionsChangeEvent();
                TransactionsStorage.getInstance().synchroniseTransactions();
                hasNewTransactions = true;
            }
            else hasNewTransactions = false;
        }
        return hasNewTransactions;
    }

    /**
     * This method downloads, parses and processes the transactions in portions.
     */
    private void downloadAndProcessAddressPortion(List<String> portionOfAddressesNames,
                                                  List<String> addressesNames,
                                                  Map<String, WalletTx> resultTransactionsHashMap,
                                                  boolean afterRestore,
                                                  boolean isFirstTry) throws NoAccessToProviderException, ResponseParsingException {
        // An empty portion sends no request.
        if (portionOfAddressesNames.size() != 0) {
            // All pages for the portion are fetched before any transaction is processed.
            List<JSONObject> transactions = downloadTransactionsPortion(portionOfAddressesNames);
            for (JSONObject transactionObject : transactions) {
                // processTransaction returns null for a transaction merged into an earlier copy in
                // the map or updated in storage, so only new entries are put.
                WalletTx curTransaction = processTransaction(transactionObject, addressesNames, resultTransactionsHashMap, afterRestore);
                if (curTransaction != null) {
                    resultTransactionsHashMap.put(curTransaction.getHash(), curTransaction);
                    // During the first restore try, the whole map collected so far is pushed to
                    // storage and listeners after every new transaction, so the history fills in
                    // step by step.
                    if (afterRestore && isFirstTry) {
                        List<WalletTx> transactionsToUI = new ArrayList<>(resultTransactionsHashMap.values());
                        TransactionsStorage.getInstance().setTransactionsSoftly(transactionsToUI);
                        DownloadingListenersManager.getInstance().initTransactionsChangeEvent();
                    }
                }
            }
        }
    }

    /**
     * Addresses are joined with %7C, the percent-encoded '|', giving a query such as
     * active=a%7Cb%7Cc.
     */
    private String prepareUrl(List<String> portionOfAddressesNames) {
        return TRANSACTIONS_LINK +
                Joiner.on("%7C").join(portionOfAddressesNames);
    }

    /**
     * Pages through one multiaddr query by appending &offset=. For example, 120 transactions
     * arrive as pages of 50, 50 and 20 at offsets 0, 50 and 100, and the loop stops at the short
     * page. With exactly 100 transactions, a third request returns an empty page, which ends the
     * loop.
     */
    private List<JSONObject> downloadTransactionsPortion(List<String> portionOfAddressesNames) throws NoAccessToProviderException, ResponseParsingException {
        List<JSONObject> transactionObjects = new ArrayList<>();
        String transactionsUrlString = prepareUrl(portionOfAddressesNames);
        String curTransactionsURLString = transactionsUrlString;
        int currentOffset = 0;
        try {
            JSONArray transactionsJSONArray;
            do {
                String response = sendPortionQuery(curTransactionsURLString);

                JSONObject jsonObject = new JSONObject(response);
                // The latest block height is read from the first page only.
                if (currentOffset == 0) parseAndSaveLatestBlock(jsonObject);
                transactionsJSONArray = jsonObject.getJSONArray("txs");
                if (transactionsJSONArray == null) {
                    if (transactionObjects.size() == 0)
                        throw new ResponseParsingException("Obtained null transaction array from blockchain.info response.");
                }
                else {
                    for (int i = 0; i < transactionsJSONArray.length(); i++)
                        transactionObjects.add(transactionsJSONArray.getJSONObject(i));
                    int curTransactionsLength = transactionsJSONArray.length();
                    if (curTransactionsLength >= TRANSACTIONS_IN_ONE_RESPONSE) {
                        currentOffset += curTransactionsLength;
                        curTransactionsURLString = transactionsUrlString + OFFSET + currentOffset;
                    }
                }
            } while (transactionsJSONArray.length() >= TRANSACTIONS_IN_ONE_RESPONSE);
            return transactionObjects;

        } catch (JSONException e) {
            throw new ResponseParsingException("Error obtaining transaction array from blockchain.info response.");
        }
    }

    /**
     * Returns true when the height was parsed and stored. A response without
     * info.latest_block.height is ignored silently and leaves the stored height as it was.
     */
    private boolean parseAndSaveLatestBlock(JSONObject multiaddressTransactionsResponse) {
        boolean result = false;
        try {
            int latestBlock = multiaddressTransactionsResponse.getJSONObject("info").getJSONObject("latest_block").getInt("height");
            boolean newHeight = SharedPrefHelper.getInstance().setLatestBlock(latestBlock);
            if (newHeight) DownloadingListenersManager.getInstance().initChainLengthChangeEvent();
            result = true;
        } catch (JSONException ignore) {}
        return result;
    }

    /**
     * Any status other than 200 becomes a NoAccessToProviderException whose message carries the
     * code and the body. A 200 status with a null body is treated the same way.
     */
    private String sendPortionQuery(String transactionsUrlString) throws NoAccessToProviderException {
        MyLogging.getInstance().logD(this,"sendPortionQuery().started.");
        MyHttpResponse myHttpResponse = getResponse(transactionsUrlString);
        if (myHttpResponse.getErrorCode() != 200) {
            throw new NoAccessToProviderException("Got " + myHttpResponse.getErrorCode() + " errorCode, response==>\"" + myHttpResponse.getResponse() +
                    "\" during transactions download from blockchain.info.");

        }
        String response = myHttpResponse.getResponse();
        if (response == null) {
            throw new NoAccessToProviderException("Got null response from blockchain.info during transaction downloading.");
        }
        return response;
    }

    // Function to parse transaction JSONObject and create a WalletTx from its data.
    private WalletTx processTransaction(JSONObject transactionJSONObject,
                                        List<String> addressesNames,
                                        Map<String, WalletTx> resultTransactionsHashMap,
                                        boolean afterRestore) throws ResponseParsingException {
        // After a restore, UTXOs are parsed from the multiaddr JSON and merged before the
        // transaction itself is handled, so they are saved even if the transaction is later
        // dropped.
        if (afterRestore) {
            List<UTXO> ourUTXOs = TransactionModelHelper.getInstance().parseOurUTXOs(transactionJSONObject);
            SharedPrefHelper.getInstance().mergeUTXOs(ourUTXOs);
        }
        WalletTx curTransaction = processTransactionRelativelyToDB(transactionJSONObject, addressesNames, afterRestore);
        if (curTransaction != null) {
            // The same hash can come back from two portions, since one transaction may touch
            // addresses in both. The later copy is merged into the first, and null keeps the
            // caller from overwriting that entry.
            WalletTx existingTx = resultTransactionsHashMap.get(curTransaction.getHash());
            if (existingTx != null) {
                existingTx.mergeTransaction(curTransaction);
                curTransaction = null;
            }
        } else if (afterRestore) {
            MyLogging.getInstance().logE(this, "processTransaction().afterRestore.curTransaction == null.");
            curTransaction = null;
        }
        return curTransaction;
    }

    /**
     * A missing "hash", "inputs" or "out" field aborts the whole download with
     * ResponseParsingException.
     */
    private WalletTx processTransactionRelativelyToDB(JSONObject transactionJSONObject, List<String> allAddressesNames, boolean afterRestore) throws ResponseParsingException {
        JSONArray inputsJSONArray;
        JSONArray outsJSONArray;
        String hash;
        //parsing hash, inputs, outputs
        try {
            hash = transactionJSONObject.getString("hash");
            inputsJSONArray = transactionJSONObject.getJSONArray("inputs");
            outsJSONArray = transactionJSONObject.getJSONArray("out");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ResponseParsingException("JSON parsing error while processing transaction and retrieving hash, inputs and outputs==>" + e.getMessage());
        }
        return processTransactionRelativelyToDB(transactionJSONObject, inputsJSONArray, outsJSONArray, hash, allAddressesNames, afterRestore);
    }

    private WalletTx processTransactionRelativelyToDB(JSONObject transactionJSONObject,
                                                      JSONArray inputsJSONArray, JSONArray outsJSONArray,
                                                      String hash, List<String> allAddressesNames, boolean afterRestore) throws ResponseParsingException {
        WalletTx tx;
        long signedTxAmount;
        boolean isSent;
        try {
            // The signed "result" value decides the direction, since a value below zero marks the
            // transaction as sent. After a restore, it also becomes the stored amount.
            signedTxAmount = transactionJSONObject.getLong("result");
            isSent = signedTxAmount < 0;
        } catch (JSONException e) {
            throw new ResponseParsingException("JSON parsing error while parsing 'result'==>" + e.getMessage());
        }
        List<String> txReceivers = buildTransactionReceivers(isSent, outsJSONArray, allAddressesNames);//building txReceivers
        List<String> txSenders = buildTransactionSenders(inputsJSONArray);//building txSenders
        // Restore mode builds every transaction as new, without a storage lookup. Otherwise a
        // stored match is updated and null is returned, so only unknown hashes go on to the
        // raw-transaction request.
        if (afterRestore) {
            tx = processNewForDBTransaction(transactionJSONObject, hash, txReceivers, txSenders, signedTxAmount);
        } else {
            boolean foundInPrevious = findAndUpdateTransactionInDB(transactionJSONObject, hash, txReceivers, txSenders);
            if (foundInPrevious) {
                tx = null;
            } else {

                // One extra HTTP request for each transaction that is not yet stored. Without it
                // the download fails, and the transaction is taken up again on the next one.
                TransactionModel transactionModel = downloadSingleTransactionModel(hash);
                if (transactionModel == null)
                    throw new ResponseParsingException("Got no raw transaction " + hash + " from blockchain.info.");
                // For new transactions in normal mode, the amount comes from countAmount over the
                // raw transaction instead of the multiaddr "result".
                tx = processNewForDBTransaction(transactionJSONObject, hash, txReceivers, txSenders, countAmount(transactionModel));
                // Runs only after the transaction was built, so a parsing failure above leaves the
                // saved UTXOs unchanged.
                updateUTXOsByTx(transactionModel);
            }
        }
        return tx;
    }

    /**
     * Returns true whenever the hash is stored, but writes the stored transaction back only when
     * mergeTxData reports that receivers, senders or height changed.
     */
    private boolean findAndUpdateTransactionInDB(JSONObject transactionAsJSONArrayElement, String hash, List<String> receivers, List<String> senders) throws ResponseParsingException {
        boolean foundInDB;
        WalletTx foundTx = TransactionsStorage.getInstance().getTransactionByHash(hash);
        if (foundTx != null) {
            int txHeight = obtainTxBlockHeight(transactionAsJSONArrayElement);
            boolean mergeMadeChanges = foundTx.mergeTxData(receivers, senders, txHeight);
            if (mergeMadeChanges) TransactionsStorage.getInstance().updateTransaction(foundTx);
            foundInDB = true;
        } else
            foundInDB = false;
        return foundInDB;
    }

    /**
     * Net effect on our addresses: inputs from our addresses subtract their values, and outputs to
     * our addresses add theirs. For example, spending 70000 from our address with 20000 coming
     * back as change gives -50000. Output keys and values are paired by their positions in the two
     * arrays taken from the same map.
     */
    private static long countAmount(TransactionModel transactionModel) {
        long result = 0;
        for (TxInput txInput : transactionModel.getTxInputs()) {
            if (WalletHelperFactory.getWalletHelper().isOurAddress(txInput.getAddress()))
                result -= txInput.getValue();
        }
        Object[] addresses = transactionModel.getOutputs().keySet().toArray();
        Object[] values = transactionModel.getOutputs().values().toArray();
        for (int i = 0; i < transactionModel.getOutputs().size(); i++) {
            if (WalletHelperFactory.getWalletHelper().isOurAddress(addresses[i].toString()))
                result += Long.parseLong(values[i].toString());
        }
        return result;
    }

    /**
     * Adds the outputs of this transaction that belong to us, then removes saved UTXOs matched by
     * this transaction's inputs. A null model changes nothing.
     */
    private void updateUTXOsByTx(TransactionModel transactionModel) {
        if (transactionModel != null) {
            SharedPrefHelper.getInstance().mergeUTXOs(transactionModel.getOurUTXOs());
            SharedPrefHelper.getInstance().removeUTXOsByScripts(transactionModel.getTxInputs());
        }
    }

    private static int obtainTxBlockHeight(JSONObject transactionAsJSONArrayElement) throws ResponseParsingException {
        int txHeight;
        try {
            // A transaction without "block_height" gets WalletTx.NO_HEIGHT_TRANSACTION_HEIGHT
            // here, whereas processNewForDBTransaction uses -1 for the same case.
            txHeight = transactionAsJSONArrayElement.has("block_height") ? transactionAsJSONArrayElement.getInt("block_height") : WalletTx.NO_HEIGHT_TRANSACTION_HEIGHT;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ResponseParsingException("JSON parsing error while updating existing transaction");
        }
        return txHeight;
    }

    /**
     * For a sent transaction, outputs to our own addresses are moved after all other receivers.
     * For example, outputs [ourA, ext1] become [ext1, ourA]. A received transaction keeps the
     * response order, and one output without "addr" makes the whole list empty.
     */
    private static List<String> buildTransactionReceivers(boolean isTxSent, JSONArray outsJSONArray, List<String> addressesNames) {
        List<String> myChangeReceivers;
        List<String> resultReceivers = new ArrayList<>();
        if (outsJSONArray != null && outsJSONArray.length() != 0) {
            myChangeReceivers = new ArrayList<>();
            for (int k = 0; k < outsJSONArray.length(); k++) {
                String curOutputAddressName;
                try {
                    curOutputAddressName = ((JSONObject) outsJSONArray.get(k)).getString("addr");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
                if (isTxSent && (addressesNames.indexOf(curOutputAddressName) != -1)) {
                    myChangeReceivers.add(curOutputAddressName);
                } else {
                    resultReceivers.add(curOutputAddressName);
                }
            }
            resultReceivers.addAll(myChangeReceivers);
        }
        return resultReceivers;
    }

    /**
     * Senders come from each input's prev_out.addr. An input lacking these fields is skipped on
     * its own, and the remaining inputs are still read.
     */
    private static List<String> buildTransactionSenders(JSONArray inputsJSONArray) {
        JSONObject previousOutJSONObject;
        List<String> resultSenders = new ArrayList<>();
        if (inputsJSONArray != null && inputsJSONArray.length() != 0) {
            for (int k = 0; k < inputsJSONArray.length(); k++) {
                try {
                    previousOutJSONObject = ((JSONObject) inputsJSONArray.get(k)).getJSONObject("prev_out");
                    if (previousOutJSONObject != null)
                        resultSenders.add(previousOutJSONObject.getString("addr"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultSenders;
    }

    private WalletTx processNewForDBTransaction(JSONObject transactionObject, String hash, List<String> txReceivers, List<String> txSenders, long signedTxAmount) throws ResponseParsingException {
        WalletTx result;
        long timeSeconds;
        int blockHeight;
        try {
            // "time" is in seconds and is multiplied by 1000 for the Date below. A missing
            // "block_height" leaves the height at -1.
            timeSeconds = transactionObject.getLong("time");
            blockHeight = -1;
            if (transactionObject.has("block_height"))
                blockHeight = transactionObject.getInt("block_height");
        } catch (JSONException e) {
            throw new ResponseParsingException("JSON parsing error in processing new for DB transactions==>" + e.getMessage());
        }
        String operationID = null;
        // A bought operation ID takes precedence. The sold ID saved under this hash is consulted
        // only when no bought ID is found.
        String boughtOperationID = obtainBoughtOperationID(txReceivers, TransactionsStorage.getInstance().getTransactions(), hash);
        String soldOperationID = null;
        if (boughtOperationID == null) {
            soldOperationID = SharedPrefHelper.getInstance().getSoldOperationIdByHash(hash);
            operationID = soldOperationID;
        } else operationID = boughtOperationID;
        result = new WalletTx(new Date(timeSeconds * 1000), txReceivers, txSenders, signedTxAmount, -1, blockHeight, hash, operationID);
        // The direction type is set only when an operation ID was found; otherwise the WalletTx
        // keeps whatever its constructor set.
        if (boughtOperationID != null) {
            result.setTxDirectionType(TxDirectionType.BOUGHT);
        } else if (soldOperationID != null) {
            result.setTxDirectionType(TxDirectionType.SOLD);
        }

        MyLogging.getInstance().logD(this, "processNewForDBTransaction().returning==>" + result.toString());
        return result;
    }

    /**
     * When a receiver is a pending exchange address, the operation ID is taken from the matching
     * virtual transaction and saved under the hash. Later calls then find it through
     * getBoughtOperationID after the temporary address is gone. Everything after the check keys
     * off that exchange address. If no virtual transaction matches, null is saved.
     */
    private static String obtainBoughtOperationID(List<String> txReceivers, List<WalletTx> storedTransactions, String hash) {
        String boughtOperationID;
        String exchangeReceivingReceiver = SharedPrefHelper.getInstance().findTempExchangeReceivingAddress(txReceivers);
        if (exchangeReceivingReceiver != null) {
            removeTransactionByFirstOutAddress(storedTransactions, exchangeReceivingReceiver);
            SharedPrefHelper.getInstance().removeTempExchangeReceivingAddress(exchangeReceivingReceiver);
            boughtOperationID = obtainBuyingOperationIDAndRemoveVirtualTx(exchangeReceivingReceiver);
            SharedPrefHelper.getInstance().saveBoughtOperationID(hash, boughtOperationID);
        } else {
            // Without a pending exchange address among the receivers, the ID saved under this hash
            // on an earlier pass is used, which may be null.
            boughtOperationID = SharedPrefHelper.getInstance().getBoughtOperationID(hash);
        }
        return boughtOperationID;
    }

    // Removes the first transaction having the given receiver and stops right after it.
    private static boolean removeTransactionByFirstOutAddress(List<WalletTx> transactions, String outAddress) {
        for (WalletTx curTransaction : transactions) {
            for (String curReceiver : curTransaction.getReceivers()) {
                if (curReceiver.equals(outAddress)) {
                    // Returning right after the removal stops the for-each from stepping on over a
                    // list it has just modified.
                    transactions.remove(curTransaction);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Takes the first virtual transaction whose first receiver matches and whose operation ID is
     * not null, deletes it from storage and returns that ID. Matches with a null ID are skipped
     * and left in place.
     */
    private static String obtainBuyingOperationIDAndRemoveVirtualTx(String txFirstReceiver) {
        List<WalletTx> virtualTransactionList = TransactionsStorage.getInstance().getVirtualTransactions();
        for (int i = 0; i < virtualTransactionList.size(); i++) {
            WalletTx curVirtualTx = virtualTransactionList.get(i);
            if (txFirstReceiver.equals(curVirtualTx.getFirstReceiver())) {
                String operationID = curVirtualTx.getOperationID();
                if (operationID != null) {
                    TransactionsStorage.getInstance().deleteTransaction(curVirtualTx);
                    return operationID;
                }
            }
        }
        return null;
    }

    @Override
    public MyHttpResponse downloadSingleTransaction(String txHashOrIndex) {
        // The hash or index is appended to the raw-transaction path, and the HTTP response is
        // returned without any checks.
        String transactionsUrlString = ONE_TRANSACTION_LINK + txHashOrIndex;
        MyHttpResponse myHttpResponse = getResponse(transactionsUrlString);
        return myHttpResponse;
    }

    private TransactionModel downloadSingleTransactionModel(String txHashOrIndex) {
        MyHttpResponse myHttpResponse = downloadSingleTransaction(txHashOrIndex);
        int errorCode = myHttpResponse.getErrorCode();
        String response = myHttpResponse.getResponse();
        // A null body yields null, which processTransactionRelativelyToDB turns into a
        // ResponseParsingException. The status code is passed on to the parser together with the
        // body.
        return response==null ? null : TransactionModelHelper.getInstance().parseBlockchainInfoTxJSON(errorCode, response);
    }

    /**
     * Sums every input's prev_out value and subtracts the sum of all output values. For example,
     * inputs of 100000 and outputs of 99000 give a fee of 1000. Any missing field throws
     * JSONException to the caller.
     */
    private static long countFee(JSONArray inputs, JSONArray outputs) throws JSONException {
        long totalInput = 0;
        long totalOutput = 0;

        for (int i = 0; i < inputs.length(); i++) {
            totalInput += inputs.getJSONObject(i).getJSONObject("prev_out").getLong("value");
        }

        for (int i = 0; i < outputs.length(); i++) {
            totalOutput += outputs.getJSONObject(i).getLong("value");
        }

        return totalInput - totalOutput;
    }

    @Override
    public MyHttpResponse pushTransactionToBlockchainProvider(Transaction signedTransaction) {
        MyHttpResponse response = null;
        try {
            DataSender dataSender = DataSender.getNewInstance();

            // Transmit transaction
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The signed transaction is serialized and hex-encoded with Guava's base16, which
            // gives upper-case digits, and is then posted as the form field "tx".
            byte[] byteArr = signedTransaction.unsafeBitcoinSerialize();
            String hex = BaseEncoding.base16().encode(byteArr);
            nameValuePairs.add(new BasicNameValuePair("tx", hex));

            response = dataSender.apacheHttpPostQuery(PUSH_TX_LINK, nameValuePairs, Info.WAIT_TIMEOUT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
