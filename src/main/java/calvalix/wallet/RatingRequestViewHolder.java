package calvalix.wallet;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnetix.ratingrequest.RatingRequestView;

/**
 * The history row that asks for a rating; its answers go to the given listener.
 */
public class RatingRequestViewHolder extends RecyclerView.ViewHolder {
    public RatingRequestViewHolder(View itemView, RatingRequestView.OnRatingRequestResultListener listener) {
        super(itemView);
        ((RatingRequestView) itemView).setOnRatingRequestResultListener(listener);
    }
}
