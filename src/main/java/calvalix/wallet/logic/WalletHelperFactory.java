/*
 * Lazily builds and caches one wallet helper, BIP32 or BIP44, chosen from a stored preference;
 * once cached, getWalletHelper returns it until a setter replaces it.
 */
package calvalix.wallet.logic;

public class WalletHelperFactory {

    private static WalletHelper currentWalletHelper;

    public static WalletHelper getWalletHelper() {
        if (currentWalletHelper == null) {
            Boolean isCurrentBIP44 = SharedPrefHelper.getInstance().isCurrentBIP44();
            if (isCurrentBIP44 != null) {
                if (isCurrentBIP44) {
                    setBIP44Helper();
                } else {
                    setBIP32Helper();
                }
            } else {
                // With no stored choice, BIP44 wins if it was ever used, and the choice is saved
                // so later starts take the branch above.
                if (SharedPrefHelper.getInstance().is44EverUsed()) {
                    setBIP44Helper();
                    SharedPrefHelper.getInstance().setIsCurrentBIP44(true);
                } else {
                    setBIP32Helper();
                    SharedPrefHelper.getInstance().setIsCurrentBIP44(false);
                }
            }
        }
        return currentWalletHelper;
    }

    public static void setBIP32Helper() {
        currentWalletHelper = new BIP32WalletHelper();
    }

    public static void setBIP44Helper() {
        currentWalletHelper = new BIP44WalletHelper();
    }
}
