package com.vallezo.informer.inventorymanagement.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * A helper class for performing custom crossfade ({@link ViewPropertyAnimator alpha-based}) transitions between a
 * pair of views.
 */
public class CrossfadeAnimation {

    /**
     * Perform a crossfade animation which fades the given {@code fadeInView} into view and fades out the
     * {@code fadeOutView}.  The {@code fadeOutView} will be hidden once the transition has completed.
     * @param fadeInView The view to be faded into view, or {@code null}
     * @param fadeOutView The view to be faded out, or {@code null}
     * @param duration The transition duration, or {@code null} for the default of 200 ms
     */
    @SuppressWarnings("ConstantConditions")
    public static void animateCrossfadeTransition(final View fadeInView, final View fadeOutView,
                                                  Integer duration) {

        if(duration == null)
            duration = 200;

        if(fadeInView != null){
            // Alpha is set to 0 before the view is made visible, so the view never shows fully
            // opaque for a frame before the fade starts.
            fadeInView.setAlpha(0f);
            fadeInView.setVisibility(View.VISIBLE);

            // The listener is cleared because a view's ViewPropertyAnimator keeps its listener. An
            // end listener left over from an earlier fade-out would otherwise hide this view when
            // the fade-in ends.
            fadeInView.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null);
        }

        if(fadeOutView != null) {
            fadeOutView.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is set to GONE only after the fade ends, so it gives up its
                            // layout space once it is invisible.
                            fadeOutView.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
