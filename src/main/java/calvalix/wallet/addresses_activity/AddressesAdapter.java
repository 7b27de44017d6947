/*
 * Lists the addresses as RecyclerView rows and adds a footer row after the last one, which shows
 * the address count, the transaction count and the total balance. Every time the item list is set,
 * it builds two balance lists, one in BTC and one in fiat, indexed the same way as itemList.
 * Tapping the activity's currency label or a row's balance button flips the BTC/fiat preference in
 * SharedPrefHelper. It then fades the balance views of the visible rows and the footer out and
 * back in, and the new text is set while they are fully faded. The host is told about row taps,
 * total-balance changes and footer updates through ChangeAddressesCurrencyCallback.
 */
package calvalix.wallet.addresses_activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvalix.wallet.R;
import calvalix.wallet.logic.CurrencyConverter;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.MyLogging;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.MyCurrency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AddressesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds a private copy made in setItemList; position i here matches index i in btcBalancesList
     * and fiatBalanceList.
     */
    private List<AddressInfoItem> itemList;
    private RecyclerView recyclerView;
    /**
     * Rebuilt only by initCurrenciesBalanceLists, so it goes stale if an item's balance changes
     * after setItemList.
     */
    private List<BigDecimal> btcBalancesList;
    private List<BigDecimal> fiatBalanceList;
    private int txNumber;
    /**
     * Feeds the footer total; it is set separately and is never computed from itemList.
     */
    private BigDecimal totalUTXOBalance;
    private MyCurrency fiatCurrency;
    private Context context;
    private SharedPrefHelper sharedPrefHelper= SharedPrefHelper.getInstance();
    /**
     * Holds the footer holder from the last bind; it stays null until the footer is bound, and
     * until then updateFooterContent does nothing.
     */
    private FooterViewHolder footerHolder;
    /**
     * Holds the row holder from the last bind; setBalanceToHolders writes to it, so it must be
     * assigned just before that call.
     */
    private AddressItemViewHolder addressHolder;
    private ChangeAddressesCurrencyCallback changeAddressesCurrencyCallback;

    public AddressesAdapter(List<AddressInfoItem> itemList, int txNumber,
                            BigDecimal totalUTXOBalance, MyCurrency fiatCurrency,
                            Context mContext, ChangeAddressesCurrencyCallback addressesCurrencyCallback){
        this.txNumber=txNumber;
        this.totalUTXOBalance=totalUTXOBalance;
        this.fiatCurrency=fiatCurrency;
        this.context=mContext;
        this.changeAddressesCurrencyCallback =addressesCurrencyCallback;
        // Must run last, because initCurrenciesBalanceLists converts with fiatCurrency, which has
        // to be set first.
        setItemList(itemList);
    }

    /**
     * Fills both lists in one pass in itemList order, so each index lines up with
     * getItemListItem(index).
     */
    private void initCurrenciesBalanceLists(){
        List<BigDecimal> newBTCBalancesList=new ArrayList<>();
        List<BigDecimal> newFiatBalanceList=new ArrayList<>();
        for (AddressInfoItem item: itemList) {
            newBTCBalancesList.add(item.getBalance());
            newFiatBalanceList.add(convertBTCToFiatBalance(item.getBalance(), fiatCurrency));
        }
        this.btcBalancesList =newBTCBalancesList;
        this.fiatBalanceList=newFiatBalanceList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Re-sets the listener on the activity's static label for every holder created; the parent
        // it captures is the view whose children get animated.
        AddressesActivity.currentCurrencyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPreferableBalanceCurrencyToAddresses(parent, true);
            }
        });

        RecyclerView.ViewHolder holder;
        // View type 0 is an address row and 1 is the footer, as getItemViewType decides.
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.address_item_list, parent, false);
            holder = new AddressItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.addresses_tab_footer, parent, false);
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    /**
     * Uses the RecyclerView saved in onAttachedToRecyclerView; if none is attached yet, no
     * animation runs but the preference still flips.
     */
    public void switchCurrencyForAllAddresses(boolean toChangeTotalBalance){
        switchPreferableBalanceCurrencyToAddresses(recyclerView, toChangeTotalBalance);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    bind(holder, position);
    }

    public void bind(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AddressItemViewHolder) {
            setupAddressHolder(holder, position);
        } else {
            // Keeps the footer holder so that later currency switches can animate it.
            footerHolder = (FooterViewHolder)holder;
            updateFooterContent(footerHolder, false);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // disable the item change animation
        this.recyclerView = recyclerView;
        // The balance swap calls notifyDataSetChanged in the middle of a fade, and a zero change
        // duration stops the default cross-fade from overlapping it.
        recyclerView.getItemAnimator().setChangeDuration(0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is at index itemList.size(), just past the last address; an empty list has
        // only the footer, at 0.
        if(isFooterPosition(position)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer, so an empty list still returns 1.
        return itemList.size()+1;
    }

    /**
     * Counts from the end: with 5 items, i = 0 gives index 4 and i = 1 gives index 3, whereas
     * binding uses getItemListItem, which counts from the start.
     */
    private AddressInfoItem getItem(int i){
        return itemList.get(itemList.size() - i - 1);
    }

    private AddressInfoItem getItemListItem(int position){
      return itemList.get(position);
    }

    private void setColorToAddressItemWithPositiveBalance(AddressInfoItem addressInfoItem, AddressItemViewHolder rowView){
        // Only a strictly positive balance gets light_brown; zero or negative gets almost_white.
        if (addressInfoItem.getBalance().compareTo(BigDecimal.ZERO)>0){
            rowView.backgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.light_brown));
        }else{
            rowView.backgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.almost_white));
        }
    }

    private String getTotalAddresses(){
        return String.valueOf(itemList.size());
    }

    private String getTotalTxNumberString(){
        return String.valueOf(txNumber);
    }

    private BigDecimal getTotalBTCBalance(){
        return totalUTXOBalance;
    }

    private String getTotalFiatBalanceString(){
        // Converts the stored UTXO total rather than the sum of the rows' balances.
        BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, getTotalBTCBalance());
        return Info.formatCurrencyAmount(fiatBalance, fiatCurrency);
    }

    public void setItemList(List<AddressInfoItem> itemList){

        // Copies the list so that later changes by the caller don't affect the rows, then rebuilds
        // the balance lists and rebinds everything.
        this.itemList=new ArrayList<>(itemList);
        initCurrenciesBalanceLists();
        notifyDataSetChanged();
    }

    public void setTxNumber(int txNumber) {
        this.txNumber = txNumber;
    }

    public void setTotalUTXOBalance(BigDecimal totalUTXOBalance) {
        this.totalUTXOBalance = totalUTXOBalance;
    }

    /**
     * Animates toward the currency in use now and then flips the preference; the midpoint
     * callbacks fire about 175 ms later and read the new value.
     */
    public void switchPreferableBalanceCurrencyToAddresses(ViewGroup parent, boolean toChangeTotalBalance){

         if(sharedPrefHelper.isPreferableCurrencyForAddressesBTC()){
             replaceBalancesWithAnimation(parent, true, toChangeTotalBalance);
             sharedPrefHelper.setPreferableCurrencyForAddressesIsBTC(false);
         }else{
             replaceBalancesWithAnimation(parent, false, toChangeTotalBalance);
             sharedPrefHelper.setPreferableCurrencyForAddressesIsBTC(true);
         }
    }

    private Animation getFadeOutInAnimation(){
        // Fades from 1 to 0 over 175 ms and then plays once more in reverse, so it lasts 350 ms;
        // onAnimationRepeat fires at the fully transparent midpoint.
        Animation fadeOutInAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutInAnimation.setDuration(175);
        fadeOutInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeOutInAnimation.setRepeatCount(1);
        fadeOutInAnimation.setRepeatMode(Animation.REVERSE);
        return fadeOutInAnimation;
    }

    private BigDecimal convertBTCToFiatBalance(BigDecimal btcBalance, MyCurrency fiatCurrency){
        BigDecimal fiatBalance = CurrencyConverter.convertMainBankMoney(MyCurrency.BTC, fiatCurrency, btcBalance);
        String fiatBalanceString = Info.formatCurrencyAmount(fiatBalance, fiatCurrency);
        // The amount is formatted and its whitespace removed before parsing, so the stored value
        // keeps only the precision the formatter prints.
        return new BigDecimal(fiatBalanceString.replaceAll("\\s+",""));
    }

    private void replaceBalancesWithAnimation(final ViewGroup parentView, final boolean isBTC,
                                             final boolean toChangeTotalBalance){
        // With a null parent the labels, rows and footer are all left as they are.
        if(parentView!=null) {
            Animation fadeOutInAnimation = getFadeOutInAnimation();

            AddressesActivity.currentCurrencyTextView.startAnimation(fadeOutInAnimation);

            // Goes only over the child views the parent has laid out now, not over every adapter
            // position; child i is passed on as finalI.
            for (int i = 0; i < parentView.getChildCount(); i++) {
                final int finalI = i;
                // Every child shares one Animation, so each call replaces the previous listener,
                // and only the listener from the last loop pass runs.
                setAnimationListenerForAnimation(fadeOutInAnimation, finalI, isBTC, toChangeTotalBalance);
                View balanceButtonView = parentView.getChildAt(i).findViewById(R.id.addressBalance);
                balanceButtonView.startAnimation(fadeOutInAnimation);
            }

            // The footer gets its own animation, created inside updateFooterContent.
            updateFooterContent(footerHolder, true);
        }
    }

    private void setAnimationListenerForAnimation(Animation fadeOutInAnimation, final int finalI,
                                                 final boolean isBTC, final boolean toChangeTotalBalance){
        fadeOutInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The total-balance callback runs at the start of the fade only when the caller
                // asked for it.
                if (toChangeTotalBalance) {
                    changeAddressesCurrencyCallback.changeCurrencyOfTotalBalance();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                BigDecimal curElementBTCBalance = null;
                // An index outside the BTC list is logged and leaves the balance null for the call
                // below.
                try{
                    curElementBTCBalance = btcBalancesList.get(finalI);
                }catch (IndexOutOfBoundsException e){
                    MyLogging.getInstance().logE(this, e.getMessage());}

                changeBalanceOfAddressItem(finalI, curElementBTCBalance, isBTC);
                // Rebinds every row so that setBalanceToHolders redraws each balance in the newly
                // flipped currency.
                notifyDataSetChanged();
                changeAddressesCurrencyCallback.setAddressesCurrencyTextView();
            }
        });
    }

    private void changeBalanceOfAddressItem(int finalI, BigDecimal curElementBTCBalance, boolean isBTC){

        // An index equal to the list size is the footer's position, so it is skipped.
        if(finalI!=btcBalancesList.size()) {
            if (curElementBTCBalance.toString().equals("0") && !curElementBTCBalance.equals(BigDecimal.ZERO)) {
                if (isBTC) {
                    getItem(finalI).setBalance(fiatBalanceList.get(finalI));
                } else {
                    getItem(finalI).setBalance(btcBalancesList.get(finalI));
                }
            }
        }
    }

    /**
     * A null holder, meaning the footer hasn't been bound yet, makes this do nothing.
     */
    private void updateFooterContent(final FooterViewHolder footerHolder, boolean withAnimation) {
        if(footerHolder!=null) {

            String totalFiatBalanceString = getTotalFiatBalanceString();
            // A fiat total formatted as "0.00" is shown as "0".
            if (totalFiatBalanceString.equals("0.00")) {
                totalFiatBalanceString = "0";
            }

            final String finalTotalFiatBalanceString = totalFiatBalanceString;
            Animation fadeOutInAnimation = getFadeOutInAnimation();
            fadeOutInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Reads the preference at the midpoint, after
                    // switchPreferableBalanceCurrencyToAddresses has flipped it.
                    if (sharedPrefHelper.isPreferableCurrencyForAddressesBTC()) {
                        footerHolder.totalBalanceButton.setText(getTotalBTCBalance().toString());
                    } else {
                        footerHolder.totalBalanceButton.setText(finalTotalFiatBalanceString);
                    }
                }
            });

            // The counts are set straight away, without animation; only the balance text waits for
            // the fade.
            footerHolder.totalAddressesTextView.setText(getTotalAddresses());
            footerHolder.totalTxQuantityTextView.setText(getTotalTxNumberString());
            // With animation, the text changes at the midpoint of the fade; without it, it changes
            // at once using the current preference.
            if (withAnimation) {
                footerHolder.totalBalanceButton.startAnimation(fadeOutInAnimation);
            } else {
                if (sharedPrefHelper.isPreferableCurrencyForAddressesBTC()) {
                    footerHolder.totalBalanceButton.setText(getTotalBTCBalance().toString());
                } else {
                    footerHolder.totalBalanceButton.setText(totalFiatBalanceString);
                }
            }
        }
    }

    private void setupAddressHolder(RecyclerView.ViewHolder holder, final int position) {
        // Reads the item by counting from the start, so row position equals the index in itemList
        // and in both balance lists.
        final AddressInfoItem addressInfoItem = getItemListItem(position);
        addressHolder = (AddressItemViewHolder)holder;

        // 1. bind address string
        addressHolder.addressTextView.setText(String.format(" %d. %s",
                addressInfoItem.getAddressIndex() + 1, trimBTCAddress(addressInfoItem.getAddressString())));

        // 2. bind txQuantity
        addressHolder.transactionTextView.setText(String.valueOf(addressInfoItem.getTxQuantity()));

        // 3. bind balance
        BigDecimal balance = addressInfoItem.getBalance();
        // setBalanceToHolders sets this BTC text again shortly after, in whichever currency is
        // preferred.
        String balanceString = Info.formatCurrencyAmount(balance, MyCurrency.BTC);
        addressHolder.balanceButton.setText(balanceString);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the adapter position captured at bind time, and that position is also the
                // index in itemList.
                changeAddressesCurrencyCallback.goToAddressDetails(position);
            }
        };

        // set onCLickListeners for each layout
        addressHolder.addressLayout.setOnClickListener(onClickListener);
        addressHolder.txLayout.setOnClickListener(onClickListener);
        addressHolder.balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the currency on the attached RecyclerView and also asks for the total
                // balance to change.
                switchPreferableBalanceCurrencyToAddresses(recyclerView, true);
            }
        });

        // Must follow the addressHolder assignment above, because setBalanceToHolders writes to
        // that field.
        setBalanceToHolders(position);

        // The color follows the item's own balance, whatever currency is displayed.
        setColorToAddressItemWithPositiveBalance(addressInfoItem, addressHolder);
    }

    /**
     * In BTC mode the footer callback gets the item list with a null total; in fiat mode it gets a
     * null list with the fiat total string.
     */
    private void setBalanceToHolders(int position){
            if (sharedPrefHelper.isPreferableCurrencyForAddressesBTC()) {
                String balanceString = Info.formatCurrencyAmount(btcBalancesList.get(position), MyCurrency.BTC);
                addressHolder.balanceButton.setText(balanceString);
                changeAddressesCurrencyCallback.updateAddressesFooter(itemList, null);
            }else{
                BigDecimal fiatBalance=fiatBalanceList.get(position);

                String fiatBalanceString = Info.formatCurrencyAmount(fiatBalance, fiatCurrency);
                // A zero fiat row is shown as "0.0", whereas the footer shows "0".
                if(fiatBalanceString.equals("0.00")){
                    fiatBalanceString="0.0";
                }
                addressHolder.balanceButton.setText(fiatBalanceString);

                changeAddressesCurrencyCallback.updateAddressesFooter(null, getTotalFiatBalanceString());
            }
        }

    private boolean isFooterPosition(int position){
        return (position == itemList.size());
    }

    /**
     * An address shorter than 10 characters comes back unchanged; a longer one keeps its first 8
     * characters plus "..", so "abcdefghijkl" becomes "abcdefgh..".
     */
    private static String trimBTCAddress(String address) {
        int addressLimit = 10;
        if(address.equals("") || address.length() < addressLimit)
            return address;

        return address.substring(0, addressLimit - 2) + "..";
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private TextView totalAddressesTextView;
        private TextView totalTxQuantityTextView;
        private TextView totalBalanceButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.totalAddressesTextView = (TextView) itemView.findViewById(R.id.totalAddressesTextView);
            this.totalTxQuantityTextView = (TextView) itemView.findViewById(R.id.totalTxQuantityTextView);
            // The view is cast to Button but stored as a TextView, since only setText and
            // startAnimation are called on it.
            this.totalBalanceButton = (Button) itemView.findViewById(R.id.totalBalanceButton);

            // Takes its color resources from Info's context rather than the adapter's context
            // field.
            itemView.setBackgroundColor(Info.getInstance().getContext().getResources().getColor(R.color.window_bg_light_blue));
        }
    }

    private class AddressItemViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout addressLayout;
        private TextView addressTextView;
        private LinearLayout txLayout;
        private TextView transactionTextView;
        private Button balanceButton;
        private LinearLayout backgroundLayout;

        public AddressItemViewHolder(View itemView) {
            super(itemView);
            this.addressLayout = (LinearLayout)itemView.findViewById(R.id.addressLayout);
            this.addressTextView = (TextView)itemView.findViewById(R.id.addressTextView);
            this.txLayout = (LinearLayout)itemView.findViewById(R.id.txLayout);
            this.transactionTextView = (TextView)itemView.findViewById(R.id.transactionTextView);
            // The id addressBalance is also what replaceBalancesWithAnimation looks up in each
            // child to find the view to fade.
            this.balanceButton = (Button)itemView.findViewById(R.id.addressBalance);
            this.backgroundLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
        }
    }
}
