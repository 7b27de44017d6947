/*
 * Lock screen that asks for the wallet password and either unlocks or hands off to a reload. Enter
 * on the field and the submit button both call passwordEntered, which compares the entry with the
 * password held in Info; when none is held, it passes the entry to ReloadWalletActivity instead. A
 * match calls HideableActivity.stopPasswordRequesting and finishes; the forgot-password button
 * makes the same call before opening RestoreWalletActivity.
 */
package calvalix.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import calvalix.wallet.logic.Info;
import calvalix.wallet.settings_activity.RestoreWalletActivity;

public class RequestPasswordActivity extends AppCompatActivity {

    /**
     * Set by initPasswordEditText, which onCreate runs before the keyboard call that reads this
     * field's window token.
     */
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_password);

        initPasswordEditText();
        initSubmitButton();
        initForgotPasswordButton();

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so typing can start at once.
        inputMethodManager.toggleSoftInputFromWindow(
                passwordEditText.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);


    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked until the password is entered
    }

    private void initPasswordEditText() {
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter is consumed, so every other key still reaches the text field. The
                // password is tried once per press: on its key down.
                boolean isEnterPressed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        passwordEntered();
                    }
                    isEnterPressed = true;
                }
                return isEnterPressed;
            }
        });
    }

    private void initSubmitButton() {
        Button submitButton = (Button) findViewById(R.id.passwordSubmitBtn);
        // The null check lets a layout without this button still load.
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordEntered();
                }
            });
        }
    }

    private void initForgotPasswordButton() {
        Button forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordBtn);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called before opening the restore screen, as on a correct password.
                    HideableActivity.stopPasswordRequesting();
                    Intent intent = new Intent(RequestPasswordActivity.this,
                            RestoreWalletActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void passwordEntered() {
        String passwordString = Info.getInstance().getCurrentWalletPassword();
        // An empty entry is passed on or compared like any other, so an empty password goes to the
        // reload unchanged.
        String readPassword = passwordEditText.getText().toString();

        // No password in memory: reload the wallet using the entered one
        if(passwordString == null || passwordString.isEmpty()) {
            Intent reloadWalletIntent = new Intent(RequestPasswordActivity.this, ReloadWalletActivity.class);
            reloadWalletIntent.putExtra("password_entered_by_user", readPassword);
            startActivity(reloadWalletIntent);
            // The reload opens a new lock screen if the password is wrong.
            finish();
        }
        else if (readPassword.equals(passwordString)) {
            HideableActivity.stopPasswordRequesting();
            // Finishing returns to whichever screen lies beneath this one.
            finish();
        } else {
            // Wrong entry: the field is cleared and the prompt stays open for another try, with no
            // limit on attempts.
            passwordEditText.setText("");
            Toast.makeText(getApplicationContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
        }
    }
}
