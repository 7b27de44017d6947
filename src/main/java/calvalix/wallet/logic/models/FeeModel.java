package calvalix.wallet.logic.models;

/**
 * Network fee levels in satoshi per byte, as the exchange service sends them, with the time they
 * were set in seconds.
 */
public class FeeModel {
    private int high;
    private int medium;
    private int low;
    private long timestamp;

    public int getHigh() {
        return high;
    }

    public int getMedium() {
        return medium;
    }

    public int getLow() {
        return low;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
