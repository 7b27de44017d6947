/*
 * Reloads the wallet from its file on a background task, then routes the user onward. onCreate
 * picks the mode from the stored no-password setting and the password extra, records it in
 * isReloadingWithPassword and starts ReloadWalletFromFileAsync, whose onPostExecute reads that
 * flag to choose the next screen; a failed reload returns to RequestPasswordActivity.
 */
package calvalix.wallet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelperFactory;

public class ReloadWalletActivity extends AppCompatActivity {
    /**
     * Only read in onPostExecute when no password is used.
     */
    private Class classToGoAfterReload;
    private boolean isReloadingWithPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reload_wallet);

        String passwordEnteredByUser =
                getIntent().getStringExtra("password_entered_by_user");
        boolean isNoPassword = SharedPrefHelper.getInstance().isNoPassword();

        // With a password required but no password extra, nothing starts and the screen stays open
        // with back navigation blocked.
        if (!isNoPassword) {
            if (passwordEnteredByUser != null) {
                isReloadingWithPassword = true;
                tryToReloadWalletWithPassword(passwordEnteredByUser);
            }
        } else {
            isReloadingWithPassword = false;
            reloadWalletFromFile();
        }
    }

    private void tryToReloadWalletWithPassword(String passwordEnteredByUser) {
        startWalletReloadAsync(passwordEnteredByUser);
    }

    private void reloadWalletFromFile() {
        String className = getIntent().getExtras().getString("name_class_to_return");
        try {
            // Resolved before the task starts, so the target is set by the time onPostExecute
            // runs.
            classToGoAfterReload = Class.forName(className);
        } catch (ClassNotFoundException e) {
            MyLogging.getInstance().logE(this, e.getMessage());
            e.printStackTrace();
        }

        // A null password means the wallet is read without one.
        startWalletReloadAsync(null);
    }

    private void startWalletReloadAsync(String password) {
        new ReloadWalletFromFileAsync(password).execute();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked while the wallet is being reloaded
    }

    private class ReloadWalletFromFileAsync extends AsyncTask<Void, Void, Boolean> {
        private String userPassword;

        public ReloadWalletFromFileAsync(String userPassword) {
            this.userPassword = userPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; its result reaches onPostExecute on the main thread.
            return WalletHelperFactory.getWalletHelper().reloadDecryptedWalletFromFile(userPassword);
        }

        @Override
        protected void onPostExecute(Boolean reloaded) {
            super.onPostExecute(reloaded);
            if (reloaded) {
                // Kept in memory; it is null in the no-password mode.
                Info.getInstance().setCurrentPassword(userPassword);
                Intent intent;
                if (isReloadingWithPassword) {
                    intent = new Intent(ReloadWalletActivity.this, WalletInfoActivity.class);
                    WalletInfoActivity.stopPasswordRequesting();
                } else {
                    intent = new Intent(ReloadWalletActivity.this, classToGoAfterReload);
                }

                // CLEAR_TOP closes activities above the target if it already runs in this task,
                // and finish also drops this screen from the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // Any false result, not only a wrong password, lands here and reopens the prompt.
                Toast.makeText(ReloadWalletActivity.this, getString(R.string.wrong_password_reload), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ReloadWalletActivity.this, RequestPasswordActivity.class));
                finish();
            }
        }
    }
}
