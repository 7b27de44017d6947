package calvalix.wallet.logic.models;

/**
 * Enumeration of possible fee sizes.
 */
public enum FeeSize {
    /**
     * Declaration order gives ordinals LOW=0, MEDIUM=1, HIGH=2.
     */
    LOW,
    MEDIUM,
    HIGH
}
