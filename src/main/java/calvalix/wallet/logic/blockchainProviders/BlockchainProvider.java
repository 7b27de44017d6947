/*
 * Base type for blockchain data sources: it plugs into bitcoinj as a UTXOProvider and adds the
 * operations the wallet uses to refresh chain height, download or restore history, fetch single
 * transactions and broadcast. Subclasses share the static HTTP GET helper below.
 */
package calvalix.wallet.logic.blockchainProviders;

import calvalix.wallet.logic.DataSender;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyHttpResponse;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;

import java.util.List;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.UTXO;
import org.bitcoinj.core.UTXOProvider;
import org.bitcoinj.core.UTXOProviderException;
import org.bitcoinj.params.MainNetParams;

public abstract class BlockchainProvider implements UTXOProvider{

    @Override
    public NetworkParameters getParams() {
        // Fixed to bitcoinj main network parameters; no other network can be chosen through this
        // class.
        return MainNetParams.get();
    }

    /**
     * Each request uses a new DataSender with a timeout argument of Info.WAIT_TIMEOUT.
     */
    protected static MyHttpResponse getResponse(String urlLink) {
        return DataSender.getNewInstance().httpGetQuery(urlLink, Info.WAIT_TIMEOUT);
    }

    @Override
    public abstract List<UTXO> getOpenTransactionOutputs(List<Address> addresses) throws UTXOProviderException;

    @Override
    public abstract int getChainHeadHeight() throws UTXOProviderException;

    /**
     * Unlike getChainHeadHeight, implementations fetch the height from the network and store it;
     * BlockchainInfoProvider returns -1 on failure.
     */
    public abstract int downloadAndSaveChainHeadHeight() throws UTXOProviderException;

    public abstract boolean downloadNewTransactions(List<Address> consideredAddresses) throws NoAccessToProviderException, ResponseParsingException;

    public abstract boolean downloadNewTransactionsAfterRestore(List<Address> consideredAddresses, boolean isFirstTry) throws NoAccessToProviderException, ResponseParsingException;

    public abstract MyHttpResponse downloadSingleTransaction(String txHashOrIndex);

    public abstract MyHttpResponse pushTransactionToBlockchainProvider(Transaction signedTransaction);

}
