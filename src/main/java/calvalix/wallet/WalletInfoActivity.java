/*
 * Drives the wallet's main screen: the BTC balance in the collapsing toolbar, the fiat balance and
 * average rate, a transaction history list that gives way to an empty layout, a floating
 * receive/send/exchange menu, a navigation drawer and options-menu alerts. Background download
 * events reach it as Runnables registered with DownloadingListenersManager, and each one is
 * re-posted through a shared Handler so the redraw from local storage runs on the UI thread.
 * onCreate must set up the singletons, the buttons and the listener objects before anything
 * subscribes or reads preferences. onResume rebuilds the list and subscribes every listener, and
 * onPause removes them again. A pull-to-refresh plans a total update and subscribes the finish
 * listener, which stops both spinners and then unsubscribes itself.
 */
package calvalix.wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.velnetix.ratingrequest.RatingRequestView;

import calvalix.wallet.addresses_activity.AddressesActivity;
import calvalix.wallet.exchange_activity.RUBExchangeActivity;
import calvalix.wallet.exchange_activity.UAHExchangeActivity;
import calvalix.wallet.logic.ConnectionChangeReceiver;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.DownloadingListenersManager;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.TransactionsStorage;
import calvalix.wallet.logic.WalletHelper;
import calvalix.wallet.logic.WalletHelperFactory;
import calvalix.wallet.logic.api.background.UpdateService;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.settings_activity.ChangePasswordActivity;
import calvalix.wallet.settings_activity.SettingsActivity;
import calvalix.wallet.ui.ShadowCollapsingToolbarLayout;
import calvalix.wallet.util.RatingManager;
import calvalix.wallet.util.RunnableWithParams;

import java.math.BigDecimal;
import java.util.List;

/**
 * Listens to app bar offset changes, which decide whether pull-to-refresh may start, and to
 * navigation drawer item taps.
 */
public class WalletInfoActivity
        extends HideableActivity
        implements AppBarLayout.OnOffsetChangedListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Milliseconds between closing the action menu and opening the chosen screen, so the close
     * animation can play before the new screen covers it.
     */
    private final int TOGGLE_MENU_DURATION = 300;
    private TextView fiatBalanceTextView;
    private RecyclerView txHistoryRecyclerView;
    private SwipeRefreshLayout swipeLayout;
    private ShadowCollapsingToolbarLayout mCollapsingLayout;
    private AppBarLayout appBarLayout;
    private TextView exchangeRateTextView;
    /**
     * Lives in the empty-history layout and opens the UAH exchange screen in buy mode; its
     * visibility follows the fiat currency and exchange setting, and its enabled state follows
     * connectivity.
     */
    public Button buyBTCButton;
    /**
     * Saved layout manager state, read in onRestoreInstanceState and reapplied in onResume; it
     * stays null when nothing was saved.
     */
    private Parcelable listState;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Second pull-to-refresh container, shown instead of the list when there are no transactions;
     * its spinner is always started and stopped together with swipeLayout's.
     */
    private SwipeRefreshLayout emptyLayout;
    /**
     * Set from onPrepareOptionsMenu; refreshAlerts does nothing until both alert items are
     * non-null.
     */
    private MenuItem alertPasswordMenuItem;
    private Menu menu;
    private MenuItem alertMnemonicMenuItem;
    private FloatingActionMenu bitcoinActionsMenu;
    private ActionBarDrawerToggle drawerToggle;
    private FloatingActionButton receiveBtn, sendBtn, exchangeBtn;
    /**
     * Assigned again in initSingletons; both assignments take the same singleton.
     */
    private Info info = Info.getInstance();
    private SharedPrefHelper sharedPrefHelper;
    private WalletHelper walletHelper;
    // Download events callbacks.
    private Runnable ratesChangeCallback;
    private Runnable balanceChangeCallback;
    private Runnable transactionsChangeListener;
    private Runnable chainLengthListener;
    private Runnable onUpdateStartedListener;
    /**
     * Receives one Boolean argument, true when the restore or total update succeeded.
     */
    private RunnableWithParams<Boolean> onUpdateFinishedListener;
    /**
     * Receives one Boolean argument, the new connectivity state.
     */
    private RunnableWithParams<Boolean> onInternetConnectionChanged;

    /**
     * The setup order carries dependencies: initSingletons comes first because most later steps
     * read sharedPrefHelper, the floating buttons exist before checkExchangeSetting rearranges
     * them, and initEventListeners creates the Runnables before subscribeDownloadingListeners
     * registers them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any view work, so the running version code is recorded even if a later
        // step throws.
        refreshLastAppVersionSeen();
        setContentView(R.layout.activity_wallet_info);
        MyLogging.getInstance().logD(this, "onCreate().");

        initSingletons();
        initNoPasswordAlert();
        initFloatingBitcoinActions();
        initActionbar();
        initNavDrawer();
        initScreenContent();
        initEventListeners();

        // Only the download listeners are registered here; onResume registers the full set,
        // including the restore-update and connectivity listeners.
        subscribeDownloadingListeners();
        checkExchangeSetting();
        startRestoreUpdateDownloadingIfNeeded();
        trackUserMnemonicBip();
        showUahToBtcExchangeAlert();
    }

    /**
     * Sends one screen-view hit whose custom dimension, at the index held in an integer resource,
     * names the mnemonic type in use.
     */
    private void trackUserMnemonicBip() {
        Tracker tracker = ((WalletApp) getApplication()).getDefaultTracker();
        Boolean isBip44 = sharedPrefHelper.isCurrentBIP44();

        // A null preference counts as BIP44 and only an explicit false selects BIP32: null gives
        // the bip44 label, true gives bip44, false gives bip32.
        boolean isCurrentBIP44 = (isBip44 != null && !isBip44) ? false : true;
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(getResources().getInteger(R.integer.mnemonic_bip_custom_dim_pos),
                        isCurrentBIP44 ? getString(R.string.mnemonic_bip44) : getString(R.string.mnemonic_bip32))
                .build());
    }

    private void refreshLastAppVersionSeen() {
        int currentVersionCode = WalletApp.getAppVersionCode();

        // WalletApp returns -1 when it has no version code, and then the stored value is left as
        // it was.
        if (currentVersionCode != -1) {
            SharedPrefHelper.getInstance().saveLastSeenAppVersion(currentVersionCode);
        }
    }

    /**
     * Shows the mnemonic alert item until the mnemonic is marked copied, and the password alert
     * item while no password is set. It re-finds both items in the stored menu, but only after
     * onPrepareOptionsMenu has set the fields; before that it returns false and changes nothing.
     */
    private boolean refreshAlerts() {
        boolean alertRefreshed = false;

        if (alertMnemonicMenuItem != null && alertPasswordMenuItem != null) {
            alertPasswordMenuItem = menu.findItem(R.id.menu_action_set_password);
            alertMnemonicMenuItem = menu.findItem(R.id.menu_action_write_mnemonic);
            alertMnemonicMenuItem.setVisible(!sharedPrefHelper.isMnemonicCopied());
            boolean showPasswordAlert = sharedPrefHelper.isNoPassword();
            alertPasswordMenuItem.setVisible(showPasswordAlert);
            alertRefreshed = true;
        }

        return alertRefreshed;
    }

    /**
     * One Handler, created on the thread that runs onCreate (the UI thread), is shared by every
     * callback, so all posted redraws run there in the order they arrive.
     */
    private void initEventListeners() {
        Handler handler = new Handler();
        initDownloadChangeListeners(handler);
        initInternetConnectionChangedListener(handler);
        initUpdateListeners(handler);
    }

    private void initInternetConnectionChangedListener(final Handler handler) {
        onInternetConnectionChanged = new RunnableWithParams<Boolean>() {
            @Override
            public void run(final Boolean... params) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads only the first argument: true re-enables the network-dependent
                        // buttons, false disables them.
                        if (params[0]) {
                            onEnableInternetConnection();
                        } else {
                            onDisabledInternetConnection();
                        }
                    }
                });
            }
        };
    }

    /**
     * The same finish listener serves restore updates and pull-to-refresh total updates. After any
     * run it unsubscribes only from total-update notifications, so each pull-to-refresh must
     * subscribe it again in makeTotalUpdateAsync, while the restore-update subscription lasts
     * until onPause.
     */
    private void initUpdateListeners(final Handler handler) {
        onUpdateFinishedListener = new RunnableWithParams<Boolean>() {
            @Override
            public void run(final Boolean... params) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopAllRefreshAnimations();
                        // A false result means the update failed; the toast then tells offline
                        // apart from other errors.
                        if (!params[0]) {
                            showUpdateError();
                        }
                        unsubscribeUpdateFinishedListeners();
                    }
                });
            }
        };

        // Starts the spinners on both refresh layouts, whichever of them is visible at the moment.
        onUpdateStartedListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startAllRefreshAnimation();
                    }
                });
            }
        };
    }

    /**
     * Builds the four Runnables that the download manager calls; none of them touches views
     * directly, each posts its work through the handler.
     */
    private void initDownloadChangeListeners(final Handler handler) {
        initRatesChangeCallback(handler);
        initBalanceChangeCallback(handler);
        initTransactionsChangeCallback(handler);
        initChainLengthCallback(handler);
    }

    /**
     * Rate and balance changes both redraw only the toolbar title and fiat balance; the average
     * rate line is redrawn only through refreshBalanceAndHistoryFromLocal.
     */
    private void initRatesChangeCallback(final Handler handler) {
        ratesChangeCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshBalanceFromLocal();
                    }
                });
            }
        };
    }

    private void initBalanceChangeCallback(final Handler handler) {
        balanceChangeCallback = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshBalanceFromLocal();
                    }
                });
            }
        };
    }

    private void initTransactionsChangeCallback(final Handler handler) {
        transactionsChangeListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads a fresh list from storage when the post runs rather than when the
                        // event fires, so several quick events all draw the latest data.
                        refreshTransactionHistory(TransactionsStorage.getInstance().getTransactions());
                    }
                });
            }
        };
    }

    /**
     * A chain length change redraws the whole history from storage, the same path a transaction
     * change takes.
     */
    private void initChainLengthCallback(final Handler handler) {
        chainLengthListener = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTransactionHistoryFromLocal();
                    }
                });
            }
        };
    }

    /**
     * One-time notice, shown only when the fiat currency is UAH, UAH-to-BTC is off and the show
     * flag is still set.
     */
    private void showUahToBtcExchangeAlert() {
        SharedPrefHelper prefs = SharedPrefHelper.getInstance();

        if (prefs.getCurrentFiatCurrency() == MyCurrency.UAH
                && !prefs.isUahToBtcEnabled()
                && prefs.toShowUahToBtcExchangeAlert()) {

            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.buy_btc)
                    .setMessage(R.string.upcoming_bitcoin_exchange_info)
                    .setPositiveButton(R.string.ok_button_label, null)
                    .setNegativeButton(R.string.learn_more,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://news.example/uah-to-btc-exchange")));
                                }
                            }
                    )
                    .show();

            // Cleared right after show() whatever button is pressed later, so a dismissal by back
            // still prevents the notice from appearing again.
            prefs.setToShowUahToBtcExchangeAlert(false);
        }
    }

    private void initSingletons() {
        info = Info.getInstance();
        sharedPrefHelper = SharedPrefHelper.getInstance();
        walletHelper = WalletHelperFactory.getWalletHelper();
    }

    /**
     * Sets up the floating menu to close on outside taps and to animate its icon, wires the three
     * action buttons, and gives each button the same show and hide animations.
     */
    private void initFloatingBitcoinActions() {
        // create a FAM
        bitcoinActionsMenu = (FloatingActionMenu) findViewById(R.id.btc_actions_menu);
        bitcoinActionsMenu.setClosedOnTouchOutside(true);
        // The settings icon is the icon shown while the menu is closed; the cancel icon replaces
        // it while open.
        createCustomAnimation(bitcoinActionsMenu, R.drawable.ic_action_settings);

        initReceiveButton();
        initSendButton();
        initExchangeButton();

        FloatingActionButton[] floatingActionButtons = new FloatingActionButton[]{receiveBtn, sendBtn, exchangeBtn};

        for (FloatingActionButton button : floatingActionButtons) {
            button.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_action_button_show_animation));
            button.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_action_button_hide_animation));
        }
    }

    /**
     * Rebuilds the menu as receive, send, exchange in that order, labelling exchange sell/buy when
     * the fiat currency isn't RUB and UAH-to-BTC is on, otherwise sell. The exchange setting then
     * removes or re-adds exchangeBtn, judged by the menu's raw child count against 6 and 8 rather
     * than by a count of buttons.
     */
    private void checkExchangeSetting() {

        if (SharedPrefHelper.getInstance().getCurrentFiatCurrency() != MyCurrency.RUB &&
                SharedPrefHelper.getInstance().isUahToBtcEnabled()) {
            exchangeBtn.setLabelText(getString(R.string.sell_buy));
            bitcoinActionsMenu.removeAllMenuButtons();
            bitcoinActionsMenu.addMenuButton(receiveBtn);
            bitcoinActionsMenu.addMenuButton(sendBtn);
            bitcoinActionsMenu.addMenuButton(exchangeBtn);

        } else {
            exchangeBtn.setLabelText(getString(R.string.sell));
            bitcoinActionsMenu.removeAllMenuButtons();
            bitcoinActionsMenu.addMenuButton(receiveBtn);
            bitcoinActionsMenu.addMenuButton(sendBtn);
            bitcoinActionsMenu.addMenuButton(exchangeBtn);
        }

        if (!SharedPrefHelper.getInstance().isExchangeEnabled()) {
            if (bitcoinActionsMenu.getChildCount() > 6) {
                bitcoinActionsMenu.removeMenuButton(exchangeBtn);
            }
        } else {
            if (bitcoinActionsMenu.getChildCount() < 8) {
                bitcoinActionsMenu.addMenuButton(exchangeBtn);
            }
        }
    }

    /**
     * Stores the moment the screen left the foreground as a millisecond timestamp in preferences.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyLogging.getInstance().logW(this, "onStop() called.");
        long timeInBackgroundMillis = System.currentTimeMillis();
        sharedPrefHelper.setTimeForFullUpdateAfterBackground(timeInBackgroundMillis);
    }

    /**
     * Shrinks the icon to 0.2 in 50 ms, then grows it back to 1.0 in 150 ms once the shrink ends,
     * about 200 ms in total. The two listener callbacks choose opposite images for the same
     * isOpened value, so the image left at the end is cancel while the menu is open and the passed
     * icon while it is closed.
     */
    private void createCustomAnimation(final FloatingActionMenu menu, final int iconResId) {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                menu.getMenuIconView().setImageResource(menu.isOpened()
                        ? iconResId : R.drawable.ic_action_cancel);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menu.getMenuIconView().setImageResource(menu.isOpened()
                        ? R.drawable.ic_action_cancel : iconResId);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Set on the AnimatorSet, so the overshoot with tension 2 applies to all four child
        // animators and makes the icon briefly grow past full size.
        set.setInterpolator(new OvershootInterpolator(2));

        menu.setIconToggleAnimatorSet(set);
    }

    /**
     * The up indicator is replaced with a menu icon; its taps reach drawerToggle in
     * onOptionsItemSelected, which opens the drawer.
     */
    private void initActionbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_bar_menu);
        mCollapsingLayout = (ShadowCollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    }

    /**
     * Creates a new layout manager and adapter on every call, and onResume reaches it twice,
     * directly and through initScreenContent. Any scroll position must therefore be read from the
     * old manager before this runs, as onResume does.
     */
    private void initHistoryList() {
        txHistoryRecyclerView = (RecyclerView) findViewById(R.id.transactions_list);

        linearLayoutManager = new LinearLayoutManager(this);

        txHistoryRecyclerView.setLayoutManager(linearLayoutManager);
        txHistoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // A 2-pixel dead zone ignores scroll jitter: a scroll down of 3 px or more closes
                // and hides the menu button, and a scroll up of 3 px or more brings it back.
                if (dy > 2) {
                    hideMenuButton(true);

                } else if (dy < -2) {
                    showMenuButton(true);
                }
            }
        });

        final HistoryAdapter adapter = new HistoryAdapter();

        // Only the full onChanged notification (notifyDataSetChanged) toggles list against empty
        // layout; the ranged item notifications don't reach this observer.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // emptyLayout is still null when this observer is registered, but
                // initScreenContent assigns it in initEmptyTxHistory before the first data load
                // can fire onChanged.
                if (adapter.getItemCount() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    txHistoryRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    txHistoryRecyclerView.setVisibility(View.GONE);
                }
            }
        });

        adapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, WalletTx exchange) {
                Intent intent = new Intent(WalletInfoActivity.this, TransactionInfoActivity.class);
                // The tapped transaction travels to the detail screen as Gson JSON under this
                // extra key.
                intent.putExtra("calvalix.wallet.transaction", new Gson().toJson(exchange));
                startActivity(intent);
            }
        });

        // Every outcome first removes the rating item and records the choice; accepting opens the
        // store listing and agreeing to give feedback opens the email composer.
        adapter.setOnRatingRequestResultListener(new RatingRequestView.OnRatingRequestResultListener() {
            @Override
            public void onRating(RatingRequestView view) {
                hideRatingRequest();
                RatingManager.trackRatingAccepted();
                openMarketActivity();
            }

            @Override
            public void onRatingDeclined(RatingRequestView view) {
                hideRatingRequest();
                RatingManager.trackRatingDeclined();
            }

            @Override
            public void onFeedback(RatingRequestView view) {
                hideRatingRequest();
                RatingManager.trackFeedbackAccept();
                onEmailUs();
            }

            @Override
            public void onFeedbackDeclined(RatingRequestView view) {
                hideRatingRequest();
                RatingManager.trackFeedbackDeclined();
            }
        });

        txHistoryRecyclerView.setAdapter(adapter);
    }

    private void initEmptyTxHistory() {
        initWelcomeTexts();
        hideShowExchangeButton();
        initBounceAnimation();
        initEmptyLayout();
    }

    private void initWelcomeTexts() {
        TextView welcomeTextView = (TextView) findViewById(R.id.textview_welcome);

        if (welcomeTextView != null) {
            // Built as welcome text, a space, the wallet name and an exclamation mark.
            String fullMessage = getString(R.string.welcome_message) + " " + getString(R.string.wallet_name) + "!";
            welcomeTextView.setText(fullMessage);
        }

        TextView emptyTextView = (TextView) findViewById(R.id.empty_textview);

        if (emptyTextView != null) {
            emptyTextView.setText(R.string.empty_list_text);
        }
    }

    /**
     * The buy button shows only for a non-RUB fiat currency with the exchange enabled, the same
     * currency test checkExchangeSetting uses for the menu label.
     */
    private void hideShowExchangeButton() {
        if (!sharedPrefHelper.getCurrentFiatCurrency().equals(MyCurrency.RUB) && sharedPrefHelper.isExchangeEnabled()) {
            buyBTCButton.setVisibility(View.VISIBLE);
        } else {
            buyBTCButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping anywhere in the empty area plays a bounce on the floating action menu; if the layout
     * has no such area, nothing is wired.
     */
    private void initBounceAnimation() {
        LinearLayout clickableEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout_clickable);
        if (clickableEmptyLayout != null) {
            final Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
            clickableEmptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitcoinActionsMenu.startAnimation(bounceAnimation);
                }
            });
        }
    }

    private void initEmptyLayout() {
        emptyLayout = (SwipeRefreshLayout) findViewById(R.id.empty_layout);
        if (emptyLayout != null) {
            emptyLayout.setColorSchemeResources(R.color.primaryColor);
            // Both refresh layouts run the same total update, so a pull works whether the list or
            // the empty view is showing.
            emptyLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    makeTotalUpdateAsync();
                }
            });
        }
    }

    private void initSwipeToRefresh() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeLayout != null) {
            swipeLayout.setColorSchemeResources(R.color.primaryColor);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    makeTotalUpdateAsync();
                }
            });
        }
    }

    /**
     * Runs again from onResume, replacing the adapter each time, so it ends by redrawing balance,
     * rate and history from local storage.
     */
    private void initScreenContent() {
        fiatBalanceTextView = (TextView) findViewById(R.id.fiat_textview);
        initHistoryList();
        buyBTCButton = (Button) findViewById(R.id.buy_bitcoin_button);
        buyBTCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBTCPressed();
            }
        });
        // Must come after initHistoryList, because the adapter observer and drawTransactionHistory
        // need emptyLayout, which is assigned in here.
        initEmptyTxHistory();
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        exchangeRateTextView = (TextView) findViewById(R.id.average_exchange_rate_textview);
        initSwipeToRefresh();
        refreshBalanceAndHistoryFromLocal();
    }

    /**
     * When no password is set, merges an empty Bundle into the launching intent's extras.
     */
    private void initNoPasswordAlert() {
        if (sharedPrefHelper.isNoPassword()) {
            Intent intent = getIntent();
            intent.putExtras(new Bundle());
        }
    }

    private void initReceiveButton() {
        receiveBtn = (FloatingActionButton) findViewById(R.id.action_receive);
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the menu with animation, then opens the receive screen
                // TOGGLE_MENU_DURATION ms later on a new Handler bound to the UI thread.
                hideMenu(true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startReceiveActivity();
                    }
                }, TOGGLE_MENU_DURATION);
            }
        });
    }

    private void initSendButton() {
        sendBtn = (FloatingActionButton) findViewById(R.id.action_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu(true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendPressed();
                    }
                }, TOGGLE_MENU_DURATION);
            }
        });
    }

    /**
     * The button starts invisible, and the floating menu decides when to show it; if the layout
     * lacks the view, no listener is set.
     */
    private void initExchangeButton() {
        exchangeBtn = (FloatingActionButton) findViewById(R.id.action_exchange);
        if (exchangeBtn != null) {
            exchangeBtn.setVisibility(View.INVISIBLE);
            exchangeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMenu(true);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sellBuyPressed();
                        }
                    }, TOGGLE_MENU_DURATION);
                }
            });
        }

    }

    private void initNavDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is built even when the drawer layout is missing; it is registered as drawer
        // listener only when the layout exists.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);

        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(drawerToggle);
        }
        initDevelopersLink();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    /**
     * Tapping the developer logo in the drawer opens the developers' web page in a browser.
     */
    private void initDevelopersLink() {
        View devLinkView = findViewById(R.id.logo_dev_image_view);

        if (devLinkView != null) {
            devLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallet-developers.example/"));
                    startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Offline, send and exchange actions are disabled and the buy button is greyed out; receive
     * stays usable.
     */
    private void onDisabledInternetConnection() {
        sendBtn.setEnabled(false);
        exchangeBtn.setEnabled(false);
        buyBTCButton.setEnabled(false);
        buyBTCButton.setTextColor(getResources().getColor(R.color.drawer_secondary_text));
    }

    private void onEnableInternetConnection() {
        sendBtn.setEnabled(true);
        exchangeBtn.setEnabled(true);
        buyBTCButton.setEnabled(true);
        buyBTCButton.setTextColor(getResources().getColor(R.color.secondaryText));
    }

    /**
     * true installs the second animation pair with show and hide swapped, for the entry effect in
     * onResume; false restores the defaults that scrolling uses.
     */
    private void switchMenuBtnAnim(boolean isStartAnim) {
        if (isStartAnim) {
            bitcoinActionsMenu.setMenuButtonShowAnimation(AnimationUtils.
                    loadAnimation(this, R.anim.floating_action_button_hide_animation_second));

            bitcoinActionsMenu.setMenuButtonHideAnimation(AnimationUtils.
                    loadAnimation(this, R.anim.floating_action_button_show_animation_second));
        } else {
            bitcoinActionsMenu.setMenuButtonShowAnimation(AnimationUtils.
                    loadAnimation(this, R.anim.floating_action_button_show_animation));
            bitcoinActionsMenu.setMenuButtonHideAnimation(AnimationUtils.
                    loadAnimation(this, R.anim.floating_action_button_hide_animation));
        }
    }

    private boolean isMenuOpened() {
        return bitcoinActionsMenu.isOpened();
    }

    private void hideMenu(boolean animated) {
        bitcoinActionsMenu.close(animated);
    }

    /**
     * Closes the open menu first so its child buttons don't stay on screen after the main button
     * hides.
     */
    private void hideMenuButton(boolean animated) {
        hideMenu(animated);
        bitcoinActionsMenu.hideMenuButton(animated);
    }

    private void showMenuButton(boolean animated) {
        bitcoinActionsMenu.showMenuButton(animated);
    }

    /**
     * Inserts the rating item one row below the first fully visible row: if row 0 is fully visible
     * it goes at 1, and if no row is fully visible the finder returns NO_POSITION (-1) and it goes
     * at 0.
     */
    private void showRatingRequest() {
        ((HistoryAdapter) txHistoryRecyclerView.getAdapter()).showRatingRequestItem(
                ((LinearLayoutManager) txHistoryRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1);
    }

    private void hideRatingRequest() {
        ((HistoryAdapter) txHistoryRecyclerView.getAdapter()).hideRatingRequestItem();
    }

    /**
     * Tries the market scheme first; if no app handles it, ActivityNotFoundException sends the
     * user to the store's web page for the same package name.
     */
    private void openMarketActivity() {
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    /**
     * The first visible position is read before initHistoryList replaces the layout manager. The
     * content is then rebuilt, the menu rearranged, the entry animation played, the listeners
     * subscribed and the buttons matched to connectivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLogging.getInstance().logW(this, "onResume() started.");

        int position = linearLayoutManager.findFirstVisibleItemPosition();
        initHistoryList();
        initScreenContent();
        checkExchangeSetting();
        // The menu button is hidden at once, then shown 300 ms later with the swapped animations,
        // after which the defaults are restored for scroll-driven hiding.
        switchMenuBtnAnim(true);
        hideMenuButton(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMenuButton(true);
                switchMenuBtnAnim(false);
            }
        }, 300);

        // Added here and removed in onPause, so the listener is only active while the screen is in
        // the foreground.
        appBarLayout.addOnOffsetChangedListener(this);

        refreshAlerts();
        refreshBalanceAndHistoryFromLocal();
        subscribeEventListeners();
        // Fires the adapter observer, which chooses between the list and the empty layout from the
        // current item count.
        txHistoryRecyclerView.getAdapter().notifyDataSetChanged();

        restoreRecyclerViewState();

        // Applied after the saved state, so the position read at the start of onResume overrides
        // it.
        txHistoryRecyclerView.scrollToPosition(position);

        if (ConnectionChangeReceiver.isOnline(this)) {
            onEnableInternetConnection();
        } else {
            onDisabledInternetConnection();
        }
    }

    private void restoreRecyclerViewState() {
        if (listState != null) {
            linearLayoutManager.onRestoreInstanceState(listState);
        }
    }

    /**
     * Hides the menu button, animated if the menu is set to animate, and drops the offset and
     * event listeners registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        bitcoinActionsMenu.hideMenuButton(bitcoinActionsMenu.isAnimated());
        appBarLayout.removeOnOffsetChangedListener(this);
        unsubscribeEventListeners();
    }

    private void subscribeEventListeners() {
        subscribeDownloadingListeners();
        subscribeRestoreUpdateListeners();
        ConnectionChangeReceiver.subscribeToConnectionChanged(onInternetConnectionChanged);
    }

    /**
     * Called from both onCreate and onResume, each time registering the same four Runnable
     * instances.
     */
    private void subscribeDownloadingListeners() {
        DownloadingListenersManager.getInstance().subscribeToRatesChange(ratesChangeCallback);
        DownloadingListenersManager.getInstance().subscribeToBalanceChanges(balanceChangeCallback);
        DownloadingListenersManager.getInstance().subscribeToTransactionsChanges(transactionsChangeListener);

        DownloadingListenersManager.getInstance().subscribeToChainLength(chainLengthListener);
    }

    private void subscribeRestoreUpdateListeners() {
        DownloadingListenersManager.getInstance().subscribeToRestoreUpdateFinished(onUpdateFinishedListener);
        DownloadingListenersManager.getInstance().subscribeToRestoreUpdateStarted(onUpdateStartedListener);
    }

    private void unsubscribeEventListeners() {
        unsubscribeDownloadingListeners();
        unsubscribeRestoreUpdateListeners();
        ConnectionChangeReceiver.unsubscribeConnectionChangedListener(onInternetConnectionChanged);
    }

    private void unsubscribeDownloadingListeners() {
        DownloadingListenersManager.getInstance().unsubscribeRatesChangeListener(ratesChangeCallback);
        DownloadingListenersManager.getInstance().unsubscribeBalanceChangeListener(balanceChangeCallback);
        DownloadingListenersManager.getInstance().unsubscribeTransactionsChangeListener(transactionsChangeListener);
        DownloadingListenersManager.getInstance().unsubscribeChainLengthChangeListener(chainLengthListener);
    }

    private void unsubscribeRestoreUpdateListeners() {
        DownloadingListenersManager.getInstance().unsubscribeRestoreUpdateFinishedListener(onUpdateFinishedListener);
        DownloadingListenersManager.getInstance().unsubscribeRestoreUpdateStartedListener(onUpdateStartedListener);
    }

    /**
     * Subscribes the shared finish listener, which unsubscribes itself after the next total update
     * reports.
     */
    private void subscribeTotalUpdateFinishedListeners() {
        DownloadingListenersManager.getInstance().subscribeToTotalUpdateFinished(onUpdateFinishedListener);
    }

    private void unsubscribeUpdateFinishedListeners() {
        DownloadingListenersManager.getInstance().unsubscribeTotalUpdateFinishedListener(onUpdateFinishedListener);
    }

    /**
     * Every selection closes the drawer and returns true; an id matching no case only closes the
     * drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.nav_exchange_rates:
                onExchangeRatesSelected();
                break;
            case R.id.nav_addresses_info:
                onAddressesInfoSelected();
                break;
            case R.id.nav_settings:
                onOpenSettingsSelected();
                break;
            case R.id.nav_faq:
                openFaq();
                break;
            case R.id.nav_email_us:
                onEmailUs();
                break;
            case R.id.nav_call_us:
                onCallUs();
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    private void openFaq() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_link)));
        startActivity(browserIntent);
    }

    private void onExchangeRatesSelected() {
        Intent exchangeRatesIntent = new Intent(this, ExchangeInfoActivity.class);
        startActivity(exchangeRatesIntent);
    }

    private void onAddressesInfoSelected() {
        Intent addressesIntent = new Intent(this, AddressesActivity.class);
        startActivity(addressesIntent);
    }

    /**
     * onActivityResult has no branch for request code 2; on return onResume redraws the screen.
     */
    private void onOpenSettingsSelected() {

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 2);
    }

    private void onEmailUs() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the subject comes
        // prefilled.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.calvalix_mail), null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email_title)));
    }

    private void onCallUs() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.calvalix_phone)));
        startActivity(callIntent);
    }

    /**
     * With the menu open, back only closes it; otherwise the whole task moves to the background
     * and the activity isn't finished.
     */
    @Override
    public void onBackPressed() {

        if (isMenuOpened()) {
            hideMenu(true);
        } else {
            moveTaskToBack(true);
            super.onPause();
        }
    }

    /**
     * The list position is saved under the same key that onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("list_state_key", linearLayoutManager.onSaveInstanceState());
    }

    /**
     * The framework runs this after onStart and before onResume, so listState is set before
     * restoreRecyclerViewState reads it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("list_state_key");
    }

    /**
     * The drawer toggle gets the first look and handles the home icon; the other handled items
     * still fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case R.id.menu_action_write_mnemonic:
                showWriteMnemonicDialog();
                break;
            case R.id.menu_action_set_password:
                showSetPasswordDialog();
                break;
            case R.id.menu_action_help_address:
                showMyAddress();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is prepared, grabbing the current alert items so refreshAlerts can
     * set their visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        alertPasswordMenuItem = menu.findItem(R.id.menu_action_set_password);
        alertMnemonicMenuItem = menu.findItem(R.id.menu_action_write_mnemonic);
        this.menu = menu;

        refreshAlerts();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wallet_info, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Asks first; only the yes button opens the dialog that shows the mnemonic.
     */
    private void showWriteMnemonicDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.write_mnemonic_title));

        alertDialogBuilder
                .setMessage(getString(R.string.write_mnemonic_dialog))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showMnemonicDialog();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.no_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Title, body and buttons come from three helpers, and the dialog can be closed with back.
     */
    private void showMnemonicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        initMnemonicDialogTitle(builder);
        initMnemonicDialogLayout(builder);
        initMnemonicDialogButtons(builder);

        builder.setCancelable(true);

        AlertDialog mnemonicDialog = builder.create();
        mnemonicDialog.show();
    }

    /**
     * Uses the same null-as-BIP44 rule as trackUserMnemonicBip; the title is the dialog label
     * followed by the type label in parentheses.
     */
    private void initMnemonicDialogTitle(AlertDialog.Builder builder) {
        Boolean isBip44 = sharedPrefHelper.isCurrentBIP44();

        boolean isCurrentBIP44 = (isBip44 != null && !isBip44) ? false : true;
        String dialogTitle = getString(R.string.mnemonic_dialog) + " (" + (isCurrentBIP44 ? getString(R.string.mnemonic_bip44) : getString(R.string.mnemonic_bip32)) + ")";
        builder.setTitle(dialogTitle);
    }

    /**
     * Inflated without a parent view because the dialog supplies the container; the text field
     * holds the mnemonic from walletHelper.
     */
    private void initMnemonicDialogLayout(AlertDialog.Builder builder) {
        //LayoutInflater is used to inflate our custom XML file into a usable view
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mnemonic_dialog, null);
        TextView showText = (TextView) layout.findViewById(R.id.mnemonic_dialog_text_field);
        showText.setText(walletHelper.getMnemonic());
        builder.setView(layout); // Again this is a set method, not add
    }

    /**
     * Once the mnemonic is marked copied, OK only closes the dialog. Before that, a got-it button
     * records the copy and refreshes the alerts, which hides the mnemonic menu item.
     */
    private void initMnemonicDialogButtons(AlertDialog.Builder builder) {
        if (sharedPrefHelper.isMnemonicCopied()) {
            builder.setPositiveButton(R.string.ok_button_label, null);
        } else {
            builder.setPositiveButton(R.string.got_it_button_label,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sharedPrefHelper.setMnemonicCopied(true);
                            refreshAlerts();
                        }
                    });
        }

    }

    /**
     * The add-password button opens ChangePasswordActivity with request code 2, which
     * onActivityResult doesn't handle, and the no button just closes the dialog.
     */
    private void showSetPasswordDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.warning_title));

        alertDialogBuilder
                .setMessage(getString(R.string.password_warning))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.add_password_button_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent changePassIntent = new Intent(WalletInfoActivity.this, ChangePasswordActivity.class);
                                startActivityForResult(changePassIntent, 2);
                            }
                        })
                .setNegativeButton(getString(R.string.no_button_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showMyAddress() {
        Intent myAddress = new Intent(this, MyAddressActivity.class);
        startActivity(myAddress);
    }

    /**
     * Acts only on RESULT_OK. Codes 4 (send) and 5 (exchange) redraw from local data and show a
     * rating request one second later if RatingManager allows; code 1 hides the mnemonic alert and
     * marks the mnemonic copied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4 || requestCode == 5) {

                refreshBalanceAndHistoryFromLocal();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (RatingManager.toShowRatingRequest()) {
                            showRatingRequest();
                        }
                    }
                }, 1000);

            } else if (requestCode == 1) {
                // Relies on onPrepareOptionsMenu having already set this menu item.
                alertMnemonicMenuItem.setVisible(false);
                sharedPrefHelper.setMnemonicCopied(true);
            }
        }
    }

    /**
     * Writes a line such as 1 BTC = <rate> UAH, with the rate from getAverageFiatRateString; the
     * return value is always true.
     */
    private boolean drawAverageExchangeRate() {
        MyCurrency fiatCurrency = SharedPrefHelper.getInstance().getCurrentFiatCurrency();
        exchangeRateTextView.setText(String.format("1 %s = %s %s",
                MyCurrency.BTC.name(),
                getAverageFiatRateString(fiatCurrency),
                fiatCurrency.name()));

        return true;
    }

    /**
     * RUB uses one stored selling rate, and UAH averages the stored selling string with the buying
     * rate. For example, a selling rate of "100000" and a buying rate of 98000 give (100000 +
     * 98000) / 2 = 99000. Any other currency shows 0.
     */
    private String getAverageFiatRateString(MyCurrency fiatCurrency) {
        double averageRate;

        switch (fiatCurrency) {
            case RUB:
                averageRate = sharedPrefHelper.getSberbankRUBForOneBTCSellingRate();
                break;
            case UAH:
                String stringAmount = sharedPrefHelper.getP24UAHForOneBTCSellingRate();
                // A missing selling rate counts as 0, which halves the UAH average; a non-numeric
                // string makes Double.valueOf throw NumberFormatException.
                Double amount = stringAmount == null ? 0d : Double.valueOf(stringAmount);
                averageRate = (amount + sharedPrefHelper.getUAHForOneBTCBuyingRate()) / 2;
                break;

            default:
                averageRate = 0;
                break;
        }

        return Info.formatCurrencyAmount(new BigDecimal(averageRate), fiatCurrency);
    }

    /**
     * The BTC amount becomes the collapsing toolbar title, and the same amount converted to the
     * current fiat currency fills the fiat text view.
     */
    private void drawBalance(BigDecimal balance) {
        mCollapsingLayout.setTitle(Info.formatCurrencyAmount(balance, MyCurrency.BTC) + " " + MyCurrency.BTC.name());
        MyCurrency fiatCurrency = sharedPrefHelper.getCurrentFiatCurrency();
        BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, balance);
        String fiatBalanceString = Info.formatCurrencyAmount(fiatBalance, fiatCurrency);
        fiatBalanceTextView.setText(String.format("%s %s", fiatBalanceString, fiatCurrency.name()));
    }


    /**
     * Shows the list at once; data is pushed to the adapter only for a non-null, non-empty list.
     */
    private void drawTransactionHistory(List<WalletTx> transactions) {
        emptyLayout.setVisibility(View.GONE);
        txHistoryRecyclerView.setVisibility(View.VISIBLE);

        if (transactions != null && transactions.size() > 0) {
            ((HistoryAdapter) txHistoryRecyclerView.getAdapter()).setData(transactions);
            hideEmptyView();
        }
    }

    /**
     * Also stops any spinner still running on the empty layout before hiding it, so it isn't left
     * spinning when it appears again.
     */
    private void hideEmptyView() {
        if (emptyLayout != null) {
            emptyLayout.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);
        }

        txHistoryRecyclerView.setVisibility(View.VISIBLE);
    }

    private void startReceiveActivity() {
        Intent receiveIntent = new Intent(this, ReceiveActivity.class);
        startActivity(receiveIntent);
    }

    /**
     * Offline, the toast explains the missing connection rather than giving the general update
     * error.
     */
    private void showUpdateError() {

        if (ConnectionChangeReceiver.isOnline(this)) {
            showError(getString(R.string.update_error));
        } else {
            showError(getString(R.string.internet_unavailable_explanation));
        }
    }

    /**
     * Only starts the spinners for a pending restore update; the finish listener stops them when
     * the update reports.
     */
    private void startRestoreUpdateDownloadingIfNeeded() {
        if (sharedPrefHelper.getNeedAfterRestoreUpdate()) {
            if (ConnectionChangeReceiver.isOnline(this)) {
                startAllRefreshAnimation();
            } else {
                showError(getString(R.string.network_error_explanation));
            }
        }
    }

    /**
     * Called only from the two pull-to-refresh listeners, whose gesture has already started a
     * spinner.
     */
    private void makeTotalUpdateAsync() {
        // Offline, the spinners are stopped at once and a toast explains why. Online, the finish
        // listener is subscribed to stop the spinner later.
        if (ConnectionChangeReceiver.isOnline(this)) {
            UpdateService.planImmediateTotalUpdate();
            subscribeTotalUpdateFinishedListeners();
        } else {
            stopAllRefreshAnimations();
            showError(getString(R.string.internet_unavailable_explanation));
        }
    }

    private void showError(String errorMessage) {
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Public entry point that redraws balance, average rate and history from local data, without
     * any network request.
     */
    public void refreshBalanceAndHistoryFromLocal() {
        refreshBalanceFromLocal();
        drawAverageExchangeRate();
        refreshTransactionHistoryFromLocal();
    }

    /**
     * A NullPointerException while reading or drawing the balance is only printed, so the previous
     * values stay on screen.
     */
    private void refreshBalanceFromLocal() {
        try {
            drawBalance(info.getWalletBalance(this));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public void refreshTransactionHistoryFromLocal() {
        List<WalletTx> dbTransactions = TransactionsStorage.getInstance().getTransactions();
        refreshTransactionHistory(dbTransactions);
    }

    /**
     * Expects a non-null list; an empty one switches to the empty layout.
     */
    private void refreshTransactionHistory(List<WalletTx> transactions) {
        if (transactions.size() > 0) {
            drawTransactionHistory(transactions);
        } else {
            drawEmptyView();
        }
    }

    /**
     * Only swaps visibility; any spinner on the empty layout keeps running.
     */
    private void drawEmptyView() {
        emptyLayout.setVisibility(View.VISIBLE);
        txHistoryRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Request code 4 makes onActivityResult redraw and maybe ask for a rating after a successful
     * send.
     */
    public void sendPressed() {
        Intent intent = new Intent(this, SendActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * RUB opens the RUB exchange screen and every other currency the UAH one. The false extra is
     * the only difference from buyBTCPressed, which passes true.
     */
    private void sellBuyPressed() {
        Class exchangeActivityClass;

        switch (sharedPrefHelper.getCurrentFiatCurrency()) {
            case RUB:
                exchangeActivityClass = RUBExchangeActivity.class;
                break;
            case UAH:
                exchangeActivityClass = UAHExchangeActivity.class;
                break;
            default:
                exchangeActivityClass = UAHExchangeActivity.class;
                break;
        }

        Intent intent = new Intent(this, exchangeActivityClass);
        intent.putExtra("boolean_var", false);
        startActivityForResult(intent, 5);
    }

    private void buyBTCPressed() {
        Intent intent = new Intent(this, UAHExchangeActivity.class);
        intent.putExtra("boolean_var", true);
        startActivityForResult(intent, 5);
    }

    /**
     * Pull-to-refresh is allowed only with the app bar fully expanded: at offset 0 both layouts
     * are enabled, and at -40 during a collapse both are disabled so a downward drag expands the
     * bar instead.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        boolean enable = verticalOffset == 0;

        swipeLayout.setEnabled(enable);
        emptyLayout.setEnabled(enable);
    }

    /**
     * Posted to the view's queue so setRefreshing runs after the current pass, including when
     * started from onCreate before the first layout.
     */
    private void startRefreshAnimation() {
        if (swipeLayout != null) {
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
        }
    }

    private void startEmptyRefreshAnimation() {
        if (emptyLayout != null) {
            emptyLayout.post(new Runnable() {
                @Override
                public void run() {
                    emptyLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Re-enables the layout as well, since onOffsetChanged may have disabled it during the update;
     * a layout that isn't refreshing is left as it is.
     */
    private void stopRefreshAnimation() {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setEnabled(true);
            swipeLayout.setRefreshing(false);
        }
    }

    private void stopEmptyRefreshingAnimation() {
        if (emptyLayout.isRefreshing()) {
            emptyLayout.setEnabled(true);
            emptyLayout.setRefreshing(false);
        }
    }

    /**
     * Starts both spinners, since either layout may be the visible one.
     */
    private void startAllRefreshAnimation() {
        startRefreshAnimation();
        startEmptyRefreshAnimation();
    }

    private void stopAllRefreshAnimations() {
        stopRefreshAnimation();
        stopEmptyRefreshingAnimation();
    }
}
