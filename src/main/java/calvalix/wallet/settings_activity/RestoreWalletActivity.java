/*
 * Restores a wallet from a recovery phrase typed by the user. MnemonicCodeTextWatcher re-checks
 * the text on every edit, colors unknown words red, and enables the menu's restore item only when
 * the word count and the checksum both pass. On restore, the spinner choice (BIP32 or BIP44) sets
 * preference flags and switches the factory's wallet helper. RestoreWalletAsync then stops the
 * update service, builds a seed, sets up the wallet with the current password, clears the database
 * and registers a user id. On success it schedules an update, restarts the service and opens the
 * wallet info screen; on failure it shows a toast.
 */
package calvalix.wallet.settings_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.EditText;

import calvalix.wallet.HideableActivity;
import calvalix.wallet.R;
import calvalix.wallet.WalletInfoActivity;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.util.WhitespaceTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.wallet.DeterministicSeed;
import org.bitcoinj.wallet.UnreadableWalletException;

public class RestoreWalletActivity extends HideableActivity
{
    private EditText mnemonicEditText;
    private Spinner bipTypeSpinner;
    /**
     * Assigned only in onCreateOptionsMenu. The text watcher and the focus listener enable and
     * disable it, so they depend on the menu having been created.
     */
    private MenuItem restoreWalletButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_wallet);

        initBackButton();
        initMnemonicEditTextView();
        initBipTypeSpinner();
        initInfoButton();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void initMnemonicEditTextView()
    {
        mnemonicEditText = (EditText) findViewById(R.id.restoreMnemonic);
        mnemonicEditText.requestFocus();
        mnemonicEditText.addTextChangedListener(new MnemonicCodeTextWatcher(mnemonicEditText));
        mnemonicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field, text shorter than 10 characters is flagged and restore is
                // disabled. There is no else branch, so longer text keeps whatever state the
                // watcher last set.
                if(!hasFocus)
                    if(mnemonicEditText.getText().length() < 10)
                    {
                        mnemonicEditText.setHelper(getString(R.string.rec_phrase_length_12_to_24));
                        mnemonicEditText.setError(getString(R.string.it_is_not_mnemonic_code));
                        restoreWalletButton.setEnabled(false);
                    }
            }
        });
    }

    public void initBackButton()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initBipTypeSpinner()
    {
        // The list order must match setWalletHelperAndPrefFlags: position 0 is BIP32 and position
        // 1 is BIP44.
        List<String> bipTypeNames = new ArrayList<String>();
        bipTypeNames.add(getString(R.string.bip_type_32));
        bipTypeNames.add(getString(R.string.bip_type_44));
        BipTypeSpinnerAdapter adapter = new BipTypeSpinnerAdapter(this, bipTypeNames);
        bipTypeSpinner = (Spinner)findViewById(R.id.bipTypeSelectSpinner);
        if(bipTypeSpinner != null) {
            bipTypeSpinner.setAdapter(adapter);
            // Preselects BIP44 if it has ever been chosen before, and BIP32 otherwise.
            if (SharedPrefHelper.getInstance().is44EverUsed())
                bipTypeSpinner.setSelection(1);
            else
                bipTypeSpinner.setSelection(0);
        }
    }

    private void initInfoButton()
    {
        ImageButton showInfoButton = (ImageButton) findViewById(R.id.showInfoButton);
        if(showInfoButton != null) {
            showInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener on the positive button means the button only closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RestoreWalletActivity.this)
                            .setTitle(getString(R.string.old_bip_types))
                            .setMessage(getString(R.string.old_bip_types_information))
                            .setPositiveButton(getString(R.string.hide_information), null);
                    builder.show();
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_restore_wallet, menu);
        restoreWalletButton = menu.findItem(R.id.action_restore_wallet);
        // Restore starts disabled; only a phrase that passes the watcher's count and checksum
        // checks enables it.
        restoreWalletButton.setEnabled(false);
        restoreWalletButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Returns whether the restore actually started, which is false for an empty
                // phrase.
                return onRestoreClicked();
            }
        });
        return true;
    }


    private class MnemonicCodeTextWatcher implements TextWatcher
    {
        private EditText mnemonicEditText;
        private List<String> wordList;
        private MnemonicCode mnemonicCode;
        private ForegroundColorSpan highlightColorSpan = new ForegroundColorSpan(0xFFFF0000); // red

        public MnemonicCodeTextWatcher(EditText mnemonicEditText)
        {
            try {
                this.mnemonicEditText = mnemonicEditText;
                // The no-argument MnemonicCode constructor loads the standard English word list,
                // which feeds both the suggestions and the checks. If loading fails, the failure
                // is only logged.
                this.mnemonicCode = new MnemonicCode();
                this.wordList = mnemonicCode.getWordList();

                ArrayAdapter<String> wordListAdapter =
                        new ArrayAdapter<String>(RestoreWalletActivity.this, R.layout.mnemonic_autocomplete_item, wordList);
                this.mnemonicEditText.setAdapter(wordListAdapter);
                // Splitting on whitespace lets autocomplete suggest each word separately rather
                // than the whole phrase.
                this.mnemonicEditText.setTokenizer(new WhitespaceTokenizer());
            } catch (IOException e) {
                MyLogging.getInstance().logE(this, "Caught IOException");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // A leading space yields an empty first token. For example, " a b" becomes three
            // tokens, which changes the word count used below.
            String[] words = s.toString().split("\\s+");
            highlightWrongWords(words);
            // A count of 12, 15, 18, 21 or 24 goes on to the checksum check, and check throws
            // MnemonicException if a word is unknown or the checksum fails. Fewer than 12 words is
            // reported as not a mnemonic, and other counts such as 13 or 27 get the allowed-counts
            // message.
            if(checkWordsNumber(words.length))
            {
                try {
                    mnemonicCode.check(Arrays.asList(words));
                    clearError();
                    enableRestoring();
                } catch (MnemonicException e) {
                    setError(getString(R.string.wrong_words_error));
                    disableRestoring();
                }
            }
            else if(words.length < 12)
            {
                setError(getString(R.string.it_is_not_mnemonic_code));
                disableRestoring();
            }
            else
            {
                setError(getString(R.string.recovery_phrase_should_contain_12_or_15_or_18_or_21_or_24_words));
                disableRestoring();
            }
        }

        private void highlightWrongWords(String[] words)
        {
            // The span is removed first so that coloring from an earlier edit does not stay on
            // text that is now valid.
            mnemonicEditText.getText().removeSpan(highlightColorSpan);
            int wordStart = 0;
            for (String curWord : words)
            {
                // Offsets assume exactly one separator between words. For example, "abc def" gives
                // ranges 0-3 and 4-7, and the range is colored when the word is not in the list.
                int wordEnd = wordStart + curWord.length();
                if(!wordList.contains(curWord))
                {
                    mnemonicEditText.getText().setSpan(highlightColorSpan, wordStart, wordEnd, 0);
                }
                wordStart = wordEnd + 1;
            }
        }

        private boolean checkWordsNumber(int wordsNumber)
        {
            // Accepts only multiples of 3 from 12 to 24, i.e. 12, 15, 18, 21 or 24 words.
            return (wordsNumber >= 12 && wordsNumber <= 24 && wordsNumber % 3 == 0);
        }

        private void clearError()
        {
            mnemonicEditText.setHelper(null);
            mnemonicEditText.setError(null);
        }

        private void setError(String errorMessage)
        {
            // Every error also shows the helper text about the allowed 12-to-24 word length.
            mnemonicEditText.setHelper(getString(R.string.rec_phrase_length_12_to_24));
            mnemonicEditText.setError(errorMessage);
        }

        private void enableRestoring()
        {
            restoreWalletButton.setEnabled(true);
        }

        private void disableRestoring()
        {
            restoreWalletButton.setEnabled(false);
        }
    }


    /**
     * Draws each BIP type name in the spinner_dropdown_item layout. A recycled convertView is
     * reused, and only its text is reset.
     */
    private class BipTypeSpinnerAdapter extends BaseAdapter
    {
        private Context context;
        private List<String> items = new ArrayList<String>();

        public BipTypeSpinnerAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no ids of their own, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            String bipTypeName = (String)getItem(position);
            if(view == null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_dropdown_item, parent,
                        false);
            }
            TextView bipTypeNameTextView = (TextView)view.findViewById(R.id.textViewBipType);
            bipTypeNameTextView.setText(bipTypeName);
            return view;
        }

    }


    private void stopBackgroundService()
    {
        Intent intent = new Intent(RestoreWalletActivity.this, UpdateService.class);
        stopService(intent);
    }

    private void startBackgroundService()
    {
        Intent intent = new Intent(RestoreWalletActivity.this, UpdateService.class);
        startService(intent);
    }


    private boolean onRestoreClicked()
    {
        boolean result = false;
        String mnemonicPhrase = mnemonicEditText.getText().toString();

        if(TextUtils.isEmpty(mnemonicPhrase))
        {
            mnemonicEditText.setError(getString(R.string.recovery_phrase_is_empty));
        }
        else
        {
            Info.hideKeyboard(RestoreWalletActivity.this);

            // Sets the confirmation-dialog preference before the restore starts, even if the
            // restore later fails.
            SharedPrefHelper.getInstance().setShowConfirmationDialog(true);

            // This must run before the task is created, because doInBackground fetches the helper
            // from WalletHelperFactory and so gets the one chosen here.
            setWalletHelperAndPrefFlags();

            RestoreWalletAsync restoreWallet = new RestoreWalletAsync(RestoreWalletActivity.this, mnemonicPhrase);
            restoreWallet.execute();
            result = true;
        }

        return result;
    }

    private void setWalletHelperAndPrefFlags()
    {
        // Any position other than 0 or 1 changes no flags and keeps the current helper.
        switch (bipTypeSpinner.getSelectedItemPosition())
        {
            case 0:
                SharedPrefHelper.getInstance().setIsCurrentBIP44(false);
                WalletHelperFactory.setBIP32Helper();
                break;
            case 1:
                SharedPrefHelper.getInstance().setEver44Used(true);
                SharedPrefHelper.getInstance().setIsCurrentBIP44(true);
                WalletHelperFactory.setBIP44Helper();
                break;
        }
    }



    class RestoreWalletAsync extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog dialog;
        private Activity contextActivity;
        private String mnemonicPhrase;

        public RestoreWalletAsync(Activity contextActivity, String mnemonicPhrase)
        {
            this.contextActivity = contextActivity;
            this.mnemonicPhrase = mnemonicPhrase;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(contextActivity);
            dialog.setMessage(getString(R.string.restore_wallet));
            dialog.setCancelable(false);
            contextActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Boolean result;

            Info info = Info.getInstance();
            WalletHelper walletHelper = WalletHelperFactory.getWalletHelper();

            // The update service is stopped before the wallet is replaced. Only the success branch
            // of onPostExecute starts it again.
            stopBackgroundService();
            DeterministicSeed deterministicSeed = null;
            try {
                // The seed is derived from the phrase alone, its words split on whitespace as the
                // checks split them, and creation time 0 sets no lower bound on the wallet's age.
                deterministicSeed = new DeterministicSeed(mnemonicPhrase.trim().replaceAll("\\s+", " "), null, "", 0);
            } catch (UnreadableWalletException e) {
                e.printStackTrace();
                // A phrase that DeterministicSeed rejects returns false, which leads to the
                // wrong-phrase toast.
                return false;
            }
            // The restored wallet is set up under the password currently held in Info.
            boolean walletSetupResult = walletHelper.setupOrCreateBitcoinWallet(deterministicSeed,
                    info.getCurrentWalletPassword(), null, contextActivity);

            if(walletSetupResult)
            {
                // Stored data is cleared and a new user id is sent only after setup succeeds, so a
                // failed restore leaves them as they were.
                info.clearAllDatabase();
                WalletAPI.getInstance().createSaveAndSendUserID();

                result = true;
            }
            else
                result = false;

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The keep-screen-on flag is cleared in both branches; the dialog is dismissed in each
            // branch separately.
            contextActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if(result) {
                // The post-restore update is planned before the service starts, so the restarted
                // service can pick it up.
                UpdateService.planAfterRestoreUpdate();
                startBackgroundService();
                dialog.dismiss();
                SharedPrefHelper.getInstance().setMnemonicCopied(true);
                // The stored password is reset to null once the restore succeeds.
                Info.getInstance().setCurrentPassword(null);
                Intent intentToWalletInfo = new Intent(RestoreWalletActivity.this,
                        WalletInfoActivity.class);
                // Asks the wallet info screen for a full refresh of the restored wallet.
                intentToWalletInfo.putExtra("do_full_portions_refresh", true);
                startActivity(intentToWalletInfo);
                finish();
            }
            else
            {
                dialog.dismiss();
                int toastLength = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.wrong_recpass, toastLength);
                toast.show();
            }
        }
    }
}
