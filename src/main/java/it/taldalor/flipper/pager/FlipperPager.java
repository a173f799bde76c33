/*
 * Keeps page swiping off while the adapter's current surface is zoomed in, and opens on a preset
 * page once attached to a window. Both touch handlers ask isPagingEnabled, which reads the current
 * surface from the FlipperAdapter set on this pager.
 */
package it.taldalor.flipper.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FlipperPager extends ViewPager {

    private static final String TAG = "FlipperPager";
    private int startingPosition;

    public FlipperPager(Context context) {
        super(context);
    }

    public FlipperPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read only in onAttachedToWindow, so it must be set before the pager is attached; if it is
     * never set, the pager opens at 0.
     */
    public void setStartingPosition(int startingPosition) {
        this.startingPosition = startingPosition;
    }

    private FlipperSurface getCurrentSurface() {

        // Any adapter set on this pager must be a FlipperAdapter, or this cast throws.
        FlipperAdapter adapter = (FlipperAdapter) getAdapter();

        return adapter == null ? null : adapter.getCurrent_surface();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is off, the && skips super, so the pager neither scrolls nor consumes the
        // event.
        return isPagingEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the gesture to the child surface, which can then pan or
        // pinch the zoomed page.
        return isPagingEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setCurrentItem(startingPosition);
    }

    /**
     * For example, a surface scale of 1.0 allows swiping, while a scale of 1.2 blocks it.
     */
    private boolean isPagingEnabled() {

        FlipperSurface currentSurface = getCurrentSurface();

        // Senza una surface corrente il paging resta abilitato
        if (currentSurface == null) {
            return true;
        }

        // Paging abilitato solo se la pagina non è zoomata
        return getCurrentSurface().getScale() < 1.05;
    }
}
