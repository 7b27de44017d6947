/*
 * Sets up or creates the wallet at launch, then opens WalletInfoActivity behind an animated
 * splash. onCreate picks one of two paths from the stored no-password flag.
 * FastLoginOrCreateWithoutPassAsyncTask runs at once under a pulsing flash view, while the
 * password path shows an input whose submit runs LoginWithPasswordTask. Both tasks call
 * walletHelper.setupOrCreateBitcoinWallet on a background thread, send progress text through
 * ShowCurrentProcessCallback, and then call runFullDownloadIfNecessary. When that subscribes
 * onUpdateFinishedListener and sets needToWaitForCallback, onPostExecute leaves navigation to the
 * listener, which either animates into the main screen or shows a connection-error toast.
 * Animation steps are chained by posting runnables with cumulative delays on Handlers.
 */
package calvalix.wallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.UpdateHelper;
import calvalix.wallet.logic.api.WalletAPI;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.logic.blockchainProviders.exceptions.NoAccessToProviderException;
import calvalix.wallet.logic.blockchainProviders.exceptions.ResponseParsingException;
import calvalix.wallet.settings_activity.RestoreWalletActivity;
import calvalix.wallet.util.RunnableWithParams;

public class LoginActivity extends Activity {
    private final float SCALE_EXPAND = 2.2f;
    private final float SCALE_CONSTRICT = 0.8f;
    private final float ALPHA_HIDDEN = 0f;
    private final float ALPHA_VISIBLE = 1f;
    /**
     * Base duration in milliseconds for every animation step here; launchAnimation's cumulative
     * delays and the loading pulse period are derived from it.
     */
    private final int ANIM_DURATION = 500;
    /**
     * Set on the background thread when a post-restore download is started. While true, both
     * login tasks leave navigation to onUpdateFinishedListener.
     */
    private boolean needToWaitForCallback = false;

    private EditText passwordEditText;
    /**
     * Created on the main thread in onCreate, so runnables that ShowCurrentProcessCallback posts
     * to it update the views on that thread.
     */
    private Handler showCurrentProcessHandler;

    private WalletHelper walletHelper;
    /**
     * Built in onCreate and subscribed by runFullDownloadIfNecessary; it is unsubscribed by itself
     * after one result and again in onDestroy.
     */
    private RunnableWithParams<Boolean> onUpdateFinishedListener;
    private Info info;
    private TextView processDescribingTextView;
    private TextView processDescribingTextViewSubtext;
    private Animation anim;
    /**
     * Counts repeats of the loading pulse; stopLoadingAnimation uses its parity to choose where
     * the pulse ends, and the end callback resets it to 0.
     */
    private int animationCycleStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        info = Info.getInstance();
        // The application context is passed, which lives as long as the process rather than as
        // long as this activity.
        info.setContext(getApplicationContext());

        setContentView(R.layout.activity_login);

        initViews();

        initEver44Used();

        walletHelper = WalletHelperFactory.getWalletHelper();

        initOnUpdateFinishedListener();

        // Must run before launchAnimation: it sets the logo, name and password holder to alpha 0
        // so the later animations fade them in.
        prepareAnimation();

        if (SharedPrefHelper.getInstance().isNoPassword()) {
            // Keeps the screen on during the background setup;
            // FastLoginOrCreateWithoutPassAsyncTask.onPostExecute clears the flag whatever the
            // result.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            new FastLoginOrCreateWithoutPassAsyncTask().execute();

            final View animView = findViewById(R.id.flashView);
            // The pulse on the flash view starts 300 ms after the task is launched; the task
            // itself does not wait for it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoading(animView);
                }
            }, 300);

        } else {
            // Lifts StrictMode checks on this thread; only the password path does this.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            showPasswordViews();
            // true also fades in the password holder; with no callback, nothing is scheduled after
            // the fades.
            launchAnimation(true, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the subscription so a later download finish event no longer reaches a listener
        // whose posted work refers to this destroyed activity.
        DownloadingListenersManager.getInstance().unsubscribeRestoreUpdateFinishedListener(onUpdateFinishedListener);
        super.onDestroy();
    }

    /**
     * Sets the Ever44Used flag only when no P24UAHForOneBTCSellingRate value is stored; otherwise
     * the stored flag is left as it is.
     */
    private void initEver44Used() {
        if (SharedPrefHelper.getInstance().getP24UAHForOneBTCSellingRate() == null) {
            SharedPrefHelper.getInstance().setEver44Used(true);
        }
    }

    private void initViews() {
        processDescribingTextView = (TextView) findViewById(R.id.un_appCreatingProgressTextView);
        processDescribingTextViewSubtext = (TextView) findViewById(R.id.un_appCreatingProgressTextViewSubtext);
        showCurrentProcessHandler = new Handler();
    }

    private void showPasswordViews() {
        initPasswordField();
        initLoginButton();
        initForgotPasswordButton();

        findViewById(R.id.passwordHolder).setVisibility(View.VISIBLE);
    }

    private void initPasswordField() {
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        // Any editor action starts a login, whatever its actionId; returning false lets the
        // default action handling continue.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onLoginPressed();
                return false;
            }
        });
    }

    private void initLoginButton() {
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginPressed();
            }
        });
    }

    private void initForgotPasswordButton() {
        View forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideableActivity.stopPasswordRequesting();
                startActivity(new Intent(LoginActivity.this, RestoreWalletActivity.class));
            }
        });
    }

    private void initOnUpdateFinishedListener() {
        final Handler handler = new Handler();
        // Receives the outcome of the restore update, possibly off the main thread, so all UI work
        // is posted to the handler created here on the main thread.
        onUpdateFinishedListener = new RunnableWithParams<Boolean>() {
            @Override
            public void run(final Boolean... params) {
                // params[0] is unboxed, so the caller must pass at least one non-null value; true
                // leads to the main screen, false to a connection-error toast.
                boolean isSuccessful = params[0];

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccessful) {

                            launchAnimation(false, new Runnable() {
                                @Override
                                public void run() {
                                    openMainApp();
                                }
                            });

                        } else {
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.ul_connectionError),
                                    Toast.LENGTH_LONG).show();
                        }

                        // The listener removes itself after one result, so a later finish event
                        // does not trigger a second navigation or toast.
                        DownloadingListenersManager.getInstance().unsubscribeRestoreUpdateFinishedListener(onUpdateFinishedListener);
                    }
                });
            }
        };
    }

    private void onLoginPressed() {

        String password = passwordEditText.getText().toString();

        // A new task is made for each press, because an AsyncTask instance can be executed only
        // once.
        LoginWithPasswordTask loginWithPasswordTask = new LoginWithPasswordTask(password);
        loginWithPasswordTask.execute();
    }

    private void prepareAnimation() {
        final View background = findViewById(R.id.loginBackground);
        final View logoView = findViewById(R.id.logo);
        final View appNameView = findViewById(R.id.appNameTextView);
        final View passwordHolderView = findViewById(R.id.passwordHolder);

        background.setVisibility(View.VISIBLE);

        logoView.setAlpha(ALPHA_HIDDEN);
        appNameView.setAlpha(ALPHA_HIDDEN);
        passwordHolderView.setAlpha(ALPHA_HIDDEN);
    }


    /**
     * Uses a new main-thread Handler and cumulative delays. With ANIM_DURATION 500, the flash view
     * shrinks at 0 ms and expands while fading at 625 ms. The logo, the name and, when asked, the
     * password holder fade in at 875 ms. afterAnimationCallback runs at 875 + 1500 = 2375 ms.
     */
    private void launchAnimation(final boolean showPasswordFields, final Runnable afterAnimationCallback){
        Handler handler = new Handler();

        int currentAnimTime = 0;

        currentAnimTime = postDelayedLogoAnimation(handler, currentAnimTime);
        currentAnimTime = postDelayedAppNameAndPasswordAnimation(handler, showPasswordFields, currentAnimTime);

        if (afterAnimationCallback != null){
            Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    afterAnimationCallback.run();
                }
            };

            currentAnimTime += ANIM_DURATION * 3;
            handler.postDelayed(finishRunnable, currentAnimTime);
        }

        // Clears any progress text left by ShowCurrentProcessCallback; this happens immediately,
        // not after the animation.
        processDescribingTextView.setText("");
        processDescribingTextViewSubtext.setText("");
    }

    private int postDelayedLogoAnimation(final Handler handler, int currentAnimTime){
        final View logoView = findViewById(R.id.flashView);
        final View background = findViewById(R.id.loginBackground);

        Runnable alphaRunnable = new Runnable() {
            @Override
            public void run() {
                // The login background must be a TransitionDrawable or the cast below throws
                // ClassCastException; its cross-fade lasts 1000 ms, twice ANIM_DURATION.
                logoView.animate()
                        .scaleX(SCALE_CONSTRICT).scaleY(SCALE_CONSTRICT)
                        .setDuration(ANIM_DURATION);
                ((TransitionDrawable)background.getBackground()).startTransition(1000);
            }
        };
        handler.post(alphaRunnable);

        Runnable scaleRunnable = new Runnable() {
            @Override
            public void run() {
                logoView.animate()
                        .scaleX(SCALE_EXPAND).scaleY(SCALE_EXPAND)
                        .alpha(ALPHA_HIDDEN)
                        .setDuration(ANIM_DURATION);
            }
        };
        // The compound assignment narrows the double result back to int: 0 + 500 × 1.25 = 625.0
        // becomes 625.
        currentAnimTime += ANIM_DURATION * 1.25;
        handler.postDelayed(scaleRunnable, currentAnimTime);

        return  currentAnimTime;
    }

    private int postDelayedAppNameAndPasswordAnimation(final Handler handler,
                                                       final boolean showPasswordFields,
                                                       int currentAnimTime) {
        final View logoView = findViewById(R.id.logo);
        final View appNameView = findViewById(R.id.appNameTextView);
        final View passwordHolderView = findViewById(R.id.passwordHolder);

        Runnable fadeRunnable = new Runnable() {
            @Override
            public void run() {
                // The logo fades in over half of ANIM_DURATION (250 ms) while settling at
                // SCALE_CONSTRICT.
                logoView.animate()
                        .alpha(ALPHA_VISIBLE)
                        .scaleY(SCALE_CONSTRICT).scaleX(SCALE_CONSTRICT)
                        .setDuration(ANIM_DURATION / 2);

                appNameView.animate()
                        .alpha(ALPHA_VISIBLE)
                        .setDuration(ANIM_DURATION);

                if (showPasswordFields) {
                    passwordHolderView.animate()
                            .alpha(ALPHA_VISIBLE)
                            .setDuration(ANIM_DURATION);
                }
            }
        };

        // Integer division: 500 / 2 adds 250 ms, so the fade starts at 875 ms when the previous
        // step returned 625.
        currentAnimTime += ANIM_DURATION / 2;
        handler.postDelayed(fadeRunnable, currentAnimTime);

        return currentAnimTime;
    }

    private Animation getLoadAnim() {
        return AnimationUtils.loadAnimation(this, R.anim.fade_animation);
    }

    /**
     * REVERSE with INFINITE repeats makes the view pulse back and forth until stopLoadingAnimation
     * sets a finite count. Each repeat flips direction and adds one to animationCycleStep, so its
     * parity tells which way the next half-cycle runs.
     */
    private void startLoading(final View flashView) {
        anim = getLoadAnim();
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(ANIM_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(false);
        flashView.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                animationCycleStep++;
            }
        });
    }

    /**
     * Needs anim from startLoading. Replacing the listener stops the counting. At the next repeat,
     * the repeat count becomes 0 when an even number of half-cycles have run and 1 when odd, so
     * the pulse can finish instead of looping. When it ends, the counter goes back to 0.
     */
    private void stopLoadingAnimation() {
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationCycleStep = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationCycleStep % 2 == 0) {
                    anim.setRepeatCount(0);
                } else {
                    anim.setRepeatCount(1);
                }
            }
        });
    }

    /**
     * Fades the name and password holder out over ANIM_DURATION. Only once that same delay has
     * passed does it start the pulse on the logo and remove the holder from layout, so the holder
     * does not collapse mid-fade.
     */
    private void onEnterWithPasswordLoading() {
        final View logoView = findViewById(R.id.logo);
        final View appNameView = findViewById(R.id.appNameTextView);
        final View passwordHolderView = findViewById(R.id.passwordHolder);

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                appNameView.animate().alpha(ALPHA_HIDDEN).setDuration(ANIM_DURATION);
                passwordHolderView.animate().alpha(ALPHA_HIDDEN).setDuration(ANIM_DURATION);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoading(logoView);

                // Progress text is shown here only when a password is set.
                if (!SharedPrefHelper.getInstance().isNoPassword()) {
                    processDescribingTextView.setVisibility(View.VISIBLE);
                }

                passwordHolderView.setVisibility(View.GONE);
            }
        }, ANIM_DURATION);
    }

    /**
     * Reverses onEnterWithPasswordLoading on the incorrect-password path. The holder is made
     * visible before its alpha animation so the fade-in can be seen, and the pulse is told to end
     * rather than cut off.
     */
    private void hideEnterWithPasswordLoading() {
        View appNameView = findViewById(R.id.appNameTextView);
        View passwordHolderView = findViewById(R.id.passwordHolder);

        stopLoadingAnimation();

        passwordHolderView.setVisibility(View.VISIBLE);
        appNameView.animate().alpha(ALPHA_VISIBLE).setDuration(ANIM_DURATION);
        passwordHolderView.animate().alpha(ALPHA_VISIBLE).setDuration(ANIM_DURATION);

        processDescribingTextView.setVisibility(View.GONE);
    }

    private void openMainApp() {
        Intent walletIntent = new Intent(this, WalletInfoActivity.class);
        startActivity(walletIntent);
    }

    private class FastLoginOrCreateWithoutPassAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute to tell a setup failure from a
         * download failure; AsyncTask makes such writes visible to onPostExecute.
         */
        boolean walletSuccessfullyGot;

        public FastLoginOrCreateWithoutPassAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ShowCurrentProcessCallback showCurrentProcessCallback = new ShowCurrentProcessCallback(showCurrentProcessHandler);
            walletSuccessfullyGot = walletHelper.setupOrCreateBitcoinWallet(null, "", showCurrentProcessCallback, LoginActivity.this);

            // On the first start, and only when online, the default currency is updated here,
            // whether or not the wallet setup succeeded.
            if (SharedPrefHelper.getInstance().isFirstAppStart() && ConnectionChangeReceiver.isOnline(LoginActivity.this)) {
                UpdateHelper.getInstance().updateDefaultCurrency();
            }

            if (!walletSuccessfullyGot) {
                // The failure is reported to the server synchronously, which this background
                // thread allows.
                WalletAPI.getInstance().logBugToServerSynchronously("LoginActivity.FastLoginOrCreateWithoutPassAsyncTask.Error in setup or create of Bitcoin wallet!");

                return false;
            } else {
                try {
                    // May set needToWaitForCallback; a provider or parsing exception counts as
                    // failure, which onPostExecute reports as a connection error because the
                    // wallet itself was obtained.
                    runFullDownloadIfNecessary(showCurrentProcessCallback);
                } catch (NoAccessToProviderException | ResponseParsingException e) {
                    return false;
                }
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // While the restore update is pending, neither result is shown here;
            // onUpdateFinishedListener handles it.
            if (!needToWaitForCallback) {
                if (success) {

                    launchAnimation(false, new Runnable() {
                        @Override
                        public void run() {
                            openMainApp();
                        }
                    });

                } else {
                    // Setup worked but the download threw, so a connection error is shown; a
                    // failed setup gets the wallet-could-not-be-created message instead.
                    if (walletSuccessfullyGot) {
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.ul_connectionError),
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.ul_walletCouldntBeCreated), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Runs on every path, including the waiting one, ending the keep-screen-on started in
            // onCreate.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private class LoginWithPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private boolean walletSuccessfullyGot;
        private String password;

        public LoginWithPasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the keyboard is
            // hidden and the fade-out starts before setup begins.
            Info.hideKeyboard(LoginActivity.this);
            onEnterWithPasswordLoading();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ShowCurrentProcessCallback showCurrentProcessCallback = new ShowCurrentProcessCallback(showCurrentProcessHandler);

            walletSuccessfullyGot = walletHelper.setupOrCreateBitcoinWallet(null, password, showCurrentProcessCallback, LoginActivity.this);
            if (walletSuccessfullyGot) {
                // The password is stored in Info only after a successful setup; a failed setup
                // returns false without trying the download.
                info.setCurrentPassword(password);

                try {
                    runFullDownloadIfNecessary(showCurrentProcessCallback);
                } catch (NoAccessToProviderException | ResponseParsingException e) {
                    return false;
                }

                return true;
            } else {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                afterSuccessfulWalletDecryption();
            } else {
                afterFailedWalletDecryption();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        private void afterSuccessfulWalletDecryption() {
            HideableActivity.stopPasswordRequesting();
            // As in the no-password task, a pending post-restore download leaves navigation to
            // onUpdateFinishedListener.
            if (!needToWaitForCallback) {
                // finish only schedules this activity to close, so starting WalletInfoActivity
                // right after still works and Back does not return to this screen.
                finish();
                openMainApp();
            }
        }

        private void afterFailedWalletDecryption() {
            // true here means setup worked and only the download step threw, so the password is
            // not blamed; otherwise the field shows an incorrect-password error and the form
            // returns.
            if (walletSuccessfullyGot) {
                Toast.makeText(LoginActivity.this, getString(R.string.ul_connectionError), Toast.LENGTH_LONG).show();
            } else {
                passwordEditText.setError(getString(R.string.ul_incorrectPassword));
                hideEnterWithPasswordLoading();
            }
        }
    }

    /**
     * Called from both tasks' doInBackground, so it runs off the main thread, and progress text
     * goes through the callback's posting. It acts only when the stored post-restore update flag
     * is set and the device is online; otherwise nothing here changes navigation.
     */
    private void runFullDownloadIfNecessary(ShowCurrentProcessCallback showCurrentProcessCallback) throws NoAccessToProviderException, ResponseParsingException {
        SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance();
        if (sharedPrefHelper.getNeedAfterRestoreUpdate() && ConnectionChangeReceiver.isOnline(this)) {
            UpdateService.setIsAppInForeground(true);
            // Set before the subscription below, so the onPostExecute that follows this background
            // work skips its own navigation.
            needToWaitForCallback = true;
            showCurrentProcessCallback.runTextCallback(getString(R.string.ul_downloadingTransactions));
            DownloadingListenersManager.getInstance().subscribeToRestoreUpdateFinished(onUpdateFinishedListener);
        }
    }

    /**
     * Progress reporter passed to setupOrCreateBitcoinWallet and used by
     * runFullDownloadIfNecessary. Text changes are posted to the given Handler, so run and
     * runTextCallback may be called from a background thread. The show and hide methods change
     * visibility directly and belong on the main thread.
     */
    public class ShowCurrentProcessCallback implements Runnable {
        private String processName;
        private android.os.Handler handler;

        public ShowCurrentProcessCallback(android.os.Handler handler) {
            this.handler = handler;
        }

        public void setCurrentProcessName(String name) {
            processName = name;
        }

        public void showProcessTextView() {
            processDescribingTextView.setVisibility(View.VISIBLE);
        }

        public void showProcessTextViewSubtext() {
            processDescribingTextViewSubtext.setVisibility(View.VISIBLE);
        }

        public void hideProcessTextViewSubtext() {
            processDescribingTextViewSubtext.setVisibility(View.GONE);
        }

        @Override
        public void run() {
            // The posted runnable reads processName when it runs, not when it is posted, so a name
            // set again before then replaces the earlier one on screen.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProcessTextView();
                    processDescribingTextView.setText(processName);
                }
            });
        }

        public void runTextCallback(String processName) {
            setCurrentProcessName(processName);
            run();
        }
    }

}
