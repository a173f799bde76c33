/*
 * Turns touch gestures on a FlipperSurface into page actions: taps are mapped from screen to page
 * coordinates and hit-tested, double taps zoom in to 2.5 or reset, and scrolls and pinches shift
 * the surface offsets through boundsGoto. All view state (scale, offsets, clip bounds, page
 * rectangle) lives on the surface; this listener keeps only the scaling and scrolling flags. Pinch
 * end calls returnToBounds, which may start an offset animation. Both animations run on new
 * threads that write the surface's scale and offsets every 20 ms and request redraws with
 * postInvalidate.
 */
package it.taldalor.flipper.pager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.flipper.models.geometry.Geometry;
import it.taldalor.gele.stats.Stats;
import it.taldalor.utility.DSLog;

import java.util.Vector;

public class FlipperSurfaceListener implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private static final String TAG = "FlipperGestureListener";

    private FlipperSurface flipperSurface;

    /**
     * True from onScaleBegin until onScaleEnd. The scrolling flag below is only set to true in
     * this class, so something must clear it through setScrolling.
     */
    private boolean scaling = false;
    private boolean scrolling = false;

    /**
     * The paints are static, so they are shared by every listener and configured once in the
     * static block.
     */
    private static Paint gesture_paint_hollow_red = new Paint();
    private static Paint gesture_paint_red;
    private static Paint gesture_paint_black;
    private static Paint gesture_paint_text;

    private Vector<Point> debug_points = new Vector<Point>();
    private Vector<android.graphics.Rect> debug_rect = new Vector<Rect>();
    private Point debug_point = new Point();

    public FlipperSurfaceListener(FlipperSurface flipperSurface) {
        this.flipperSurface = flipperSurface;
    }

    static {
        gesture_paint_hollow_red.setColor(Color.RED);
        gesture_paint_hollow_red.setStrokeWidth(10);
        gesture_paint_hollow_red.setStyle(Paint.Style.STROKE);

        gesture_paint_red = new Paint();
        gesture_paint_red.setColor(Color.RED);
        gesture_paint_red.setStyle(Paint.Style.FILL_AND_STROKE);
        gesture_paint_red.setTextSize(50);

        gesture_paint_black = new Paint();
        gesture_paint_black.setStrokeWidth(4);
        gesture_paint_black.setColor(Color.BLACK);
        gesture_paint_black.setStyle(Paint.Style.STROKE);
        gesture_paint_black.setTextSize(50);

        gesture_paint_text = new Paint();
        gesture_paint_text.setColor(Color.WHITE);
        gesture_paint_text.setStyle(Paint.Style.FILL);
        gesture_paint_text.setTextSize(50);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Enrichments are checked before geometries, so an enrichment wins where both cover the
        // tapped point; false is returned when nothing is hit.
        Point base_point = getRealCoord(e.getX(), e.getY());
        Enrichment enrichment = checkEnrichment(base_point.x, base_point.y);
        if (enrichment != null) {
            flipperSurface.openEnrichment(enrichment);
            return true;
        } else {
            Geometry geometry = checkGeometrie(base_point.x, base_point.y);
            if (geometry != null) {
                flipperSurface.openGeometry(geometry);
                return true;
            }
            return false;
        }
    }

    /**
     * Searches page 1 before page 2 and returns the first item whose checkClick accepts the point;
     * a null list is skipped rather than failing.
     */
    private Enrichment checkEnrichment(int x, int y) {
        if (flipperSurface.getEnrichmentsPage1() != null) {
            for (Enrichment enrichment : flipperSurface.getEnrichmentsPage1()) {
                if (enrichment.checkClick(x, y)) {
                    return enrichment;
                }
            }
        }
        if (flipperSurface.getEnrichmentsPage2() != null) {
            for (Enrichment enrichment : flipperSurface.getEnrichmentsPage2()) {
                if (enrichment.checkClick(x, y)) {
                    return enrichment;
                }
            }
        }
        return null;
    }

    private Geometry checkGeometrie(int x, int y) {
        if (flipperSurface.getGeometries1() != null) {
            for (Geometry geometry : flipperSurface.getGeometries1()) {
                if (geometry.checkClick(x, y)) {
                    return geometry;
                }
            }
        }
        if (flipperSurface.getGeometries2() != null) {
            for (Geometry geometry : flipperSurface.getGeometries2()) {
                if (geometry.checkClick(x, y)) {
                    return geometry;
                }
            }
        }
        return null;
    }

    /**
     * Converts a screen point to canvas coordinates by adding the clip-bounds origin to the point
     * divided by the scale, truncated to int. Example: clip left 100, scale 2, px 300 gives 100 +
     * 150 = 250.
     */
    private Point getRealCoord(float px, float py) {
        Rect canvas_clipbounds = flipperSurface.getCanvas_clipbounds();
        float real_x = canvas_clipbounds.left + (px / flipperSurface.getScale());
        float real_y = canvas_clipbounds.top + (py / flipperSurface.getScale());
        Point point = new Point((int) real_x, (int) real_y);
        return point;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Only an exact scale of 1 zooms in. Any larger scale resets the surface, and the patch is
        // rendered 250 ms later. This always returns false.
        if (flipperSurface.getScale() == 1F) {
            animateAndScaleTo(getRealCoord(e.getX(), e.getY()), 2.5f);
            Stats.openZoom(flipperSurface.getContext());
        } else if (flipperSurface.getScale() > 1F) {
            flipperSurface.resetSurface();
            flipperSurface.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flipperSurface.renderPatch();
                }
            }, 250);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = true;
        // Dividing by the scale turns the finger distance into page units. Example: distanceX 30
        // at scale 2 gives x = 15, and the target offset is the current offset minus 15.
        float x = distanceX / flipperSurface.getScale();
        float y = distanceY / flipperSurface.getScale();
        float targetX = flipperSurface.getOffSetX() - x;
        float targetY = flipperSurface.getOffSetY() - y;
        boundsGoto(targetX, targetY, x, y);
        return true;
    }

    /**
     * Moves each axis only when both of its side flags hold. A positive delta forces the left or
     * top flag true, and a negative delta forces the right or bottom flag true. Any exception, for
     * example from a null rectangle, is swallowed and leaves the offsets unchanged.
     */
    private void boundsGoto(float targetX, float targetY, float x, float y) {
        try {
            Rect canvas_clipbounds = flipperSurface.getCanvas_clipbounds();
            Rect page_rect_total = flipperSurface.getPage_rect_total();
            int inner_canvas_left = (int) (page_rect_total.left - canvas_clipbounds.left - x);
            int inner_canvas_right = (int) (page_rect_total.right - canvas_clipbounds.right - x);
            int inner_canvas_top = (int) (page_rect_total.top - canvas_clipbounds.top - y);
            int inner_canvas_bottom = (int) (page_rect_total.bottom - canvas_clipbounds.bottom - y);
            boolean left, right, top, bottom;
            left = inner_canvas_left - page_rect_total.left < 0 || x > 0;
            right = inner_canvas_right + page_rect_total.left > 0 || x < 0;
            top = inner_canvas_top - page_rect_total.top < 0 || y > 0;
            bottom = inner_canvas_bottom + page_rect_total.top > 0 || y < 0;
            if (left && right) {
                flipperSurface.setOffSetX(targetX);
            }
            if (top && bottom) {
                flipperSurface.setOffSetY(targetY);
            }
        } catch (Exception e) {
        }
    }

    public void debugDrawScaled(Canvas canvas) {
        flipperSurface.postInvalidate();
    }

    public void debugDraw(Canvas canvas) {
        flipperSurface.postInvalidate();
    }

    /**
     * The black stroke is drawn first and the white fill on top of it, giving white text with a
     * black outline; swapping the calls would hide the fill.
     */
    private void drawText(Canvas canvas, String text, int x, int y) {
        canvas.drawText(text, x, y, gesture_paint_black);
        canvas.drawText(text, x, y, gesture_paint_text);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final float oldscale = flipperSurface.getScale();
        // The target scale is clamped to the 1 to 5 range before the focus correction below uses
        // it. For example, 4.5 × 1.2 = 5.4 is stored as 5.0.
        float newscale = Math.min(Math.max(flipperSurface.getScale() * detector.getScaleFactor(), FlipperSurface.MIN_ZOOM), FlipperSurface.MAX_ZOOM);
        // The scale is stored before getRealCoord runs, so the focus point is mapped with the new
        // scale.
        flipperSurface.setScale(newscale);

        Point focusPoint = getRealCoord(detector.getFocusX(), detector.getFocusY());
        Rect page_rect_total = flipperSurface.getPage_rect_total();
        float tX = (focusPoint.x + flipperSurface.getOffSetX() - page_rect_total.centerX());
        float tY = (focusPoint.y + flipperSurface.getOffSetY() - page_rect_total.centerY());
        // This reduces to tX × (1 − newscale / oldscale). Example: tX 100 going from scale 1 to 2
        // gives 100 − 200 = −100, so the offset moves by −100 toward the focus.
        tX = tX - (tX / (page_rect_total.width() * oldscale)) * (page_rect_total.width() * newscale);
        tY = tY - (tY / (page_rect_total.height() * oldscale)) * (page_rect_total.height() * newscale);
        boundsGoto(flipperSurface.getOffSetX() + tX, flipperSurface.getOffSetY() + tY, tX, tY);
        flipperSurface.postInvalidate();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        try {
            // A zoom statistic is recorded only when the pinch ends above 1.5. Failures here are
            // printed, not propagated.
            if (flipperSurface != null && flipperSurface.getScale() > 1.5) {
                Stats.openZoom(flipperSurface.getContext());
            }
            returnToBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same side tests as boundsGoto but without a pending delta. For each failing side it
     * snaps the offset to ± (size − size / scale) / 2; for example, width 1000 at scale 2 gives
     * ±250. When both sides of an axis fail, the right or bottom value wins because it is assigned
     * last.
     */
    private void returnToBounds() {
        Rect canvas_clipbounds = flipperSurface.getCanvas_clipbounds();
        Rect page_rect_total = flipperSurface.getPage_rect_total();
        int inner_canvas_left = page_rect_total.left - canvas_clipbounds.left;
        int inner_canvas_right = page_rect_total.right - canvas_clipbounds.right;
        int inner_canvas_top = page_rect_total.top - canvas_clipbounds.top;
        int inner_canvas_bottom = page_rect_total.bottom - canvas_clipbounds.bottom;
        boolean left, right, top, bottom;
        left = inner_canvas_left - page_rect_total.left < 0;
        right = inner_canvas_right + page_rect_total.left > 0;
        top = inner_canvas_top - page_rect_total.top < 0;
        bottom = inner_canvas_bottom + page_rect_total.top > 0;
        float tX = flipperSurface.getOffSetX();
        float tY = flipperSurface.getOffSetY();
        page_rect_total = flipperSurface.getPage_rect_total();
        float centerX = (page_rect_total.width() - page_rect_total.width() / flipperSurface.getScale()) / 2F;
        float centerY = (page_rect_total.height() - page_rect_total.height() / flipperSurface.getScale()) / 2F;

        if (!left) {
            tX = centerX;
        }
        if (!right) {
            tX = -centerX;
        }
        if (!top) {
            tY = centerY;
        }
        if (!bottom) {
            tY = -centerY;
        }
        Log.e(TAG, "AnimateTo: " + tX + " - " + tY);
        // An animation, with a render afterwards, is started only if at least one side is out of
        // bounds.
        if (!left || !bottom || !top || !right) {
            animateTo(tX, tY, true);
        }
    }

    private void animateAndScaleTo(final Point point, final float resulting_scale) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int delay = 20;

                    float current_scale = flipperSurface.getScale();
                    // The scale step is a tenth of the change, but the loop runs only nine times
                    // and the exact target is set afterwards. Example: 1 to 2.5 gives steps of
                    // 0.15, reaching 2.35 before the final jump to 2.5.
                    float delta_scale = (resulting_scale - current_scale) / 10F;
                    debug_points.add(point);

                    for (int trans = 1; trans < 10; trans++) {

                        // Each step keeps the scale from before the step so that the same focus
                        // correction as in onScale can be applied between the old and new scale.
                        current_scale = flipperSurface.getScale();
                        float scale = current_scale;
                        Rect page_rect_total;
                        float tX, tY;

                        flipperSurface.setScale(flipperSurface.getScale() + delta_scale);

                        page_rect_total = flipperSurface.getPage_rect_total();
                        tX = (point.x + flipperSurface.getOffSetX() - page_rect_total.centerX());
                        tY = (point.y + flipperSurface.getOffSetY() - page_rect_total.centerY());
                        tX = tX - (tX / (page_rect_total.width() * scale)) * (page_rect_total.width() * flipperSurface.getScale());
                        tY = tY - (tY / (page_rect_total.height() * scale)) * (page_rect_total.height() * flipperSurface.getScale());
                        float offX = flipperSurface.getOffSetX() + tX;
                        float offY = flipperSurface.getOffSetY() + tY;

                        boundsGoto(offX, offY, tX, tY);

                        try {
                            // Interruptions are ignored, so the animation always runs its full
                            // nine steps.
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {

                        }
                    }

                    flipperSurface.setScale(resulting_scale);
                    flipperSurface.postInvalidate();

                    DSLog.e(TAG, "AnimateTo: Completata animazione  " + flipperSurface.getOffSetX() + ", " + flipperSurface.getOffSetY() + " SCALE: " + flipperSurface.getScale());
                    flipperSurface.renderDelayed();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void animateTo(float x, float y, final boolean rendered) {
        final float x_finale = x;
        final float y_finale = y;
        // The animate flag stays true on the surface until the final offsets are written at the
        // end of the thread.
        flipperSurface.setAnimate(true);
        new Thread() {
            @Override
            public void run() {

                int delay = 20;
                int step_numbers = 10;
                float current_x = flipperSurface.getOffSetX();
                float current_y = flipperSurface.getOffSetY();
                boolean move_x, move_y;
                move_x = current_x != x_finale;
                move_y = current_y != y_finale;

                // The slope keeps intermediate points on the straight line to the target. Example:
                // from (0,0) to (100,50), d_x is 10 and m is 0.5, so step 3 gives (30,15). Values
                // are truncated to int.
                float m = (y_finale - current_y) / (x_finale - current_x);
                float d_x = (float) (x_finale - current_x) / step_numbers;
                float d_y = (float) (y_finale - current_y) / step_numbers;

                // With no x movement the slope divides by zero, so it is zeroed and the y steps
                // come from d_y instead. t_x is not applied in that case because move_x is false.
                if (move_y && !move_x) {
                    m = 0;
                }

                for (int trans = 1; trans < step_numbers; trans++) {
                    int t_x = (int) (current_x + (int) (trans * d_x));
                    int t_y = (int) (current_y + m * (t_x - current_x));

                    if (move_y && !move_x) {
                        t_y = (int) (current_y + (int) (trans * d_y));
                        t_x = (int) (m * t_y);
                    }
                    if (move_x) {
                        flipperSurface.setOffSetX(t_x);
                    }
                    if (move_y) {
                        flipperSurface.setOffSetY(t_y);
                    }

                    flipperSurface.postInvalidate();

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {

                    }
                }

                // The exact target is written after the nine truncated steps, so rounding never
                // leaves the offsets short of it.
                flipperSurface.setOffSetX(x_finale);
                flipperSurface.setOffSetY(y_finale);
                flipperSurface.postInvalidate();
                flipperSurface.setAnimate(false);
                if (rendered) {
                    flipperSurface.renderDelayed();
                }
            }
        }.start();
    }

    public boolean isScaling() {
        return scaling;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }
}
