/*
 * Builds a BIP44 wallet from a fixed recovery phrase, saves it to a temporary file and reloads it.
 * The reloaded wallet must keep the BIP44 key chain type and derive the same first receive
 * address. The second test saves an encrypted copy built from the same seed. It checks that a
 * wrong password fails and leaves the wallet encrypted, while the right password restores the same
 * chain and address.
 */
package org.bitcoinj.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.params.MainNetParams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIP44WalletFileTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    // m/44'/0'/0'/0/0 of the phrase above.
    private static final String FIRST_ADDRESS = "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BIP44Wallet newWallet() throws Exception {
        // A seed from the phrase alone, with no raw seed bytes and creation time 0.
        DeterministicSeed seed = new DeterministicSeed(PHRASE, null, "", 0);
        return new BIP44Wallet(MainNetParams.get(), new BIP44KeyChainGroup(MainNetParams.get(), seed));
    }

    @Test
    public void walletFileKeepsTheBip44Chain() throws Exception {
        BIP44Wallet wallet = newWallet();
        assertEquals(FIRST_ADDRESS, wallet.currentReceiveAddress().toBase58());
        File file = folder.newFile("wallet");
        wallet.saveToFile(file);

        BIP44Wallet read = BIP44Wallet.loadFromFile(file);
        assertTrue(read.getActiveKeyChain() instanceof BIP44DeterministicKeyChain);
        assertEquals(FIRST_ADDRESS, read.currentReceiveAddress().toBase58());
    }

    @Test
    public void encryptedWalletFileDecryptsOnlyWithItsPassword() throws Exception {
        BIP44Wallet wallet = newWallet();
        // As BIP44WalletHelper.saveWalletWithPasswordToFile: a copy from the seed, encrypted.
        BIP44KeyChainGroup group = new BIP44KeyChainGroup(MainNetParams.get(), wallet.getKeyChainSeed());
        // The copy derives ahead by the same number of keys as the original.
        group.setLookaheadSize(wallet.getKeyChainGroupLookaheadSize());
        BIP44Wallet copy = new BIP44Wallet(MainNetParams.get(), group);
        copy.encrypt("secret");
        File file = folder.newFile("wallet");
        copy.saveToFile(file);

        BIP44Wallet read = BIP44Wallet.loadFromFile(file);
        assertTrue(read.isEncrypted());
        try {
            read.decrypt("wrong");
            // Runs only if the wrong password was accepted; an AssertionError is not a
            // KeyCrypterException, so the catch below does not absorb it.
            throw new AssertionError("a wrong password decrypted the wallet");
        } catch (KeyCrypterException expected) {
            // A failed decryption leaves the wallet still encrypted.
            assertTrue(read.isEncrypted());
        }
        read.decrypt("secret");
        assertFalse(read.isEncrypted());
        assertTrue(read.getActiveKeyChain() instanceof BIP44DeterministicKeyChain);
        assertEquals(FIRST_ADDRESS, read.currentReceiveAddress().toBase58());
    }
}
