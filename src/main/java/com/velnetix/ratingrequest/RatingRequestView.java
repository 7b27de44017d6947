/*
 * A compound view that inflates three question panels, each with a text and accept and decline
 * buttons, and keeps exactly one of them visible. The constructor reads all nine texts from the
 * view's attributes, wires the six buttons and shows the nudge panel. Only the nudge buttons
 * switch panels. The rating and feedback buttons only call the listener and leave the shown panel
 * as it is, so removing or replacing the view is up to the listener.
 */
package com.velnetix.ratingrequest;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Asks in three steps whether to rate the app. The nudge question comes first; its accept leads
 * to the rating question and its decline to the feedback question. The answers to those two go to
 * the listener. The texts come from the rr_* attributes.
 */
public class RatingRequestView extends FrameLayout {
    /**
     * Called from button clicks on the main thread, with this view as the argument, so one
     * listener can serve many rows.
     */
    public interface OnRatingRequestResultListener {
        void onRating(RatingRequestView view);

        void onRatingDeclined(RatingRequestView view);

        void onFeedback(RatingRequestView view);

        void onFeedbackDeclined(RatingRequestView view);
    }

    /**
     * May be null; clicks on the rating and feedback buttons are then ignored.
     */
    private OnRatingRequestResultListener listener;
    private final View nudge;
    private final View rating;
    private final View feedback;

    public RatingRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must hold views with ids nudge, rating and feedback, each containing text,
        // accept_btn and decline_btn; otherwise the lookups below fail with a null or cast
        // exception.
        inflate(context, R.layout.layout_rating_request, this);
        nudge = findViewById(R.id.nudge);
        rating = findViewById(R.id.rating);
        feedback = findViewById(R.id.feedback);

        // The array is read once for all three panels and recycled before any listener is set; an
        // attribute left unset gives a null text.
        TypedArray texts = context.obtainStyledAttributes(attrs, R.styleable.RatingRequestViewText);
        initStep(nudge, texts, R.styleable.RatingRequestViewText_rr_nudgeMainText,
                R.styleable.RatingRequestViewText_rr_nudgeAcceptBtnText,
                R.styleable.RatingRequestViewText_rr_nudgeDeclineBtnText);
        initStep(rating, texts, R.styleable.RatingRequestViewText_rr_ratingMainText,
                R.styleable.RatingRequestViewText_rr_ratingAcceptBtnText,
                R.styleable.RatingRequestViewText_rr_ratingDeclineBtnText);
        initStep(feedback, texts, R.styleable.RatingRequestViewText_rr_feedbackMainText,
                R.styleable.RatingRequestViewText_rr_feedbackAcceptBtnText,
                R.styleable.RatingRequestViewText_rr_feedbackDeclineBtnText);
        texts.recycle();

        nudge.findViewById(R.id.accept_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on replaces the nudge panel, and no button leads back to it.
                showStep(rating);
            }
        });
        nudge.findViewById(R.id.decline_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(feedback);
            }
        });
        rating.findViewById(R.id.accept_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating panel stays visible after the answer.
                if (listener != null) listener.onRating(RatingRequestView.this);
            }
        });
        rating.findViewById(R.id.decline_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRatingDeclined(RatingRequestView.this);
            }
        });
        feedback.findViewById(R.id.accept_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFeedback(RatingRequestView.this);
            }
        });
        feedback.findViewById(R.id.decline_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFeedbackDeclined(RatingRequestView.this);
            }
        });
        // Starts on the nudge panel and hides the other two, whatever the layout declared.
        showStep(nudge);
    }

    public void setOnRatingRequestResultListener(OnRatingRequestResultListener listener) {
        this.listener = listener;
    }

    /**
     * The three styleable indices pick this panel's main, accept and decline texts from the shared
     * array.
     */
    private void initStep(View step, TypedArray texts, int mainText, int acceptText, int declineText) {
        ((TextView) step.findViewById(R.id.text)).setText(texts.getText(mainText));
        ((Button) step.findViewById(R.id.accept_btn)).setText(texts.getText(acceptText));
        ((Button) step.findViewById(R.id.decline_btn)).setText(texts.getText(declineText));
    }

    private void showStep(View step) {
        // Sets all three panels each time, so exactly one is visible and the other two take no
        // space.
        nudge.setVisibility(step == nudge ? VISIBLE : GONE);
        rating.setVisibility(step == rating ? VISIBLE : GONE);
        feedback.setVisibility(step == feedback ? VISIBLE : GONE);
    }
}
