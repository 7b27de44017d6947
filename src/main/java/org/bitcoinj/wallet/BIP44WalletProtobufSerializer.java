/*
 * Reads wallets as BIP44Wallet objects: the parent receives a factory creating them, and the key
 * chain factory is then set to the BIP44 one.
 */
package org.bitcoinj.wallet;

import org.bitcoinj.core.NetworkParameters;

public class BIP44WalletProtobufSerializer extends WalletProtobufSerializer {
    public BIP44WalletProtobufSerializer() {
        super(new WalletFactory() {
            @Override
            public Wallet create(NetworkParameters params, KeyChainGroup keyChainGroup) {
                return new BIP44Wallet(params, keyChainGroup);
            }
        });

        // Replaces the inherited factory, so that reading builds BIP44 chains.
        setKeyChainFactory(new BIP44DefaultKeyChainFactory());
    }
}
