package calvalix.wallet.logic.blockchainProviders.exceptions;

/**
 * Thrown when JSON can't be parsed into model from provider
 */
public class ResponseParsingException extends Exception {
    /**
     * Checked exception that carries only a message; callers must catch or declare it.
     */
    public ResponseParsingException(String detailMessage) {
        super(detailMessage);
    }
}
