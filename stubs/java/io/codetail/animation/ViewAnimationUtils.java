// Stand-in for the CircularReveal library's ViewAnimationUtils (io.codetail), which no registry
// here serves: it hands on to android.view.ViewAnimationUtils. A view not yet attached to its
// window is shown at once, without the reveal, as the platform can't animate it.
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
            float startRadius, float endRadius) {
        if (!view.isAttachedToWindow()) return new SupportAnimator(null);
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
