/*
 * A layout that shows one page or a two-page spread from a Timone and supports pinch zoom and
 * panning. On top of the base page bitmaps it draws sharper patch bitmaps that fade in, plus
 * margin images, bookmark marks and enrichment marks. The constructor resolves the pages,
 * registers for render-completed broadcasts and creates a FlipperThreadBitmap through
 * checkImageBitmap. The first layout stores the surface rect and runs resizeImages, which fits the
 * pages with getRect and maps geometries to pixels. onDraw scales about the centre of
 * page_rect_total and then translates. A finished scale or scroll starts a new FlipperThreadPatch.
 */
package it.taldalor.flipper.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import it.taldalor.flipper.FlipperBookmark;
import it.taldalor.flipper.article.AbsActivityArticle;
import it.taldalor.flipper.download.ProgressDownload;
import it.taldalor.flipper.enrichments.EGallery;
import it.taldalor.flipper.enrichments.ELink;
import it.taldalor.flipper.enrichments.EVideo;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.Geometry;
import it.taldalor.flipper.models.geometry.GeometryElement;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.model.Bookmark;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;
import java.util.Vector;

public class FlipperSurface extends RelativeLayout {

    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 5f;
    /**
     * renderPatch only starts a patch thread while scale is above this value, so at 0 every
     * positive scale qualifies.
     */
    public static final float RENDER_LIMIT = 0f;
    private static final String TAG = "FlipperSurface";
    protected static final boolean DEBUG = false;
    /**
     * These margin bitmaps are static, so every surface shares them; they are decoded lazily and
     * freed by destroyImages.
     */
    private static Bitmap pageMarginLeft, pageMarginRight;

    /**
     * page_rect1 and page_rect2 are page positions in unscaled surface coordinates, and
     * page_rect_total is the rect that spans both. visible_rect1 and visible_rect2 are each page's
     * intersection with the canvas clip bounds, recomputed in every onDraw.
     */
    private Rect page_rect_total, visible_rect1 = new Rect(), visible_rect2 = new Rect(), page_rect1, page_rect2, patch_rect1, patch_rect2, canvas_clipbounds = new Rect();
    private Rect surface_rect, margin_left_rect, margin_right_rect;
    private Bitmap page_bitmap1, page_bitmap2, patch_bitmap1, patch_bitmap2;
    private Page page1, page2;
    private Vector<Enrichment> enrichmentsPage1, enrichmentsPage2;
    private Timone timone;

    /**
     * onDraw scales about the centre of page_rect_total and then translates, so these offsets are
     * in unscaled page units and move on screen by offset times scale.
     */
    private float offSetX = 0, offSetY = 0, scale = 1f;

    /**
     * resizeImages sets this once the page rects exist. onDraw clears it when page_bitmap1 is
     * missing or recycled, so the next frame waits for a reload.
     */
    private boolean loadingCompleted;
    /**
     * realPosition is the 0-based index passed to timone.getPage. Geometries and enrichments are
     * fetched with realPosition + 1, so those lookups are 1-based.
     */
    private int position, realPosition;
    private boolean animate, hasBookmark;
    private boolean singlePage;

    private LinkedList<Geometry> geometries1 = null, geometries2 = null;

    /**
     * The re-check is run through post, so it happens on the view's message queue after the
     * broadcast has been handled.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String page = intent.getStringExtra("page");
            DSLog.e(TAG, "Received SEND BOARDCAST Page: " + page);
            post(new Runnable() {
                @Override
                public void run() {
                    checkImageBitmap();
                }
            });
        }
    };

    /**
     * patch_paint is static, so setting alpha to 0 hides the patches of every surface.
     */
    private Runnable hide = new Runnable() {
        @Override
        public void run() {
            getPatchPaint().setAlpha(0);
        }
    };
    /**
     * Adds 10 to alpha every 5 ms but stops when the next step plus 20 would pass 255, then sets
     * 255. Starting from 0, alpha climbs 0, 10, …, 240; at 240 the check gives 260 > 255, so alpha
     * is set to 255, which takes about 25 posts.
     */
    private Runnable fadeIn = new Runnable() {
        @Override
        public void run() {
            if ((getPatchPaint().getAlpha() + 20) > 255) {
                getPatchPaint().setAlpha(255);
                handler.removeCallbacks(fadeIn);
            } else {
                getPatchPaint().setAlpha(getPatchPaint().getAlpha() + 10);
                handler.postDelayed(fadeIn, 5);
            }

            invalidate();
        }
    };
    /**
     * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
     * the surface, and the runnables above run there.
     */
    private Handler handler = new Handler();
    /**
     * Both detectors feed one listener, which keeps the scaling and scrolling flags that
     * onTouchEvent reads and clears.
     */
    private FlipperSurfaceListener flipperGestureListener = new FlipperSurfaceListener(this);
    private ScaleGestureDetector detector;
    private GestureDetector doubleTapDetector;
    private static Paint patch_paint, bitmap_paint, debug_points, debug_patch;

    static {
        bitmap_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        debug_points = new Paint();
        debug_points.setColor(Color.BLUE);
        debug_patch = new Paint();
        debug_patch.setColor(Color.GREEN);
        debug_patch.setAlpha(50);
    }

    /**
     * The order matters: pages must be resolved before the intent filter reads their page numbers.
     * A spread also needs a page at realPosition + 1. The receiver is registered before
     * checkImageBitmap runs, so a render completion after that first check still triggers a retry.
     */
    public FlipperSurface(Context context, Timone timone, int position, int realPosition, boolean singlePage) {
        super(context);

        detector = new ScaleGestureDetector(context,
                flipperGestureListener);
        doubleTapDetector = new GestureDetector(context, flipperGestureListener);

        // Quick scale is turned off so that a double-tap drag is not read as a pinch, which leaves
        // double taps to doubleTapDetector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            detector.setQuickScaleEnabled(false);
        }

        this.timone = timone;
        this.realPosition = realPosition;
        this.singlePage = singlePage;
        this.position = position;
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        page1 = timone.getPage(this.realPosition);
        if(!isSinglePage()) page2 = timone.getPage(this.realPosition + 1);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ProgressDownload.ACTION_RENDER_COMPLETED + "_" + page1.getPgnum());
        if(!isSinglePage()) intentFilter.addAction(ProgressDownload.ACTION_RENDER_COMPLETED + "_" + page2.getPgnum());

        context.registerReceiver(broadcastReceiver, intentFilter);
        setBackgroundColor(Color.TRANSPARENT);
        checkImageBitmap();
        geometries1 = timone.getGeometries(this.realPosition + 1);
        if(!isSinglePage()) geometries2 = timone.getGeometries(this.realPosition + 2);

        enrichmentsPage1 = timone.getPageEnrichments(this.realPosition + 1);
        if(!isSinglePage())
            enrichmentsPage2 = timone.getPageEnrichments(this.realPosition + 2);
    }

    /**
     * Returns to scale 1 with no offset, interrupts any patch thread and recycles both patches.
     * removeCallbacksAndMessages(null) then drops everything pending on the handler, including
     * fadeIn steps and delayed renders.
     */
    public void resetSurface() {
        handler.post(hide);
        offSetX = 0;
        offSetY = 0;
        scale = 1;
        if (flipperThreadPatch != null) flipperThreadPatch.interrupt();
        if (patch_bitmap1 != null) {
            patch_bitmap1.recycle();
            patch_bitmap1 = null;
        }
        if (patch_bitmap2 != null) {
            patch_bitmap2.recycle();
            patch_bitmap2 = null;
        }
        patch_rect1 = null;
        patch_rect2 = null;
        handler.removeCallbacksAndMessages(null);
        postInvalidate();
    }

    /**
     * Decoded once and shared by every surface until destroyImages recycles it.
     */
    public Bitmap getPageMarginLeft() {
        if (pageMarginLeft == null) {
            pageMarginLeft = BitmapFactory.decodeResource(getResources(), R.drawable.background_page_sx);
        }
        return pageMarginLeft;
    }

    public Bitmap getPageMarginRight() {
        if (pageMarginRight == null) {
            pageMarginRight = BitmapFactory.decodeResource(getResources(), R.drawable.background_page_dx);
        }
        return pageMarginRight;
    }

    public boolean isSinglePage() {
        return singlePage;
    }

    /**
     * Returns false while a page animation runs, so the touch is not consumed. Otherwise each
     * event goes to both detectors. On ACTION_UP after a scale or scroll, the flags are reset and
     * a patch render starts for the new zoom. Exceptions are printed and the event is reported as
     * not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (!isAnimate()) {
                detector.onTouchEvent(event);
                doubleTapDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP && (flipperGestureListener.isScaling() || flipperGestureListener.isScrolling())) {
                    flipperGestureListener.setScaling(false);
                    flipperGestureListener.setScrolling(false);
                    renderPatch();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private FlipperThreadPatch flipperThreadPatch;

    /**
     * Renders a patch after 50 ms. The runnable sits on the shared handler, so resetSurface
     * cancels it if it is still pending.
     */
    public void renderDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                renderPatch();
            }
        }, 50);
    }

    /**
     * Only one patch thread reference is kept: the previous one is interrupted and dropped before
     * a new FlipperThreadPatch is built for this surface.
     */
    public void renderPatch() {
        if (scale > RENDER_LIMIT) {
            if (flipperThreadPatch != null) {
                flipperThreadPatch.interrupt();
                flipperThreadPatch = null;
            }
            flipperThreadPatch = new FlipperThreadPatch(FlipperSurface.this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything between save and restore, including the bookmark and enrichment overlays and
        // debugDrawScaled, is drawn in zoomed page coordinates. debugDraw runs after restore, in
        // screen coordinates.
        canvas.save();
        if (loadingCompleted) {
            canvas.scale(scale, scale, page_rect_total.centerX(), page_rect_total.centerY());

            canvas.translate(offSetX, offSetY);
            // Reading the clip bounds after the transform gives the visible area in unscaled page
            // coordinates, which the visible rects below are built from.
            canvas.getClipBounds(canvas_clipbounds);
            // A page bitmap that has been recycled is treated as missing: both pages are dropped
            // and a reload is requested, so nothing is drawn for the pages this frame.
            if (page_bitmap1 == null || page_bitmap1.isRecycled()) {
                page_bitmap1 = null;
                page_bitmap2 = null;
                loadingCompleted = false;
                checkImageBitmap();
            } else {
                canvas.drawBitmap(page_bitmap1, null, page_rect1, getBitmap_paint());
                if (!singlePage)
                    if (page_bitmap2 != null && !page_bitmap2.isRecycled()) {
                            canvas.drawBitmap(page_bitmap2, null, page_rect2, getBitmap_paint());
                    }
            }
            if (getPageMarginLeft() != null && margin_left_rect != null)
                canvas.drawBitmap(getPageMarginLeft(), null, margin_left_rect, getBitmap_paint());
            if (getPageMarginRight() != null && margin_right_rect != null)
                canvas.drawBitmap(getPageMarginRight(), null, margin_right_rect, getBitmap_paint());

            if (patch_bitmap1 != null && patch_rect1 != null)
                canvas.drawBitmap(patch_bitmap1, null, patch_rect1, getPatchPaint());
            if (patch_bitmap2 != null && patch_rect2 != null)
                canvas.drawBitmap(patch_bitmap2, null, patch_rect2, getPatchPaint());

            FlipperSurfaceBookmark.draw(this, canvas);
            FlipperSurfaceEnrichment.draw(this, canvas, debug_patch);

        }
        // When setIntersect finds no overlap, the rect is replaced by an empty one. For example,
        // clip (0,0,1000,800) and page (100,0,600,800) give a visible rect of (100,0,600,800).
        // Before loading completes, the clip bounds are the ones from the last frame that set
        // them.
        if(visible_rect1 != null && canvas_clipbounds != null && page_rect1 != null) {
            if(!visible_rect1.setIntersect(canvas_clipbounds, page_rect1)) visible_rect1 = new Rect();
        }
        if(visible_rect2 != null && canvas_clipbounds != null && page_rect2 != null && !isSinglePage()) {
            if(!visible_rect2.setIntersect(canvas_clipbounds, page_rect2)) visible_rect2 = new Rect();
        }
        flipperGestureListener.debugDrawScaled(canvas);
        super.onDraw(canvas);
        canvas.restore();
        flipperGestureListener.debugDraw(canvas);
    }

    public boolean isHasBookmark() {
        return hasBookmark;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public float getOffSetX() {
        return offSetX;
    }

    public float getOffSetY() {
        return offSetY;
    }

    public void setOffSetX(float offSetX) {
        this.offSetX = offSetX;
    }

    public void setOffSetY(float offSetY) {
        this.offSetY = offSetY;
    }

    /**
     * In a spread the surface counts as bookmarked when either of its two pages is bookmarked.
     */
    public void updateBookmark(Bookmark bookmark) {
        hasBookmark = FlipperBookmark.pageIsBookmark(bookmark, getRealPosition());
        if(!isSinglePage()) hasBookmark = hasBookmark || FlipperBookmark.pageIsBookmark(bookmark, getRealPosition() + 1);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The surface rect is only captured on the first layout that reports a change; later
        // layout changes do not replace it or trigger resizeImages from here.
        if (changed && surface_rect == null) {
            surface_rect = new Rect(l, t, r, b);
            resizeImages();
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the registration made in the constructor.
        getContext().unregisterReceiver(broadcastReceiver);
        super.onDetachedFromWindow();
    }

    public Timone getTimone() {
        return timone;
    }

    private FlipperThreadBitmap flipperThreadBitmap;

    private void checkImageBitmap() {
        // A loader that finished with an error, or whose page bitmap has since been dropped, is
        // replaced. A loader that is still running or whose bitmap is held is kept, so repeated
        // broadcasts do not start duplicate loads.
        if (flipperThreadBitmap != null && (flipperThreadBitmap.isErrorCompleted()
                || flipperThreadBitmap.isCompleted() && page_bitmap1 == null)) {
            flipperThreadBitmap = null;
        }
        if (flipperThreadBitmap == null) {
            flipperThreadBitmap = new FlipperThreadBitmap(FlipperSurface.this);
        }
    }

    /**
     * The pages are fitted only once the surface rect and every needed bitmap exist. The left
     * margin is placed before page1 when realPosition is odd. The right margin goes after page1
     * when realPosition is even, or else after page2 when realPosition + 1 is even. For example, a
     * spread at realPosition 1 gets margins on both outer sides. Geometries and enrichments are
     * resized on every call.
     */
    public void resizeImages() {
        if (surface_rect != null) {
            if (page_bitmap1 != null && isSinglePage()) {
                page_rect1 = (Rect) getRect(page_bitmap1, null, surface_rect);
                page_rect_total = page_rect1;
                loadingCompleted = true;
            } else if (page_bitmap1 != null && page_bitmap2 != null && !isSinglePage()) {
                Rect[] rect_array = (Rect[]) getRect(page_bitmap1, page_bitmap2, surface_rect);
                page_rect_total = rect_array[0];
                page_rect1 = rect_array[1];
                page_rect2 = rect_array[2];
                loadingCompleted = true;
            }
            if (page_rect1 != null && drawMarginLeft())
                margin_left_rect = new Rect((int) (page_rect1.left - getFlipperMarginSize()), page_rect1.top, page_rect1.left, page_rect1.bottom);
            if (page_rect1 != null && drawMarginRight(realPosition))
                margin_right_rect = new Rect(page_rect1.right, page_rect1.top, (int) (page_rect1.right + getFlipperMarginSize()), page_rect1.bottom);
            else if (drawMarginRight(realPosition + 1) && page_rect2 != null)
                margin_right_rect = new Rect(page_rect2.right, page_rect2.top, (int) (page_rect2.right + getFlipperMarginSize()), page_rect2.bottom);

        }
        resizeGeometries();
        FlipperSurfaceEnrichment.resizeEnrichment(this);
    }

    public Vector<Enrichment> getEnrichmentsPage2() {
        return enrichmentsPage2;
    }

    public Vector<Enrichment> getEnrichmentsPage1() {
        return enrichmentsPage1;
    }

    /**
     * Geometry values are fractions of page size. For example, x = 0.25 on a page 400 px wide
     * whose left edge is 50 gives real_x 150. Page1 is offset by page_rect_total, whose left and
     * top match page_rect1 in both layouts; page2 is offset by page_rect2.
     */
    private void resizeGeometries() {
        if (page_rect_total != null) {
            if (geometries1 != null && page_rect1 != null) {
                for (Geometry geometry : geometries1) {
                    geometry.setReal_height((int) (geometry.getHeight() * page_rect1.height()));
                    geometry.setReal_width((int) (geometry.getWidth() *  page_rect1.width()));
                    geometry.setReal_x((int) (geometry.getX() * page_rect1.width()) + page_rect_total.left);
                    geometry.setReal_y((int) (geometry.getY() * page_rect1.height()) + page_rect_total.top);
                }
            }
            if (geometries2 != null && page_rect2 != null && page_rect1 != null) {

                for (Geometry geometry : geometries2) {
                    geometry.setReal_height((int) (geometry.getHeight() * page_rect2.height()));
                    geometry.setReal_width((int) (geometry.getWidth() * page_rect2.width()));
                    geometry.setReal_x((int) (geometry.getX() * page_rect2.width()) + page_rect2.left);
                    geometry.setReal_y((int) (geometry.getY() * page_rect2.height()) + page_rect2.top);

                }
            }
        }
    }

    /**
     * Odd 0-based positions get a left margin, and even positions get a right margin through
     * drawMarginRight.
     */
    private boolean drawMarginLeft() {
        return realPosition % 2 == 1;
    }

    private boolean drawMarginRight(int position) {
        return position % 2 == 0;
    }

    // Fits the page(s) into the surface; returns a Rect for one page or {total, left, right} for two
    private Object getRect(Bitmap bitmap1, Bitmap bitmap2, Rect surface_rect) {

        // Worked example: a single page with margin M = 20, a 1000×800 surface and a 600×800
        // bitmap. Available width is 980, and fitting to it would need height 1306 > 800, so the
        // page is fitted to the height instead, giving 600×800. That leaves margin_top 0 and
        // margin_left (980 − 600) / 2 = 190, plus 20 when realPosition is odd.
        double margins_width = isSinglePage() ? getFlipperMarginSize() : (getFlipperMarginSize() * 2),
                margin_left1 = realPosition % 2 == 1 ? getFlipperMarginSize() : 0;

        double available_width = surface_rect.width() - margins_width,
                available_height = surface_rect.height();

        double old_width = bitmap1.getWidth(),
                old_height = bitmap1.getHeight();

        // For a spread the two widths are summed, so both pages are fitted as one image and share
        // one height.
        if (bitmap2 != null) old_width += bitmap2.getWidth();

        double new_width, new_height;

        if ((available_width / old_width) * old_height > available_height) {
            new_width = (available_height / old_height) * old_width;
            new_height = available_height;
        } else {
            new_width = available_width;
            new_height = (available_width / old_width) * old_height;
        }

        double margin_top = (available_height - new_height) / 2,
                margin_left = ((available_width - new_width) / 2) + margin_left1;

        // A single page in portrait is pushed to one side instead of centred. At even positions it
        // sits flush left; at odd positions it sits flush right after the left margin, which is
        // 380 + 20 = 400 in the example above.
        if (singlePage && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (drawMarginRight(realPosition)) {
                margin_left = 0;
            }
            if (drawMarginLeft()) {
                margin_left = (available_width - new_width) + getFlipperMarginSize();
            }
        }

        DSLog.d(TAG, "PAGE: " + page1.getPgnum() + " SURFACE - WIDTH: " + (int) available_width + " HEIGHT: " + (int) available_height + " NEW - WIDTH: " + (int) new_width + " HEIGHT: " + (int) new_height + " OLD - WIDTH: " + (int) old_width + " HEIGHT: " + (int) old_height);

        Rect rect = new Rect((int) margin_left, (int) margin_top, (int) new_width + (int) margin_left,
                (int) new_height + (int) margin_top);

        if (bitmap2 != null) {
            // Both halves get width / 2 by integer division, and they meet at margin_left2.
            int margin_left2 = (rect.left + (rect.width() / 2));
            return new Rect[]{rect,
                    new Rect(rect.left, rect.top, (margin_left2), rect.top + (rect.height())),
                    new Rect(margin_left2, rect.top, rect.left + (rect.width() / 2) * 2, rect.top + (rect.height()))
            };

        } else {
            return rect;
        }
    }

    /**
     * Decodes the page's low-resolution file only when no bitmap is passed and page is non-null;
     * in every other case it returns null rather than the bitmap argument.
     * BitmapFactory.decodeFile also returns null for a file that cannot be decoded. An
     * out-of-memory error asks for a redraw and is then thrown again to the caller.
     */
    public Bitmap getBitmap(Page page, Bitmap bitmap) throws OutOfMemoryError {
        Bitmap temp_bitmap = null;
        String path = null;
        if (bitmap == null && page != null) {
            path = page.getPathLow(timone.getPathFolderVersion(getContext()));
            DSLog.e(TAG, "PATH TEMP: " + path + " PAGE: " + page.getPgnum());
            try {
                temp_bitmap = BitmapFactory.decodeFile(path);
            } catch (OutOfMemoryError e) {
                postInvalidate();
                throw new OutOfMemoryError();
            }

        }
        DSLog.e(TAG, "PAGE BITMAP: " + bitmap + " PATH: " + path + " PAGE: " + (page != null ? page.getPgnum() : null));
        return temp_bitmap;
    }


    public int getPosition() {
        return position;
    }

    public int getRealPosition() {
        return realPosition;
    }

    public Rect getPage_rect_total() {
        return page_rect_total;
    }

    public Rect getVisible_rect1() {
        return visible_rect1;
    }

    public Rect getVisible_rect2() {
        return visible_rect2;
    }

    public Rect getPage_rect1() {
        return page_rect1;
    }

    public Rect getPage_rect2() {
        return page_rect2;
    }

    public Page getPage1() {
        return page1;
    }

    public Page getPage2() {
        return page2;
    }

    public String getPathPDF1() {
        return page1.getPathPDF(timone.getPathFolderVersion(getContext()));
    }

    /**
     * page2 is only set for spreads.
     */
    public String getPathPDF2() {
        return page2.getPathPDF(timone.getPathFolderVersion(getContext()));
    }

    public void setPatch_bitmap1(Bitmap patch_bitmap1) {
        this.patch_bitmap1 = patch_bitmap1;
    }

    public void setPatch_bitmap2(Bitmap patch_bitmap2) {
        this.patch_bitmap2 = patch_bitmap2;
    }

    /**
     * When no patch is shown yet, hide and then fadeIn are posted to the same handler, so the fade
     * starts from alpha 0. Even a null bitmap argument restarts the fade, but only a non-null one
     * replaces the patch and its rect.
     */
    public void setPatch_bitmap1(Bitmap patch_bitmap1, Rect rect) {
        if (this.patch_bitmap1 == null) {
            hidePatch();
            handler.removeCallbacks(fadeIn);
            handler.post(fadeIn);
        }
        if (patch_bitmap1 != null) {
            this.patch_bitmap1 = patch_bitmap1;
            this.patch_rect1 = rect;
        }
    }

    /**
     * This does not start a fade of its own; it shares the static patch paint, so it fades
     * together with patch 1.
     */
    public void setPatch_bitmap2(Bitmap patch_bitmap2, Rect rect) {
        if (patch_bitmap2 != null) {
            this.patch_bitmap2 = patch_bitmap2;
            this.patch_rect2 = rect;
        }
    }

    public void hidePatch() {
        handler.post(hide);
    }

    public Rect getCanvas_clipbounds() {
        return canvas_clipbounds;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public LinkedList<Geometry> getGeometries2() {
        return geometries2;
    }

    public LinkedList<Geometry> getGeometries1() {
        return geometries1;
    }

    public void openEnrichment(Enrichment enrichment) {
        if (enrichment != null) {
            Intent intent = null;
            Page page = null;
            String url = null;
            try {
                // The enrichment's page is a 1-based string. If parsing or item lookup fails, page
                // and url stay null and the enrichment is still opened.
                page = timone.getPage(Integer.parseInt(enrichment.getPage()) - 1);
                url = enrichment.getItem(0).getUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the exact names LINK, GALLERY and VIDEO open an activity and record a
            // statistic; any other type does nothing.
            if (enrichment.getType_name().equals("LINK")) {
                intent = new Intent(getContext(), ELink.class);
                Stats.openLink(getContext(), timone, page, url);
            }
            if (enrichment.getType_name().equals("GALLERY")) {
                intent = new Intent(getContext(), EGallery.class);
                Stats.openGallery(getContext(), timone, page, url);
            }
            if (enrichment.getType_name().equals("VIDEO")) {
                intent = new Intent(getContext(), EVideo.class);
                Stats.openVideo(getContext(), timone, page, url);
            }
            if (intent != null) {
                intent.putExtra("enrichment", enrichment);
                getContext().startActivity(intent);
            }

        }
    }

    public void openGeometry(Geometry geometry) {
        // Jump geometries are ignored here. Any other geometry is expected to be a GeometryElement
        // whose article is opened. Its page number is 1-based, hence the − 1.
        if(!geometry.isJump()) getContext().startActivity(AbsActivityArticle.getIntent(getContext(), String.valueOf(((GeometryElement) geometry).getArticleId()), timone, timone.getPage(geometry.getPage() - 1), null));
    }

    /**
     * The paint is static and starts fully transparent, so patches stay invisible until fadeIn
     * raises the alpha, and hide or fadeIn on any surface affects every surface.
     */
    public static Paint getPatchPaint() {
        if (patch_paint == null) {
            patch_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            patch_paint.setAlpha(0);
        }
        return patch_paint;
    }

    public static Paint getBitmap_paint() {
        if (bitmap_paint == null) {
            bitmap_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        }
        return bitmap_paint;
    }

    public Bitmap getPage_bitmap2() {
        return page_bitmap2;
    }

    public Bitmap getPage_bitmap1() {
        return page_bitmap1;
    }

    public void setPage_bitmap1(Bitmap page_bitmap1) {
        this.page_bitmap1 = page_bitmap1;
    }

    public void setPage_bitmap2(Bitmap page_bitmap2) {
        this.page_bitmap2 = page_bitmap2;
    }

    public Bitmap getPatch_bitmap2() {
        return patch_bitmap2;
    }

    public Bitmap getPatch_bitmap1() {
        return patch_bitmap1;
    }

    /**
     * Interrupts and drops both worker threads. Bitmaps and the broadcast receiver are left to
     * resetSurface, onDetachedFromWindow and destroyImages.
     */
    public void destroy() {
        if (flipperThreadBitmap != null) {
            flipperThreadBitmap.interrupt();
            flipperThreadBitmap = null;
        }
        if (flipperThreadPatch != null) {
            flipperThreadPatch.interrupt();
            flipperThreadPatch = null;
        }
    }

    /**
     * Frees the margin bitmaps shared by all surfaces; the next getPageMarginLeft or
     * getPageMarginRight decodes them again.
     */
    public static void destroyImages() {
        if (pageMarginLeft != null) {
            pageMarginLeft.recycle();
            pageMarginLeft = null;
        }
        if (pageMarginRight != null) {
            pageMarginRight.recycle();
            pageMarginRight = null;
        }
    }

    /**
     * Reads the dimension resource in pixels on every call, so it follows the current
     * configuration.
     */
    private float getFlipperMarginSize() {
        return getContext().getResources().getDimension(R.dimen.image_left_margin_width);
    }
}
