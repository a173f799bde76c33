/*
 * Each method first cancels any running animation on the view and then starts its own on the
 * view's animator. DURATION is in milliseconds, as ViewPropertyAnimator expects. convertDpToPixel
 * sizes the distances in pixels.
 */
package it.taldalor.utility;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

/**
 * Short view animations: fades, and slides in from / out to below by a given distance in pixels.
 */
public class AnimationUtils {

    private static final long DURATION = 250;

    /**
     * Shows the view and fades it from transparent to opaque.
     */
    public static void fadeIn(View view) {
        // Cancelling first means an earlier fadeOut's end action cannot hide the view after this
        // fade-in has started.
        view.animate().cancel();
        // Alpha goes to 0 before the view becomes VISIBLE, so it never flashes at full opacity.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /**
     * Fades the view to transparent and then makes it INVISIBLE, so it takes no more touches.
     */
    public static void fadeOut(final View view) {
        view.animate().cancel();
        // The end action runs only if the fade finishes; a cancel by a later call leaves
        // visibility as the later call set it.
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Slides the view up into its place from px pixels below it.
     */
    public static void showBottom(View view, float px) {
        view.animate().cancel();
        // The offset is set before VISIBLE, so the view first shows at the bottom rather than in
        // its place.
        view.setTranslationY(px);
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).setDuration(DURATION).start();
    }

    /**
     * Slides the view down by px pixels from its place.
     */
    public static void hideBottom(View view, float px) {
        view.animate().cancel();
        // Visibility is left as it is: the view stays VISIBLE, only moved down, and still takes
        // touches where it lands.
        view.animate().translationY(px).setDuration(DURATION).start();
    }

    /**
     * Converts dp to pixels with the display's density.
     */
    public static float convertDpToPixel(float dp) {
        // Uses the system display metrics, e.g. 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
