/*
 * Robolectric tests that drive the settings screen through the rows of its list. Each test starts
 * offline with a fresh wallet, opens the screen, taps a row or its switch, and then checks three
 * things: the dialog that appears, the stored preference, and how the main screen or the lock
 * screen reacts afterwards. The helpers lay the RecyclerView out by hand so that a row's view
 * holder exists before it is tapped. They also idle the main looper so that posted work and
 * dialogs settle before any assertion. The tests depend on fixed row positions: 0 for the recovery
 * phrase, 3 for the fiat currency, and 4, 5 and 6 for the confirmation, exchange and
 * immediate-lock switches.
 */
package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.CurrencyRatesDownloader;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.settings_activity.SettingsActivity;

import java.math.BigDecimal;

import org.bitcoinj.wallet.DeterministicSeed;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: its rows, their dialogs and switches, and the screens that follow them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric's application, used as the context for every intent built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The wallet created in setUp; the phrase dialog's words are compared against its mnemonic.
     */
    private WalletHelper wallet;

    @Before
    public void setUp() throws Exception {
        // State is reset first, then the network is marked offline and a new wallet is set up, so
        // every test here begins from that same starting point.
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
        wallet = AppTestSupport.setUpWallet();
    }

    private SettingsActivity open() {
        return open(new Intent(app, SettingsActivity.class));
    }

    private static SettingsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the looper
        // afterwards runs whatever those callbacks posted, so the list and any started screens
        // exist before the caller looks at them.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** The row at the position, laid out in the list. */
    static View row(SettingsActivity settings, int position) {
        // Runs on every call, so a row read after a tap reflects the list's current state.
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settingsList);
        list.scrollToPosition(position);
        // The list gets no real window here, so it is measured and laid out at 480 by 4000 pixels
        // by hand. Without this pass no view holder is bound and findViewHolderForAdapterPosition
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String description(SettingsActivity settings, int position) {
        return ((TextView) row(settings, position).findViewById(R.id.settings_item_description)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The looper is idled first because a dialog shown by posted work does not exist until
        // that work runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // alertTitle is the support AlertDialog's own title view, which holds the title text.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void recoveryPhraseDialogNamesTheKindAndShowsTheWords() throws Exception {
        SettingsActivity settings = open();
        // Row 0 opens the recovery-phrase dialog for whichever wallet helper is current at the
        // time of the tap.
        row(settings, 0).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.your_mnemonic) + " (BIP44)", title(dialog));
        String words = ((TextView) dialog.findViewById(R.id.copy_to_clipboard_service)).getText().toString();
        assertEquals(wallet.getMnemonic(), words);
        // The phrase must split into exactly twelve words on single spaces.
        assertEquals(12, words.split(" ").length);
        assertEquals(settings.getString(R.string.copy_to_clipboard),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button copies the words; the looper is idled so that its listener's work,
        // including the copied flag, completes before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPrefHelper.getInstance().isMnemonicCopied());

        // A wallet of the older kind, as the restore screen makes it.
        SharedPrefHelper.getInstance().setIsCurrentBIP44(false);
        // The global helper is switched to the BIP32 one, so the next tap on row 0, on the same
        // open screen, reads the older wallet's phrase.
        WalletHelperFactory.setBIP32Helper();
        WalletHelperFactory.getWalletHelper().setupOrCreateBitcoinWallet(
                new DeterministicSeed(RestoreWalletTest.LEGAL, null, "", 0), "", null, null);
        row(settings, 0).performClick();
        dialog = latestDialog();
        assertEquals(settings.getString(R.string.your_mnemonic) + " (" + settings.getString(R.string.old_heliman) + ")",
                title(dialog));
        assertEquals(RestoreWalletTest.LEGAL,
                ((TextView) dialog.findViewById(R.id.copy_to_clipboard_service)).getText().toString());
        // For the older kind the positive button is a plain OK rather than the copy action.
        assertEquals(settings.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void chosenFiatCurrencyIsShownAndConvertedTo() throws Exception {
        // Rates are saved first so that the main screen has a fiat amount to show in the default
        // UAH.
        assertTrue(CurrencyRatesDownloader.getInstance().downloadAndSaveRates());
        ActivityController<WalletInfoActivity> mainScreen = Robolectric.buildActivity(WalletInfoActivity.class,
                new Intent(app, WalletInfoActivity.class)).setup();
        WalletInfoActivity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(main, R.id.fiat_textview).endsWith(" UAH"));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The navigation item starts the settings screen; its intent is captured and the screen is
        // opened with it.
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped as if left, which lets restart and resume bring it
        // back later in a valid lifecycle order.
        mainScreen.pause().stop();
        SettingsActivity settings = open(toSettings);
        assertEquals("UAH", description(settings, 3));
        row(settings, 3).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.fiat_currency), title(dialog));
        // Item position 1 in the currency list is the one the following checks expect to be RUB.
        // Picking it closes the dialog and rebinds row 3.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("RUB", description(settings, 3));
        assertEquals(MyCurrency.RUB, SharedPrefHelper.getInstance().getCurrentFiatCurrency());

        settings.finish();
        // On return the main screen re-reads the chosen currency, so both the rate line and the
        // fiat amount switch to RUB.
        mainScreen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected line is built from the saved RUB selling rate, formatted with the same
        // helper the screen uses.
        double rubRate = SharedPrefHelper.getInstance().getSberbankRUBForOneBTCSellingRate();
        assertEquals("1 BTC = " + Info.formatCurrencyAmount(new BigDecimal(rubRate), MyCurrency.RUB) + " RUB",
                text(main, R.id.average_exchange_rate_textview));
        assertTrue(text(main, R.id.fiat_textview).endsWith(" RUB"));
    }

    private static SwitchCompat switchAt(SettingsActivity settings, int position) {
        // Found through row(), so the list is laid out again and the switch shows its current
        // bound state.
        return (SwitchCompat) row(settings, position).findViewById(R.id.on_off_switch);
    }

    @Test
    public void switchesFlipTheirSettingsAndTheScreensFollow() throws Exception {
        // Setting a password also makes the settings screen ask for it when it opens, which is
        // checked just below.
        wallet.setNewWalletEncryptionPassword("secret"); // the lock switch is offered with a password only
        Info.getInstance().setCurrentPassword("secret");
        SharedPrefHelper prefs = SharedPrefHelper.getInstance();
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        SettingsActivity settings = settingsScreen.get();
        // getNextStartedActivity removes the intent it returns, so the later null check sees only
        // screens started after this point.
        assertEquals(RequestPasswordActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Seven rows; the switch positions used below depend on this count.
        assertEquals(7, ((RecyclerView) settings.findViewById(R.id.settingsList)).getAdapter().getItemCount());

        // A tap on the row flips its switch; a tap on the switch flips the switch alone.
        assertTrue(switchAt(settings, 4).isChecked());
        row(settings, 4).performClick();
        // Both the switch and the stored preference flip on the same tap.
        assertFalse(switchAt(settings, 4).isChecked());
        assertFalse(prefs.getShowConfirmationDialogOrNot());
        switchAt(settings, 5).performClick();
        assertFalse(switchAt(settings, 5).isChecked());
        assertFalse(prefs.isExchangeEnabled());
        row(settings, 6).performClick();
        assertFalse(switchAt(settings, 6).isChecked());
        assertFalse(prefs.getBlockAppImmediately());

        // Not locked at once: a screen left for a moment opens again without the lock screen; locked
        // at once, it asks.
        settingsScreen.pause().stop().restart().resume();
        // With immediate locking off, a pause and resume start no lock screen.
        assertNull(shadowOf(settings).getNextStartedActivity());
        switchAt(settings, 6).performClick();
        assertTrue(prefs.getBlockAppImmediately());
        settingsScreen.pause().stop().restart().resume();
        assertEquals(RequestPasswordActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Without the exchange the main screen offers neither buying nor the exchange action.
        // (The send screen's reading of the confirmation switch is SendTest's.)
        ActivityController<WalletInfoActivity> mainScreen = Robolectric.buildActivity(WalletInfoActivity.class,
                new Intent(app, WalletInfoActivity.class)).setup();
        WalletInfoActivity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the exchange off, the buy button is GONE and the exchange menu item is not in the
        // view tree at all.
        assertEquals(View.GONE, main.findViewById(R.id.buy_bitcoin_button).getVisibility());
        assertNull(main.findViewById(R.id.action_exchange));
        // The main screen is paused before the switch is flipped, so that its resume has to pick
        // up the change.
        mainScreen.pause();
        row(settings, 5).performClick();
        assertTrue(prefs.isExchangeEnabled());
        mainScreen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buy_bitcoin_button).getVisibility());
        assertNotNull(main.findViewById(R.id.action_exchange));
    }

    private static String text(android.app.Activity screen, int id) {
        // Reads the text of a TextView found by id on any activity.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
