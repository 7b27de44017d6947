package org.bitcoinj.wallet;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.crypto.KeyCrypterScrypt;

public class BIP44WalletProtobufSerializer extends WalletProtobufSerializer {
    public BIP44WalletProtobufSerializer() {
        // Reads build BIP44Wallet objects, which BIP44Wallet.loadFromFile relies on when it casts.
        super(new WalletFactory() {
            @Override
            public Wallet create(NetworkParameters params, KeyChainGroup keyChainGroup) {
                return new BIP44Wallet(params, keyChainGroup);
            }
        });

        // Assigned after super(), replacing the inherited factory; prepareKeyChainGroup passes it
        // on.
        keyChainFactory = new BIP44DefaultKeyChainFactory();
    }

    @Override
    protected KeyChainGroup prepareKeyChainGroup(NetworkParameters params, Protos.Wallet walletProto)
            throws UnreadableWalletException {
        KeyChainGroup group;
        if (walletProto.hasEncryptionParameters()) {
            Protos.ScryptParameters encryptionParameters = walletProto.getEncryptionParameters();
            // The crypter is rebuilt from the scrypt parameters stored in the wallet.
            KeyCrypterScrypt keyCrypter = new KeyCrypterScrypt(encryptionParameters);
            group = BIP44KeyChainGroup.fromProtobufEncrypted(params, walletProto.getKeyList(),
                    keyCrypter, keyChainFactory);
        } else {
            // No encryption.
            group = BIP44KeyChainGroup.fromProtobufUnencrypted(params, walletProto.getKeyList(), keyChainFactory);
        }
        return group;
    }
}
