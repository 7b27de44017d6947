/*
 * Exercises the restore screen: a typed recovery phrase is checked as it changes and when the
 * field loses focus, and an accepted phrase is restored as a wallet of the kind picked in the
 * spinner. Expected addresses come from firstAddress, which derives them from the phrase alone
 * with bitcoinj, so the app's result is compared with an independent derivation. restore drives
 * one full restore and checks the hand-off: the main screen started, the restore screen finishing,
 * the after-restore flag set and the update service started. setUp already creates a wallet, so
 * the restored wallet must take its place as the current one.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;

import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.settings_activity.RestoreWalletActivity;

import com.rey.material.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.params.MainNetParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Restoring the wallet from a recovery phrase (Settings row 1), and the checks on the phrase. */
@RunWith(RobolectricTestRunner.class)
public class RestoreWalletTest {
    /** BIP39's all-zero test phrase; its BIP44 first address is the one every BIP39 tool shows. */
    static final String ABANDON = "abandon abandon abandon abandon abandon abandon abandon abandon abandon"
            + " abandon abandon about";
    /**
     * A second valid 12-word phrase, used for the older key-chain kind and, cut or lengthened by a
     * word, for the word-count checks.
     */
    static final String LEGAL = "legal winner thank year wave sausage worth useful legal winner thank yellow";

    /**
     * Used to build intents and to read the services the restore starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
        AppTestSupport.setUpWallet();
    }

    /** The first receive address of the phrase's wallet on the path, by bitcoinj's own derivation. */
    static String firstAddress(String phrase, String path) {
        // The seed comes from the phrase's words with an empty passphrase, and the master key from
        // that seed.
        DeterministicKey key = HDKeyDerivation.createMasterPrivateKey(
                MnemonicCode.toSeed(Arrays.asList(phrase.split(" ")), ""));
        // Each step derives a child from the previous key; H marks a hardened step, which needs
        // the private master key this derivation starts from.
        for (ChildNumber child : HDUtils.parsePath(path)) key = HDKeyDerivation.deriveChildKey(key, child);
        return key.toAddress(MainNetParams.get()).toString();
    }

    private RestoreWalletActivity open(int bipType) {
        RestoreWalletActivity screen = Robolectric.buildActivity(RestoreWalletActivity.class,
                new Intent(app, RestoreWalletActivity.class)).setup().get();
        // Runs work posted during setup before the spinner is changed, so that work cannot
        // override the selection.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.bipTypeSelectSpinner)).setSelection(bipType);
        return screen;
    }

    private static EditText field(RestoreWalletActivity screen) {
        return (EditText) screen.findViewById(R.id.restoreMnemonic);
    }

    private static View restoreButton(RestoreWalletActivity screen) {
        return screen.findViewById(R.id.action_restore_wallet);
    }

    /** Types the phrase, presses Restore and waits for the main screen; returns the first receive address. */
    private String restore(int bipType, String typed) throws Exception {
        // Cleared first, so the later check that it is true proves this restore set it.
        SharedPrefHelper.getInstance().setNeedAfterRestoreUpdate(false);
        RestoreWalletActivity screen = open(bipType);
        field(screen).setText(typed);
        // Only a phrase the checks accept can be restored: no error and Restore enabled before the
        // click.
        assertNull(field(screen).getError());
        assertTrue(restoreButton(screen).isEnabled());
        restoreButton(screen).performClick();
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // intent found by the last poll.
        Intent[] next = new Intent[1];
        // Polls until the screen starts its next activity, with 60 as the limit passed to
        // waitUntil.
        AppTestSupport.waitUntil(60, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(WalletInfoActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(SharedPrefHelper.getInstance().getNeedAfterRestoreUpdate());
        // The restore must also start the update service, alongside the flag that asks for an
        // update after restore.
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Read through the factory after the restore, so it is the restored wallet's address and
        // not the one setUp created.
        return WalletHelperFactory.getWalletHelper().getCurrentReceiveAddress().toString();
    }

    @Test
    public void restoresTheWalletOfTheChosenKind() throws Exception {
        String bip44 = "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA";
        // The literal is checked against firstAddress first, so an error in that helper shows here
        // and not as an app failure.
        assertEquals(bip44, firstAddress(ABANDON, "M/44H/0H/0H/0/0"));
        assertEquals(bip44, restore(1, ABANDON));
        assertTrue(SharedPrefHelper.getInstance().isCurrentBIP44());

        // The older kind: bitcoinj's default key chain, account m/0'.
        assertEquals(firstAddress(LEGAL, "M/0H/0/0"), restore(0, LEGAL));
        // A second restore in the same test flips the flag back, so each restore sets it from the
        // chosen kind.
        assertFalse(SharedPrefHelper.getInstance().isCurrentBIP44());
    }

    private void assertRefused(RestoreWalletActivity screen, String typed, int error) {
        field(screen).setText(typed);
        // The typed text is the assertion message, naming which input failed.
        assertEquals(typed, screen.getString(error), String.valueOf(field(screen).getError()));
        assertFalse(typed, restoreButton(screen).isEnabled());
    }

    @Test
    public void phraseChecksRefuseWhatIsNotAPhrase() throws Exception {
        RestoreWalletActivity screen = open(0);
        // With the field empty at open, Restore starts disabled.
        assertFalse(restoreButton(screen).isEnabled());
        String unknownWord = ABANDON.replace("about", "aboutt");
        assertRefused(screen, unknownWord, R.string.wrong_words_error);
        // Exactly one red span, starting at the unknown word, marks it within the phrase.
        ForegroundColorSpan[] red = field(screen).getText().getSpans(0, unknownWord.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(unknownWord.indexOf("aboutt"), field(screen).getText().getSpanStart(red[0]));
        assertRefused(screen, ABANDON.replace("about", "abandon"), R.string.wrong_words_error); // checksum
        // Eleven words give the not-a-phrase error, while thirteen words below give the word-count
        // error.
        assertRefused(screen, LEGAL.substring(0, LEGAL.lastIndexOf(' ')), R.string.it_is_not_mnemonic_code);
        assertRefused(screen, LEGAL + " legal", R.string.recovery_phrase_should_contain_12_or_15_or_18_or_21_or_24_words);
        assertRefused(screen, "", R.string.it_is_not_mnemonic_code);

        // Leaving the field: under 10 characters is not a phrase; a longer text that fails the checks
        // still may not be restored.
        field(screen).setText("legal");
        // Moving focus to another view triggers the check the field runs when left.
        screen.findViewById(R.id.showInfoButton).requestFocus();
        assertEquals(screen.getString(R.string.it_is_not_mnemonic_code), String.valueOf(field(screen).getError()));
        assertFalse(restoreButton(screen).isEnabled());
        field(screen).requestFocus();
        // Thirteen words pass the length check on leaving but fail the phrase checks, so Restore
        // stays off.
        field(screen).setText(LEGAL + " legal");
        screen.findViewById(R.id.showInfoButton).requestFocus();
        assertFalse(restoreButton(screen).isEnabled());

        // A phrase the checks accept, typed over two lines with a double space, restores that phrase's wallet.
        String typed = LEGAL.replaceFirst(" ", "  ").replace(" sausage ", "\nsausage ");
        assertEquals(firstAddress(LEGAL, "M/0H/0/0"), restore(0, typed));
    }

    @Test
    public void suggestsWordsForTheWordBeingTyped() throws Exception {
        EditText phrase = field(open(0));
        phrase.requestFocus();
        // append leaves the cursor at the end, so no, the last partial word, is the one completed.
        phrase.append("fog spot no");
        List<String> expected = new ArrayList<>();
        // Every wordlist entry starting with no, in wordlist order, which the adapter must match
        // item by item.
        for (String word : MnemonicCode.INSTANCE.getWordList()) if (word.startsWith("no")) expected.add(word);
        ListAdapter offered = phrase.getAdapter();
        // The adapter filters asynchronously, so this polls until its count matches.
        AppTestSupport.waitUntil(10, () -> offered.getCount() == expected.size());
        for (int i = 0; i < offered.getCount(); i++) assertEquals(expected.get(i), offered.getItem(i));
        // Robolectric's window lacks the app-visible flag that the list waits for to drop down by itself.
        phrase.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        phrase.setListSelection(0);
        phrase.performCompletion();
        // Completion replaces the partial word with the first suggestion and adds a trailing space
        // for the next word.
        assertEquals("fog spot " + expected.get(0) + " ", phrase.getText().toString());
    }
}
