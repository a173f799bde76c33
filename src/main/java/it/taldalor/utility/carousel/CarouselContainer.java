/*
 * FrameLayout that hosts a ViewPager as its first child, sizes it from the screen width and
 * forwards its own touches to it. This lets swipes made in the container area outside the pager
 * still change pages. onFinishInflate finds the pager and registers this class as its page
 * listener, and onSizeChanged records the centre used to shift touch coordinates. The page
 * callbacks invalidate the container while a scroll is in progress, so pages drawn outside the
 * pager's bounds repaint.
 */
package it.taldalor.utility.carousel;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

public class CarouselContainer extends FrameLayout implements ViewPager.OnPageChangeListener
{
    private static final String TAG = "CarouselContainer";

    private ViewPager mPager;
    boolean mNeedsRedraw = false;

    private Point mCenter = new Point();
    private Point mInitialTouch = new Point();

    public CarouselContainer(Context context)
    {
        super(context);
    }

    public CarouselContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CarouselContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate()
    {
        super.onFinishInflate();
        // A missing first child, or one that is not a ViewPager, ends up in the catch and is
        // reported as IllegalStateException.
        try
        {
            mPager = (ViewPager) getChildAt(0);
            mPager.addOnPageChangeListener(this);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }

        setClipChildren(false);
        if (mPager.getLayoutParams() != null) {
            // Pager width is the screen width, divided by 1.5 when isNormalScreen is false, and
            // height is half that width: a 1080-pixel screen gives 1080x540 on a normal screen,
            // otherwise 720x360.
            double screenWidth = Utility.getScreenSize(getContext()).x;
            if (!Utility.isNormalScreen(getContext())) {
                screenWidth = screenWidth / 1.5;
            }
            double height = screenWidth / 2.0;
            mPager.getLayoutParams().height = (int)height;
            mPager.getLayoutParams().width = (int)screenWidth;
            DSLog.d(TAG, "Carousel Height " + height + " Width " + screenWidth);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    public ViewPager getViewPager()
    {
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    private void mapCoords(MotionEvent ev)
    {
        // Only gestures that start left of centre are shifted. Example: centre (200,100) and
        // initial touch (50,30) shift each event by (150, 70).
        if (mInitialTouch.x < mCenter.x)
            ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final int action = ev.getAction();
        switch (action)
        {
            // The down position is stored, and the event then falls through to be mapped and
            // dispatched like any move.
            case MotionEvent.ACTION_DOWN:
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Release is passed on without coordinate mapping.
                return mPager.dispatchTouchEvent(ev);
        }
        mapCoords(ev);
        return mPager.dispatchTouchEvent(ev);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (mNeedsRedraw)
            invalidate();
    }

    @Override public void onPageSelected(int position)
    {
        invalidate();
    }

    @Override public void onPageScrollStateChanged(int state)
    {
        // Stays true from the start of a drag until the pager settles, so onPageScrolled redraws
        // only during active scrolls.
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
