/*
 * ImageView that keeps its width and sets its height to match the aspect ratio of the last bitmap
 * given through setImageBitmap. The bitmap size is stored there and the height is recomputed at
 * once. It is recomputed again on each layout pass that changes the view's bounds. Drawables set
 * any other way leave the stored size unchanged.
 */
package it.taldalor.utility.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageResizeWidth extends ImageView {

    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private ImageResizeEvents onImageResizeEvents;

    public interface ImageResizeEvents {
        void refresh();
    }

    public ImageResizeWidth(Context context) {
        super(context);
    }

    public ImageResizeWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageResizeWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnImageResizeEvents(ImageResizeEvents onImageResizeEvents) {
        this.onImageResizeEvents = onImageResizeEvents;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            bitmapWidth = bm.getWidth();
            bitmapHeight = bm.getHeight();
            recomputeHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && bitmapHeight != -1 && bitmapWidth != -1) {
            recomputeHeight();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, r, b);
    }

    private void recomputeHeight() {
        // Nothing changes until the view has a non-zero width and height. Example: a 1000x500
        // bitmap in a 300-pixel-wide view gives ratio 0.5 and height 150.
        if (getWidth() > 0 && getHeight() > 0) {
            final int vwidth = getWidth();
            float ratio = (float) bitmapHeight / bitmapWidth;
            float vheight = ratio * vwidth;
            // New FrameLayout parameters replace the existing ones, so any margins or gravity set
            // earlier are dropped.
            setLayoutParams(new FrameLayout.LayoutParams(vwidth, (int)vheight));
            requestLayout();
            postInvalidate();
        }
    }
}
