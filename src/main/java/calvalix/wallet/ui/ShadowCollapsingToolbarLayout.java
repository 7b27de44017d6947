/*
 * A collapsing toolbar layout that registers an offset listener on its AppBarLayout parent when it
 * is attached to a window. Each constructor builds a default listener that sets the app bar's
 * elevation back to its target elevation on every offset change. setOnOffsetChangeListener
 * replaces that listener, but only a listener in place at attach time gets registered.
 */
package calvalix.wallet.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewParent;

public class ShadowCollapsingToolbarLayout extends CollapsingToolbarLayout {
    /**
     * Listener handed to the parent AppBarLayout in onAttachedToWindow; null means nothing is
     * registered.
     */
    private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;


    public ShadowCollapsingToolbarLayout(Context context) {
        super(context);

        // Keep the app bar elevation at its target value on every offset change
        mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
            }
        };
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same default listener as the one-argument constructor.
        mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
            }
        };
    }

    public ShadowCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                ViewCompat.setElevation(appBarLayout, appBarLayout.getTargetElevation());
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Registers only when the direct parent is an AppBarLayout, so a layout nested deeper gets
        // no listener.
        if (parent instanceof AppBarLayout && mOnOffsetChangedListener != null) {
            ((AppBarLayout) parent).addOnOffsetChangedListener(mOnOffsetChangedListener);
        }
    }

    /**
     * Replacing the listener after attachment does not unregister the old one; the new one is
     * added on the next attach.
     */
    public void setOnOffsetChangeListener(AppBarLayout.OnOffsetChangedListener onOffsetChangeListener) {
        mOnOffsetChangedListener = onOffsetChangeListener;
    }
}
