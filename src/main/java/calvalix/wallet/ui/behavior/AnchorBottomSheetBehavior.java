/*
 * Extends the design library's bottom sheet behaviour so a sheet is hideable and hidden from the
 * start, and fans its state and slide events out to any number of callbacks. The constructor
 * installs a single dispatcher as the base class's callback. addBottomSheetCallback only appends
 * to the list that the dispatcher walks. from finds the behaviour on a CoordinatorLayout child.
 */
package calvalix.wallet.ui.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet that can be hidden, starts hidden, and tells every added callback of its moves.
 * States are the design library's numbers (3 expanded, 5 hidden, ...).
 */
public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    private final List<BottomSheetCallback> callbacks = new ArrayList<>();

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHideable(true);
        setState(STATE_HIDDEN);
        // This dispatcher is the only callback the base class holds; a later
        // setBottomSheetCallback call would replace it and stop every added callback from hearing
        // events.
        setBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Walks a copy, so a callback that adds another during dispatch does not break the
                // loop; the new one hears only later events.
                for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                    callback.onStateChanged(bottomSheet, newState);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                    callback.onSlide(bottomSheet, slideOffset);
                }
            }
        });
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorBottomSheetBehavior<V> from(V view) {
        // Throws rather than returning null when the view is not laid out by a CoordinatorLayout
        // or carries another behaviour.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        }
        return (AnchorBottomSheetBehavior<V>) behavior;
    }
}
