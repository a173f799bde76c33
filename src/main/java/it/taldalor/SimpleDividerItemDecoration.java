/*
 * Draws a horizontal divider above each visible RecyclerView child except the first one. The
 * divider spans the list's width inside its left and right padding.
 */
package it.taldalor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Starting at 1 leaves no line above the first visible child, so a divider only ever
        // separates two rows.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int h = mDivider.getIntrinsicHeight();

            // Adding 0.5f before the int cast rounds a positive translation to the nearest pixel,
            // so dividers follow rows during animations. The divider is then drawn downward from
            // the child's top minus its top margin, for the drawable's intrinsic height.
            int top = (int)(child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
            int bottom = top + h;

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
