/*
 * Switches the base chain's account path to the BIP44 constant and overrides the two methods that
 * create new chains, so encrypting or rebuilding from a seed yields this class again. The
 * package-private constructors serve the key chain factory and toEncrypted.
 */
package org.bitcoinj.wallet;

import com.google.common.collect.ImmutableList;

import java.security.SecureRandom;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * A deterministic key chain on the BIP44 account path m/44'/0'/0'. Its encrypted and decrypted
 * copies stay BIP44 chains.
 */
public class BIP44DeterministicKeyChain extends DeterministicKeyChain {
    public BIP44DeterministicKeyChain(DeterministicSeed seed) {
        super(seed);
    }

    public BIP44DeterministicKeyChain(SecureRandom random) {
        super(random);
    }

    BIP44DeterministicKeyChain(DeterministicSeed seed, KeyCrypter crypter) {
        super(seed, crypter);
    }

    BIP44DeterministicKeyChain(DeterministicKey accountKey, boolean isFollowing) {
        super(accountKey, isFollowing);
    }

    BIP44DeterministicKeyChain(KeyCrypter crypter, KeyParameter aesKey, DeterministicKeyChain chain) {
        super(crypter, aesKey, chain);
    }

    /**
     * Keys of this chain are derived under this path instead of the base chain's default.
     */
    @Override
    protected ImmutableList<ChildNumber> getAccountPath() {
        return BIP44_ACCOUNT_ZERO_PATH;
    }

    @Override
    public DeterministicKeyChain toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        // Keeps the encrypted copy of this type and account path, rather than the base class's.
        return new BIP44DeterministicKeyChain(keyCrypter, aesKey, this);
    }

    @Override
    protected DeterministicKeyChain makeKeyChainFromSeed(DeterministicSeed seed) {
        // A chain made from a seed by the base class also stays on the BIP44 path.
        return new BIP44DeterministicKeyChain(seed);
    }
}
