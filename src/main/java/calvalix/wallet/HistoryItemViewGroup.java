/*
 * Holds and fills the views of one transaction row in the history list. bind stores the
 * transaction and works out its confirmation count and whether it is pending. It then calls the
 * draw methods, which paint the amount, the confirmation label and the sender or receiver with its
 * icon, using orange for pending transactions. A click on the row passes the last bound
 * transaction to the adapter's listener.
 */
package calvalix.wallet;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;
import calvalix.wallet.logic.models.MyCurrency;
import calvalix.wallet.logic.models.WalletTx;
import calvalix.wallet.util.Localizer;

import java.math.BigDecimal;

public class HistoryItemViewGroup extends RecyclerView.ViewHolder {
    private View view;
    private TextView amountTextView;
    private TextView receiverSenderTextView;
    private TextView confirmationTextView;
    private TextView fromToTextView;
    private ImageView historyProfileImageView;
    /**
     * The transaction last given to bind. The draw methods and the click handler read it.
     */
    private WalletTx transaction;

    public HistoryItemViewGroup(View v, final HistoryAdapter.OnItemClickListener onItemClickListener) {
        super(v);
        view = v;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read when the click happens, so a recycled holder reports the
                // transaction it shows now. Before the first bind it is null.
                onItemClickListener.onItemClick(view, HistoryItemViewGroup.this.transaction);
            }
        });
        receiverSenderTextView = (TextView) v.findViewById(R.id.senderReceiverTextView);
        amountTextView = (TextView) v.findViewById(R.id.amountTextView);
        confirmationTextView = (TextView) v.findViewById(R.id.confirmationTextView);
        fromToTextView = (TextView) v.findViewById(R.id.fromToTextView);
        historyProfileImageView = (ImageView) view.findViewById(R.id.historyProfileImageView);
    }

    public void bind(WalletTx transaction) {
        this.transaction = transaction;
        int pendingColour = Info.getInstance().getContext().getResources().getColor(R.color.colorOrange);


        final String firstReceiver = transaction.getFirstReceiver();
        // Changes the shared model: when the first receiver is a saved temporary exchange address,
        // the sender becomes Info.CARD, and this stays on the object after binding.
        if (firstReceiver != null && SharedPrefHelper.getInstance().isTempExchangeReceiverAddress(firstReceiver))
            transaction.setSender(Info.CARD);

        // The max stops a stale latest block from giving a negative count. Example: latest block
        // 105 and height 100 give 6; latest block 98 and height 100 give 1.
        int confirmations = Math.max(SharedPrefHelper.getInstance().getLatestBlock(),
                transaction.getHeight()) - transaction.getHeight() + 1;
        // A height of zero or less is always pending, whatever the confirmation count works out to
        // be.
        boolean isTxPending = transaction.getHeight() <= 0 || confirmations < WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED;

        // The draw methods read this.transaction, so it must be set above before they run.
        drawAmount(isTxPending, pendingColour);
        drawConfirmations(this.transaction);
        drawReceiverSenderAndImage(isTxPending, pendingColour);

    }

    private void drawReceiverSenderAndImage(boolean isTxPending, int pendingColour) {
        // Both branches set a colour because a recycled view keeps the colour of the row it showed
        // before.
        if (isTxPending) {
            fromToTextView.setTextColor(pendingColour);
        } else {
            int titleColour = Info.getInstance().getContext().getResources().getColor(R.color.colorTitle);
            fromToTextView.setTextColor(titleColour);
        }

        // Sent transactions are split into sold to the exchange, sent to yourself or sent to
        // another address. Received ones are split into bought from the exchange or received from
        // an address.
        if (transaction.isSent()) {
            drawSentOrSoldTxReceiverSenderAndImage(transaction, isTxPending);
        } else {
            drawReceivedOrBoughtTxReceiverSenderAndImage(transaction, isTxPending);
        }
    }

    private void drawSentOrSoldTxReceiverSenderAndImage(WalletTx transaction, boolean isTxPending) {
        if (transaction.isSold()) {
            fromToTextView.setText(Info.getInstance().getContext().getString(R.string.history_sold_to_text));
            historyProfileImageView.setBackgroundResource(isTxPending ? R.drawable.ic_dollar_icon_orange : R.drawable.ic_dollar_icon);
            receiverSenderTextView.setText(Info.getInstance().getContext().getString(R.string.exchange_notification_from_exchange));
        } else {
            drawSentTxReceiverSenderAndImage(transaction, isTxPending);

        }
    }

    private void drawSentTxReceiverSenderAndImage(WalletTx transaction, boolean isTxPending) {
        fromToTextView.setText(Info.getInstance().getContext().getString(R.string.history_sent_to_text));

        if (transaction.isSentToYourself()) {
            historyProfileImageView.setBackgroundResource(isTxPending ? R.drawable.ic_profile_icon_orange
                    : R.drawable.ic_profile_icon);
            receiverSenderTextView.setText(Info.getInstance().getContext().getString(R.string.history_for_yourself_text));
        } else {
            historyProfileImageView.setBackgroundResource(isTxPending ? R.drawable.history_send_icon_orange
                    : R.drawable.history_send_icon);
            // Other receivers are shown by their first receiver, shortened and prefixed with the
            // "for" text.
            String receiverSenderName = formatReceiverSenderName(transaction.getFirstReceiver());

            receiverSenderName = Info.getInstance().getContext().getString(R.string.history_for_text) + " "
                    + receiverSenderName;
            receiverSenderTextView.setText(receiverSenderName);
        }
    }

    private void drawReceivedOrBoughtTxReceiverSenderAndImage(WalletTx transaction, boolean isTxPending) {
        if (transaction.isBought()) {
            fromToTextView.setText(Info.getInstance().getContext().getString(R.string.history_bought_from_text));
            historyProfileImageView.setBackgroundResource(isTxPending ? R.drawable.ic_dollar_icon_orange
                    : R.drawable.ic_dollar_icon);
            receiverSenderTextView.setText(Info.getInstance().getContext().getString(R.string.exchange_notification_from_exchange));
        } else {
            drawReceivedTxReceiverSenderAndImage(transaction, isTxPending);
        }
    }

    private void drawReceivedTxReceiverSenderAndImage(WalletTx transaction, boolean isTxPending) {
        fromToTextView.setText(Info.getInstance().getContext().getString(R.string.history_received_from));
        historyProfileImageView.setBackgroundResource(isTxPending ? R.drawable.history_received_icon_orange
                : R.drawable.history_received_icon);
        // Received rows name the first sender, shortened and prefixed with the "from" text.
        String receiverSenderName = formatReceiverSenderName(transaction.getFirstSender());

        receiverSenderName = Info.getInstance().getContext().getString(R.string.history_from_text) + " "
                + receiverSenderName;
        receiverSenderTextView.setText(receiverSenderName);
    }

    private void drawAmount(boolean isTxPending, int pendingColour) {
        // The stored amount is in satoshi and is converted before it is formatted as BTC. The sign
        // comes only from isSent.
        BigDecimal amount = Info.convertSatoshiAmount(transaction.getAmount());
        String amountString = Info.formatCurrencyAmount(amount, MyCurrency.BTC);
        String amountText = (transaction.isSent() ? "- " + amountString : "+ " + amountString)
                + " " + MyCurrency.BTC.name();
        amountTextView.setText(amountText);

        if (isTxPending) {
            amountTextView.setTextColor(pendingColour);
        } else {
            // Colours by direction only once the transaction is confirmed; pending amounts stay
            // orange.
            int amountColour = Info.getInstance().getContext().getResources().getColor(transaction.isSent() ? R.color.colorSent
                    : R.color.colorReceived);
            amountTextView.setTextColor(amountColour);

        }
    }

    private void drawConfirmations(WalletTx transaction) {
        String textToSet;
        // A height of zero or less means the transaction is not in a block, so no count can be
        // shown. The label then reports a rejection, an exchange status or zero confirmations.
        if (transaction.getHeight() <= 0) {
            textToSet = buildConfirmationsStringForNegativeHeight(transaction);
        } else {
            textToSet = buildConfirmationsStringForPositiveHeight(transaction);
        }
        confirmationTextView.setText(textToSet);
    }

    private String buildConfirmationsStringForNegativeHeight(WalletTx transaction) {
        String textToSet;
        if (transaction.isRejected()) {
            textToSet = Info.getInstance().getContext().getString(R.string.text_rejected);
        } else if (transaction.isVirtual()) {
            // Virtual transactions without a height show their exchange status as the app's
            // localized text.
            textToSet = Localizer.convertExchangeStatusToString(Info.getInstance().getContext(), transaction.getExchangeStatus());

        } else {
            textToSet = String.format("%s (0/%d)",
                    Info.getInstance().getContext().getString(R.string.text_confirmations), WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED);
        }
        return textToSet;
    }

    private String buildConfirmationsStringForPositiveHeight(WalletTx transaction) {
        String textToSet;
        int transactionHeight = transaction.getHeight();
        // Same count as in bind. Below the threshold it shows progress as "(count/required)"; at
        // or above it shows the full count.
        int confirmations = Math.max(SharedPrefHelper.getInstance().getLatestBlock(), transactionHeight) - transactionHeight + 1;
        if (confirmations < WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED) {
            textToSet = String.format("%s (%d/%d)",
                    Info.getInstance().getContext().getString(R.string.text_pending),
                    confirmations, WalletTx.CONFIRMATIONS_TO_BE_CONFIRMED);
        } else {
            textToSet = String.format("%s (%d)", Info.getInstance().getContext().getString(R.string.text_completed),
                    confirmations);

        }
        return textToSet;
    }

    private static String formatReceiverSenderName(String receiverSenderName) {
        // Null and empty names are returned unchanged.
        if (receiverSenderName == null || receiverSenderName.equals("")) {
            return receiverSenderName;
        }

        if (receiverSenderName != null && receiverSenderName.length() > 25) {
            // Names longer than 25 characters keep their first 7. For example, a 34-character
            // address becomes its first seven characters followed by "...".
            final int firstSymbolsToShow = 7;
            receiverSenderName = receiverSenderName.substring(0, firstSymbolsToShow) + "...";
        } else {
            // Names of 5 to 25 characters keep their last 4, so "abcdefghij" becomes "...ghij".
            // Names of four characters or fewer are not changed.
            final int lastDigitsToShow = 4;
            int length = receiverSenderName.length();
            if (length > lastDigitsToShow) {
                receiverSenderName = "..." + receiverSenderName.substring(length - lastDigitsToShow, length);
            }
        }

        return receiverSenderName;
    }

}
