/*
 * Lets the user set, change or clear the wallet encryption password. onCreate reads the stored
 * no-password flag to choose the titles and to decide whether the clear button is shown. The
 * submit button, the keyboard's Done action and Enter in the confirmation field all lead to
 * changePassword, which compares the two fields and then either asks for confirmation or starts
 * ChangePasswordTask. The task re-encrypts the wallet on a worker thread, then stores the new
 * password in Info, shows a toast and closes the screen. A null password stands for clearing
 * throughout.
 */
package calvalix.wallet.settings_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calvalix.wallet.HideableActivity;
import calvalix.wallet.R;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;

public class ChangePasswordActivity extends HideableActivity
{
    private EditText newPassEditText;
    private EditText newPassConfirmEditText;
    private AlertDialog confirmationDialog;
    /**
     * Both references are fetched once, when the activity object is constructed, and the task
     * reuses them later.
     */
    private Info info = Info.getInstance();
    private WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initSupportActionBar();

        newPassEditText = (EditText)findViewById(R.id.editTextNewPass);

        if(newPassEditText != null)
            newPassEditText.requestFocus();

        initPasswordConfirmEditText();

        // Keeps the soft keyboard open on entry, together with the focus requested on the
        // new-password field above.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // With no password set there is nothing to clear, so true is passed here and the clear
        // button is hidden.
        initClearPasswordButton(SharedPrefHelper.getInstance().isNoPassword());

        initPasswordChangeOrSetButton();

    }

    private void initSupportActionBar()
    {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(SharedPrefHelper.getInstance().isNoPassword())
                actionBar.setTitle(getString(R.string.set_new_wallet_password));
            else
                actionBar.setTitle(getString(R.string.change_wallet_password));
        }
    }

    private void initPasswordConfirmEditText()
    {
        newPassConfirmEditText = (EditText)findViewById(R.id.editTextNewPassAgain);
        newPassConfirmEditText.setOnEditorActionListener(new PasswordConfirmEditorActionListener());
        newPassConfirmEditText.setOnKeyListener(new PasswordConfirmOnKeyListener());
    }

    /**
     * true hides the button; false shows it and routes its click through the confirmation dialog
     * instead of clearing at once.
     */
    private void initClearPasswordButton(boolean isSetNewPassword)
    {
        Button clearPasswordButton = (Button)findViewById(R.id.clearPasswordButton);
        if(clearPasswordButton != null)
        {
            if(isSetNewPassword)
                clearPasswordButton.setVisibility(View.GONE);
            else
            {
                clearPasswordButton.setVisibility(View.VISIBLE);
                clearPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPasswordClearingConfirmationDialog();
                    }
                });
            }
        }
    }

    private void initPasswordChangeOrSetButton()
    {
        Button changeOrSetPassButton = (Button)findViewById(R.id.changeOrSetPasswordButton);
        if(changeOrSetPassButton != null)
        {
            if(SharedPrefHelper.getInstance().isNoPassword())
                changeOrSetPassButton.setText(getString(R.string.set_new_password));
            else
                changeOrSetPassButton.setText(getString(R.string.change_pass));
            changeOrSetPassButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The keyboard is hidden before the comparison and the task start, so it does
                    // not cover the toast or the progress dialog.
                    Info.hideKeyboard(ChangePasswordActivity.this);
                    changePassword();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar's up arrow simply closes this screen; every other item goes to the
        // default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A new dialog is built on each call and kept in confirmationDialog so that the No handler can
     * dismiss it. Yes starts the task with a null password, which is the clearing request.
     */
    void showPasswordClearingConfirmationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear_password);
        builder.setMessage(R.string.clear_password_descr);
        builder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                new ChangePasswordTask(ChangePasswordActivity.this, null,
                        getString(R.string.wallet_password_is_being_changed)).execute();
            }
        });
        builder.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog = builder.create();
        confirmationDialog.show();
    }

    /**
     * On a mismatch a toast is shown and the typed text stays in the fields, because
     * clearComposingText only drops pending input-method composition. Matching entries, including
     * two empty ones, go on to the overload.
     */
    private void changePassword()
    {
        String newPassword = newPassEditText.getText().toString();
        String newPasswordConfirm = newPassConfirmEditText.getText().toString();
        if(!newPassword.equals (newPasswordConfirm))
        {
            int toastLength = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, getString(R.string.pass_dont_match), toastLength);
            toast.show();
            newPassEditText.clearComposingText();
            newPassConfirmEditText.clearComposingText();
        }
        else
            changePassword(newPassword);
    }

    private void changePassword(String newPassword)
    {
        // An empty password is treated as a request to clear. It goes through the confirmation
        // dialog, which then passes null rather than "" to the task.
        if(newPassword.equals(""))
            showPasswordClearingConfirmationDialog();
        else
        {
            String waitDialogMessage;
            // The wait message depends on whether a password existed before, e.g. "being set" on
            // the first set.
            if(SharedPrefHelper.getInstance().isNoPassword())
                waitDialogMessage = getString(R.string.wallet_password_is_being_set);
            else
                waitDialogMessage = getString(R.string.wallet_password_is_being_changed);
            new ChangePasswordTask(ChangePasswordActivity.this, newPassword,
                    waitDialogMessage).execute();
        }
    }


    /**
     * Runs the re-encryption off the UI thread. onPreExecute and onPostExecute bracket it with a
     * progress dialog and the keep-screen-on flag.
     */
    class ChangePasswordTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog dialog;
        private Activity contextActivity;
        private String newPassword;
        private String waitingDialogText;

        ChangePasswordTask(Activity contextActivity, String newPassword, String waitingDialogText)
        {
            this.contextActivity = contextActivity;
            this.newPassword = newPassword;
            this.waitingDialogText = waitingDialogText;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ChangePasswordActivity.this);
            dialog.setMessage(waitingDialogText);
            // The dialog cannot be cancelled and the screen stays on, so the user stays on this
            // screen until onPostExecute removes both.
            dialog.setCancelable(false);
            contextActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Receives exactly the value chosen earlier: a new password, or null from the clearing
            // dialog.
            walletHelper.setNewWalletEncryptionPassword(newPassword);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            dialog.dismiss();
            contextActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // doInBackground returns no status, so Info is given the same value the helper got
            // (null after clearing) without any success check.
            info.setCurrentPassword(newPassword);

            showResultToast();

            finish();
        }

        private void showResultToast()
        {
            Toast toast;
            int toastLength = Toast.LENGTH_LONG;
            // null selects the "cleared" message; any other value, including a first-time set,
            // selects "changed".
            if (newPassword == null)
                toast = Toast.makeText(ChangePasswordActivity.this,
                        R.string.wallet_password_is_cleared, toastLength);
            else
                toast = Toast.makeText(ChangePasswordActivity.this,
                        R.string.wallet_password_is_changed, toastLength);

            toast.show ();
        }
    }

    class PasswordConfirmOnKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            boolean result;
            // Enter in the confirmation field submits, once per press: on its key down. Other
            // keys are passed on by returning false.
            if(i == KeyEvent.KEYCODE_ENTER) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    changePassword();
                result = true;
            }
            else
                result = false;
            return result;
        }
    }

    /**
     * Done hides the keyboard and submits. Returning false leaves the event unconsumed, so the
     * default editor-action handling still runs.
     */
    class PasswordConfirmEditorActionListener implements android.widget.TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

            if(i == EditorInfo.IME_ACTION_DONE)
            {
                Info.hideKeyboard(ChangePasswordActivity.this);
                changePassword();
            }
            return false;
        }
    }
}
