package org.bitcoinj.wallet;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.List;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;

/**
 * Use this class to encapsulate BIP32/BIP44 keychain chains and {@see BasicKeyChain}s
 */
public class BIP44KeyChainGroup extends KeyChainGroup {
    public BIP44KeyChainGroup(NetworkParameters params) {
        super(params);
    }

    public BIP44KeyChainGroup(NetworkParameters params, DeterministicSeed seed) {
        // Starts with only the one BIP44 chain from the seed: no basic chain, no current keys and
        // no crypter, so the group is unencrypted.
        super(params, null, ImmutableList.of(new BIP44DeterministicKeyChain(seed)), null, null);
    }

    public static KeyChainGroup fromProtobufUnencrypted(NetworkParameters params, List<Protos.Key> keys,
            KeyChainFactory factory) throws UnreadableWalletException {
        BasicKeyChain basicKeyChain = BasicKeyChain.fromProtobufUnencrypted(keys);
        List<DeterministicKeyChain> chains = BIP44DeterministicKeyChain.fromProtobuf(keys, null, factory);
        // Stays null when no HD chains were read; the map is only built from a non-empty list.
        EnumMap<KeyChain.KeyPurpose, DeterministicKey> currentKeys = null;
        if (!chains.isEmpty()) {
            currentKeys = createCurrentKeysMap(chains);
        }
        // This runs after the current-keys map is built, so that map comes from the chains as
        // read.
        extractFollowingKeychains(chains);
        return new KeyChainGroup(params, basicKeyChain, chains, currentKeys, null);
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
        List<DeterministicKeyChain> chains = BIP44DeterministicKeyChain.fromProtobuf(keys, crypter, factory);
        BasicKeyChain basicKeyChain = BasicKeyChain.fromProtobufEncrypted(keys, crypter);
        EnumMap<KeyChain.KeyPurpose, DeterministicKey> currentKeys = null;
        if (!chains.isEmpty()) {
            currentKeys = createCurrentKeysMap(chains);
        }
        extractFollowingKeychains(chains);
        return new KeyChainGroup(params, basicKeyChain, chains, currentKeys, crypter);
    }
}
