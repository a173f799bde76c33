/*
 * ImageView that scales its drawable to cover the padded view area while keeping its aspect ratio.
 * The image is pinned to the top edge and centred horizontally when it is wider than the view. The
 * image matrix is rebuilt whenever a bitmap is set, on every layout and on every frame change, but
 * only once the view has a drawable and a non-zero size.
 */
package it.taldalor.utility.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewCropTop extends ImageView {

    public ImageViewCropTop(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewCropTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewCropTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        recomputeImgMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void recomputeImgMatrix() {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        final Matrix matrix = getImageMatrix();

        float scaleFactor;
        float destX;

        final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dwidth = getDrawable().getIntrinsicWidth();
        final int dheight = getDrawable().getIntrinsicHeight();

        // Comparing cross-products avoids division: if the drawable is relatively wider than the
        // view, height decides the scale, otherwise width does, so the scaled image covers both
        // dimensions.
        if (dwidth * vheight > vwidth * dheight) {
            scaleFactor = (float) vheight / (float) dheight;
        } else {
            scaleFactor = (float) vwidth / (float) dwidth;
        }

        // the image stays aligned to the top; only the horizontal offset is adjusted
        if (dwidth * scaleFactor <= vwidth) {
            destX = 0.0f;
        } else if (scaleFactor > 1.0f) {
            // Example: a 400x200 view and an 800x200 drawable give scale 1.0 and scaled width 800,
            // so destX is (400 - 800) / 2 = -200, showing the middle 400 pixels.
            destX = (vwidth - dwidth * scaleFactor) / 2;
        } else {
            destX = (vwidth - dwidth * scaleFactor) / 2;
        }

        matrix.setScale(scaleFactor, scaleFactor);
        matrix.postTranslate(destX, 0);

        setImageMatrix(matrix);
        postInvalidate();
    }
}
