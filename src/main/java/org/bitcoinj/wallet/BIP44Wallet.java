/*
 * Opens a wallet file and reads it through BIP44WalletProtobufSerializer, whose factory creates
 * BIP44Wallet objects, so the result is cast to that type.
 */
package org.bitcoinj.wallet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bitcoinj.core.NetworkParameters;

public class BIP44Wallet extends Wallet {
    public BIP44Wallet(NetworkParameters params, KeyChainGroup keyChainGroup) {
        super(params, keyChainGroup);
    }

    public static BIP44Wallet loadFromFile(File file, WalletExtension... walletExtensions) throws UnreadableWalletException {
        try {
            // Stays null if opening fails, so the finally block skips close.
            FileInputStream walletStream = null;
            try {
                walletStream = new FileInputStream(file);
                return (BIP44Wallet) new BIP44WalletProtobufSerializer().readWallet(walletStream, false, walletExtensions);
            } finally {
                // Any IOException from opening, reading or closing becomes an
                // UnreadableWalletException.
                if (walletStream != null) walletStream.close();
            }
        } catch (IOException e) {
            throw new UnreadableWalletException("Could not open file", e);
        }
    }
}
