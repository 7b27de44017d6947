package org.bitcoinj.wallet;

import com.google.common.base.Preconditions;

import java.security.SecureRandom;
import java.util.List;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.crypto.KeyCrypter;

/**
 * Use this class to encapsulate BIP32/BIP44 keychain chains and {@see BasicKeyChain}s
 */
public class BIP44KeyChainGroup extends KeyChainGroup {
    public BIP44KeyChainGroup(NetworkParameters params) {
        super(params);
    }

    public BIP44KeyChainGroup(NetworkParameters params, DeterministicSeed seed) {
        // Starts with only the one BIP44 chain from the seed, unencrypted.
        super(params);
        addAndActivateHDChain(new BIP44DeterministicKeyChain(seed));
    }

    public static KeyChainGroup fromProtobufUnencrypted(NetworkParameters params, List<Protos.Key> keys,
            KeyChainFactory factory) throws UnreadableWalletException {
        // The factory decides the kind of the chains read.
        return KeyChainGroup.fromProtobufUnencrypted(params, keys, factory);
    }

    @Override
    public void createAndActivateNewHDChain() {
        // A new BIP44 chain from fresh SecureRandom entropy, made active in place of the current
        // one.
        DeterministicKeyChain chain = new BIP44DeterministicKeyChain(new SecureRandom());
        addAndActivateHDChain(chain);
    }

    public static KeyChainGroup fromProtobufEncrypted(NetworkParameters params, List<Protos.Key> keys,
            KeyCrypter crypter, KeyChainFactory factory) throws UnreadableWalletException {
        // An encrypted wallet needs a crypter; null fails here, before any key is parsed.
        Preconditions.checkNotNull(crypter);
        return KeyChainGroup.fromProtobufEncrypted(params, keys, crypter, factory);
    }
}
