package calvalix.wallet.logic.blockchainProviders.exceptions;

/**
 * Thrown when blockchain provider has no access e.g internet etc
 */
public class NoAccessToProviderException extends Exception{
    /**
     * Checked exception, so callers must catch or declare it; the message goes to Exception
     * unchanged.
     */
    public NoAccessToProviderException(String detailMessage) {
        super(detailMessage);
    }
}
