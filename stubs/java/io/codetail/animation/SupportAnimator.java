// Stand-in for the CircularReveal library's SupportAnimator (io.codetail), which no registry here
// serves: it hands on to the platform's Animator.
package io.codetail.animation;

import android.animation.Animator;

public class SupportAnimator {
    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setDuration(long duration) {
        if (animator != null) animator.setDuration(duration);
    }

    public void start() {
        if (animator != null) animator.start();
    }
}
