/*
 * Holds a statically built list with one BlockchainInfoProvider, and getCurrentProvider always
 * returns that first entry.
 */
package calvalix.wallet.logic.blockchainProviders;

import java.util.ArrayList;
import java.util.List;

public class BlockchainProviderBank {
    private static List<BlockchainProvider> providers;

    static {
        providers = new ArrayList<>();
        providers.add(new BlockchainInfoProvider());
    }

    public static BlockchainProvider getCurrentProvider() {
        return providers.get(0);
    }
}
