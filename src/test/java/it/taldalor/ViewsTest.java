/*
 * Robolectric tests of the app's custom views. Each view is built in code, measured and laid out
 * at fixed sizes with the layout helper, then checked through its children, image matrices,
 * received touches or drawn pixels. Native graphics mode lets bitmaps be drawn and read back. The
 * Rows adapter supplies 20 fixed-height rows with regular headers for the sticky-header and
 * divider checks. The third test uses a real activity, so a view can be detached from a window and
 * reattached.
 */
package it.taldalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.sticky.StickyRecyclerView;
import it.taldalor.sticky.StickyRecyclerViewAdapter;
import it.taldalor.utility.carousel.Carousel;
import it.taldalor.utility.carousel.CarouselContainer;
import it.taldalor.utility.carousel.ICarousel;
import it.taldalor.utility.image.ImageResizeWidth;
import it.taldalor.utility.image.ImageViewCropTop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The views made for layouts, each laid out in a small layout built here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs force the given size, then layout places the view at the origin as a
     * parent would; calling it again re-runs both after a change.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** 20 rows 100 px high; every fifth is a header. */
    private static class Rows extends StickyRecyclerViewAdapter<RecyclerView.ViewHolder> {
        @Override
        public boolean isHeader(int position) {
            // Headers fall at positions 0, 5, 10 and 15.
            return position % 5 == 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            // An empty anonymous subclass, since ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText((isHeader(position) ? "header " : "row ") + position);
        }

        @Override
        public int getItemCount() {
            return 20;
        }
    }

    @Test
    public void layoutViewsDoWhatTheirCodeSays() {
        // Carousel in its container: as wide as the screen, half as high; the container's touches reach it
        CarouselContainer container = new CarouselContainer(context);
        Carousel carousel = new Carousel(context, null);
        // The 10x10 size is overwritten when onFinishInflate runs, which is called by reflection
        // because no inflater calls it here.
        container.addView(carousel, new FrameLayout.LayoutParams(10, 10));
        ReflectionHelpers.callInstanceMethod(container, "onFinishInflate");
        int width = context.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, carousel.getLayoutParams().width);
        assertEquals(width / 2, carousel.getLayoutParams().height);
        List<String> touches = new ArrayList<>();
        carousel.setEvents(new ICarousel() {
            @Override
            public void actionUp() {
                touches.add("up");
            }

            @Override
            public void actionDown() {
                touches.add("down");
            }
        });
        container.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        container.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(Arrays.asList("down", "up"), touches);

        // StickyRecyclerView pins, in its parent, the header above the first whole row
        FrameLayout frame = new FrameLayout(context);
        StickyRecyclerView sticky = new StickyRecyclerView(context);
        sticky.setLayoutManager(new LinearLayoutManager(context));
        sticky.setAdapter(new Rows());
        frame.addView(sticky);
        layout(frame, 200, 300);
        // At 650 px of scroll, row 6 is half hidden and row 7 is the first whole row; its header,
        // 5, is pinned as a second child of the frame.
        sticky.scrollBy(0, 650);
        assertEquals(2, frame.getChildCount());
        assertEquals("header 5", ((TextView) frame.getChildAt(1)).getText().toString());
        sticky.scrollBy(0, -650);
        // Back at the top, row 0 is itself a header, so the pinned copy is removed.
        assertEquals(1, frame.getChildCount());

        // ImageResizeWidth takes the bitmap's proportions at its width
        FrameLayout box = new FrameLayout(context);
        ImageResizeWidth resize = new ImageResizeWidth(context);
        // Laid out once before the bitmap is set and again after, so the height is recomputed: 300
        // * 200 / 400 = 150.
        box.addView(resize, new FrameLayout.LayoutParams(300, 10));
        layout(box, 300, 400);
        resize.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        layout(box, 300, 400);
        assertEquals(150, resize.getHeight());

        // ImageViewCropTop covers the view, its image's top edge at the top
        ImageViewCropTop crop = new ImageViewCropTop(context);
        crop.setImageBitmap(Bitmap.createBitmap(50, 200, Bitmap.Config.ARGB_8888));
        // 50x200 into 100x100: covering needs scale max(100/50, 100/200) = 2, giving 100x400, with
        // the top kept and 300 px cut from the bottom.
        layout(crop, 100, 100);
        float[] matrix = new float[9];
        crop.getImageMatrix().getValues(matrix);
        assertEquals(2f, matrix[Matrix.MSCALE_X], 0);
        assertEquals(0f, matrix[Matrix.MTRANS_Y], 0);
        // 50x20 scaled by 5 to fill 100 px of height: 250 px wide, 75 px cut on each side
        crop.setImageBitmap(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        layout(crop, 100, 100);
        crop.getImageMatrix().getValues(matrix);
        assertEquals(5f, matrix[Matrix.MSCALE_X], 0);
        assertEquals(-75f, matrix[Matrix.MTRANS_X], 0.01);

        // SimpleDividerItemDecoration draws line_divider at the top of each row but the first
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Rows());
        list.addItemDecoration(new SimpleDividerItemDecoration(context));
        layout(list, 200, 300);
        Bitmap drawn = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(drawn));
        // Row 1 starts at y 100, so its divider covers that pixel; y 101 below it and y 0 on the
        // first row stay empty.
        assertEquals(0xFFDDDDDD, drawn.getPixel(190, 100));
        assertEquals(0, drawn.getPixel(190, 0));
        assertEquals(0, drawn.getPixel(190, 101));
    }

    @Test
    public void carouselCentresAnOffCentreTouch() {
        List<Float> pagerX = new ArrayList<>();
        CarouselContainer container = new CarouselContainer(context);
        container.addView(new Carousel(context, null) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                pagerX.add(ev.getX());
                return super.dispatchTouchEvent(ev);
            }
        }, new FrameLayout.LayoutParams(10, 10));
        ReflectionHelpers.callInstanceMethod(container, "onFinishInflate");
        // The container is 200 px wide, and the carousel records the x at which each event reaches
        // it.
        layout(container, 200, 100);
        container.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 30, 0));
        // A touch at x 50 arrives at x 100, the container's horizontal centre.
        assertEquals(100f, pagerX.get(0), 0);
    }

    @Test
    public void stickyHeaderIsPinnedOnceAfterReattachingAndListClearsWithNullAdapter() {
        // A real activity gives the views a window to detach from and reattach to.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout frame = new FrameLayout(activity);
        StickyRecyclerView sticky = new StickyRecyclerView(activity);
        sticky.setLayoutManager(new LinearLayoutManager(activity));
        sticky.setAdapter(new Rows());
        frame.addView(sticky);
        activity.setContentView(frame);
        layout(frame, 200, 300);
        sticky.scrollBy(0, 650);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Removing and re-adding the frame detaches and reattaches the sticky view; idling runs
        // what those callbacks posted, and the frame is then laid out again.
        content.removeView(frame);
        content.addView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        layout(frame, 200, 300);
        // A total scroll of 700 puts row 7 exactly at the top; two children show that header 5 is
        // pinned once, not again after reattaching.
        sticky.scrollBy(0, 50);
        assertEquals(2, frame.getChildCount());
        assertEquals("header 5", ((TextView) frame.getChildAt(1)).getText().toString());
        // At 1200, row 12 is on top and header 10 replaces header 5 rather than adding a child.
        sticky.scrollBy(0, 500);
        assertEquals(2, frame.getChildCount());
        assertEquals("header 10", ((TextView) frame.getChildAt(1)).getText().toString());

        sticky.setAdapter(null);
        // A second of looper time lets the adapter change and any removal animations finish before
        // the list is counted empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, sticky.getChildCount());
    }
}
