/*
 * ViewPager that tells an ICarousel listener when a touch starts and ends, before normal paging
 * handles the event, and returns to the first page whenever an adapter is set.
 */
package it.taldalor.utility.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class Carousel extends ViewPager
{
    private ICarousel events;

    public Carousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Keeps three pages on each side of the current one alive, and with clipping off,
        // neighbouring pages can draw beyond the pager's bounds.
        setOffscreenPageLimit(3);
        setClipChildren(false);
    }

    @Override public void setAdapter(PagerAdapter adapter)
    {
        super.setAdapter(adapter);
        setCurrentItem(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                if (events != null) {
                    events.actionDown();
                }
                break;
            case MotionEvent.ACTION_UP :
                if (events != null) {
                    events.actionUp();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setEvents(ICarousel events) {
        this.events = events;
    }
}
