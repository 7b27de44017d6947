/*
 * Shows a list of wallet transactions, sorted by time, and can insert one rating request row among
 * them. setData copies and sorts the list. The four RecyclerView callbacks share
 * isRatingRequestShown and ratingRequestItemPosition, which turn an adapter position into either
 * the rating row or an index into the sorted list. showRatingRequestItem and hideRatingRequestItem
 * change that state and tell the RecyclerView. Transaction rows are built as HistoryItemViewGroup
 * and given the item click listener.
 */
package calvalix.wallet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnetix.ratingrequest.RatingRequestView;

import calvalix.wallet.logic.models.WalletTx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View v, WalletTx data);
    }

    /**
     * RATING_TYPE is returned only for the rating row while it is shown; every other position is a
     * transaction row.
     */
    private final int RATING_TYPE = 0;
    private final int TRANSACTION_TYPE = 1;

    private OnItemClickListener onItemClickListener;

    /**
     * Adapter position of the rating row. It only has effect while isRatingRequestShown is true,
     * which also adds one to the item count.
     */
    private int ratingRequestItemPosition = 1;
    private boolean isRatingRequestShown = false;

    /**
     * By default, any of the four rating outcomes removes the rating row from the list.
     */
    private RatingRequestView.OnRatingRequestResultListener ratingRequestResultListener = new RatingRequestView.OnRatingRequestResultListener() {
        @Override
        public void onRating(RatingRequestView view) {
            hideRatingRequestItem();
        }

        @Override
        public void onRatingDeclined(RatingRequestView view) {
            hideRatingRequestItem();
        }

        @Override
        public void onFeedback(RatingRequestView view) {
            hideRatingRequestItem();
        }

        @Override
        public void onFeedbackDeclined(RatingRequestView view) {
            hideRatingRequestItem();
        }
    };

    /**
     * A replacement listener does not hide the row unless it calls hideRatingRequestItem. Only
     * holders created after this call receive it, because onCreateViewHolder reads the field.
     */
    public void setOnRatingRequestResultListener(RatingRequestView.OnRatingRequestResultListener onRatingRequestResultListener) {
        this.ratingRequestResultListener = onRatingRequestResultListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // Data logic

    private List<WalletTx> transactions = new ArrayList<>();

    /**
     * Copies the list so that sorting does not reorder the caller's list, then redraws every row.
     */
    public void setData(List<WalletTx> data) {
        transactions = new ArrayList<>(data);
        Collections.sort(transactions, transactionComparator);

        notifyDataSetChanged();
    }

    /**
     * Reverses the natural order of getTime() so that later transactions come first.
     */
    public Comparator<WalletTx> transactionComparator = new Comparator<WalletTx>() {
        @Override
        public int compare(WalletTx object1, WalletTx object2) {
            return object2.getTime().compareTo(object1.getTime());
        }
    };

    // View logic

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v;
        RecyclerView.ViewHolder holder;

        if (type == RATING_TYPE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rating_request_view, parent, false);
            holder = new RatingRequestViewHolder(v, ratingRequestResultListener);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wallet_history, parent, false);
            holder = new HistoryItemViewGroup(v, onItemClickListener);

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The rating row needs no binding, so only transaction rows are filled in.
        if (getItemViewType(position) == TRANSACTION_TYPE) {
            final WalletTx data = transactions.get(
                    getActualPosition(position));

            ((HistoryItemViewGroup) holder).bind(data);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == ratingRequestItemPosition) && isRatingRequestShown ? RATING_TYPE : TRANSACTION_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so an id does not follow a transaction when the rating row
        // shifts it.
        return position;
    }

    @Override
    public int getItemCount() {
        return transactions.size() + getOffset();
    }

    /**
     * Rows after the rating row step back by one. Example with the row shown at 1: position 0 maps
     * to transaction 0, position 2 to transaction 1, and position 3 to transaction 2.
     */
    private int getActualPosition(int currentPosition) {
        if (currentPosition > ratingRequestItemPosition)
            return currentPosition - getOffset();
        else
            return currentPosition;
    }

    private int getOffset() {
        return isRatingRequestShown ? 1 : 0;
    }

    /**
     * Does nothing when the row is already hidden. Otherwise it reports the removal and clears the
     * flag.
     */
    public void hideRatingRequestItem() {
        if (isRatingRequestShown) {
            notifyItemRemoved(ratingRequestItemPosition);
            isRatingRequestShown = false;
        }
    }

    /**
     * Takes effect only while the row is hidden. Calls made while it is shown are ignored, even
     * with a different position.
     */
    public void showRatingRequestItem(int position) {
        if (!isRatingRequestShown) {
            isRatingRequestShown = true;
            ratingRequestItemPosition = position;
            this.notifyItemInserted(ratingRequestItemPosition);

        }
    }
}
