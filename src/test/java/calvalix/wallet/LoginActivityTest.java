package calvalix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.settings_activity.RestoreWalletActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.setOnline(false);
    }

    private static Intent nextStarted(final LoginActivity login) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(60, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstStartOfflineCreatesWalletAndOpensMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = nextStarted(login);
        assertEquals(WalletInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(Info.getInstance().getDirectoryPath()).exists());

        WalletInfoActivity main = Robolectric.buildActivity(WalletInfoActivity.class, next).setup().get();
        AppTestSupport.waitUntil(10, () -> true);
        assertEquals("0.0 BTC", String.valueOf(
                ((CollapsingToolbarLayout) main.findViewById(R.id.collapsing_toolbar)).getTitle()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(main.getString(R.string.empty_list_text),
                ((TextView) main.findViewById(R.id.empty_textview)).getText().toString());
    }

    @Test
    public void unlockOpensMainScreenOnlyWithTheRightPassword() throws Exception {
        WalletHelper helper = WalletHelperFactory.getWalletHelper();
        assertTrue(helper.setupOrCreateBitcoinWallet(null, "", null, null));
        helper.setNewWalletEncryptionPassword("secret");
        Info.getInstance().setCurrentPassword("secret");
        AppTestSupport.resetAppState(); // the next start of the process

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final View form = login.findViewById(R.id.passwordHolder);
        final EditText field = (EditText) login.findViewById(R.id.passwordEditText);
        assertEquals(View.VISIBLE, form.getVisibility());
        field.setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.waitUntil(60, () -> field.getError() != null);
        assertEquals(login.getString(R.string.ul_incorrectPassword), field.getError().toString());
        assertEquals(View.VISIBLE, form.getVisibility());

        field.setText("secret");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(WalletInfoActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOpensRestoreScreen() throws Exception {
        SharedPrefHelper.getInstance().setQuickEnter(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(RestoreWalletActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
