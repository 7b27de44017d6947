/*
 * Used while a wallet file is loaded, so that every key chain it rebuilds, whether from a seed or
 * from a watched account key, is a BIP44 chain.
 */
package org.bitcoinj.wallet;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;

/**
 * Builds BIP44 key chains when a wallet file is read.
 */
public class BIP44DefaultKeyChainFactory implements KeyChainFactory {
    @Override
    public DeterministicKeyChain makeKeyChain(Protos.Key key, Protos.Key firstSubKey, DeterministicSeed seed,
            KeyCrypter crypter, boolean isMarried) {
        // The stored key, the first sub key and the isMarried flag are not used; the chain is
        // rebuilt from the seed and crypter alone.
        return new BIP44DeterministicKeyChain(seed, crypter);
    }

    @Override
    public DeterministicKeyChain makeWatchingKeyChain(Protos.Key key, Protos.Key firstSubKey,
            DeterministicKey accountKey, boolean isFollowingKey, boolean isMarried) throws UnreadableWalletException {
        // A watching chain is accepted only for the BIP44 account-zero path; a key at any other
        // path makes the file unreadable.
        if (!accountKey.getPath().equals(DeterministicKeyChain.BIP44_ACCOUNT_ZERO_PATH))
            throw new UnreadableWalletException("Expecting account key but found key with path: "
                    + accountKey.getPathAsString());
        return new BIP44DeterministicKeyChain(accountKey, isFollowingKey);
    }
}
