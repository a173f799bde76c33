/*
 * Pins a copy of the current section header above a RecyclerView. On each scroll it finds the
 * first fully visible item and asks the StickyRecyclerViewAdapter for the nearest header before
 * it. When that position changes, it creates and binds a separate view holder for the header and
 * adds its view to the RecyclerView's parent, offset by the list padding plus any action bar
 * height. Detaching removes that view, resets the state and stops the Handler loop that keeps
 * notifying the adapter about the header's item.
 */
package it.taldalor.sticky;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.utility.DSLog;

public class StickyRecyclerView extends RecyclerView {
    private static final String TAG = "StickyRecyclerView";
    private ViewHolder currentHeader;
    /**
     * -1 means no header is pinned; any other value is the adapter position of the pinned header.
     */
    private int currentHeaderPosition = 0;
    /**
     * Captured on the first header change; pinned views are added to and removed from this parent.
     */
    private ViewGroup parent;
    private int firstVisibleItem = -1;
    private Handler handler;

    public StickyRecyclerView(Context context) {
        super(context);
        handler = new Handler();
    }

    public StickyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
    }

    public StickyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Throws ClassCastException if the adapter is not a StickyRecyclerViewAdapter. A null
        // adapter clears the list.
        if (adapter != null) {
            getStickyAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (!isInEditMode()) {
            firstVisibleItem = getFirstVisiblePosition();
            // The scan starts one item before the first fully visible one. If item 5 is first, the
            // search runs from 4 down to 0, so a header at 5 stays in the list unpinned. With no
            // fully visible item (-1), the start is -2 and the result is -1, which removes the
            // pinned header.
            int currentHeaderPosition = getStickyAdapter().getCurrentHeaderPosition(firstVisibleItem - 1);
            // The header is only rebuilt and the refresh loop only started when the position
            // actually changes.
            if (currentHeaderPosition != this.currentHeaderPosition) {
                this.setCurrentHeaderPosition(currentHeaderPosition);
                invalidateHeader();
            }
            DSLog.d(TAG, "Sticky last item: " + firstVisibleItem);
        }
    }

    /**
     * While a header is pinned, its item is rebound every 250 ms, and each run schedules the next.
     * At -1 every pending post is cleared; a list cleared with a null adapter ends the loop.
     */
    private void invalidateHeader() {
        if(currentHeaderPosition!= -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getAdapter() == null) {
                        return;
                    }
                    getStickyAdapter().notifyItemChanged(currentHeaderPosition);
                    invalidateHeader();
                }
            }, 250);
        }else{
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setCurrentHeaderPosition(int currentHeaderPosition) {
        this.currentHeaderPosition = currentHeaderPosition;
        DSLog.d(TAG, "Item Changed " + firstVisibleItem + " Current Header Position " + getStickyAdapter().getCurrentHeaderPosition(firstVisibleItem));
        if (currentHeaderPosition == -1) {
            removeCurrentHeader();
        } else {
            headerChanged();
        }
    }

    public StickyRecyclerViewAdapter getStickyAdapter() {
        return (StickyRecyclerViewAdapter) getAdapter();
    }

    /**
     * Returns true once the view is taken off the parent. currentHeader is only set to null on the
     * path where nothing could be removed; headerChanged replaces it right after.
     */
    private boolean removeCurrentHeader() {
        if (parent != null && currentHeader != null && currentHeader.itemView != null) {
            parent.removeView(currentHeader.itemView);
            return true;
        }
        currentHeader = null;
        return false;
    }

    private boolean headerChanged() {
        if (parent == null) {
            parent = (ViewGroup) this.getParent();
        }

        removeCurrentHeader();

        // The action bar height comes from the theme's actionBarSize, and only when the context is
        // an AppCompatActivity with a support action bar; otherwise it stays 0.
        int actionBarHeight = 0;
        if (getContext() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getContext()).getSupportActionBar() != null) {
                TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
                actionBarHeight = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
            }
        }
        //get New header
        ViewHolder newHeader = getStickyAdapter().createViewHolder(this, getStickyAdapter().getItemViewType(currentHeaderPosition));
        getStickyAdapter().bindViewHolder(newHeader, currentHeaderPosition);

        // Starts from a copy of this view's layout params, then uses the padding as margins. For
        // example, paddingTop 16 with an action bar of 112 gives a top margin of 128.
        MarginLayoutParams params = new MarginLayoutParams(getLayoutParams());

        params.setMargins(getPaddingLeft(), getPaddingTop() + actionBarHeight, getPaddingRight(), getPaddingBottom());
        newHeader.itemView.setLayoutParams(params);

        // The header view is added as the parent's last child.
        parent.addView(newHeader.itemView);
        currentHeader = newHeader;
        return true;
    }

    private int getFirstVisiblePosition() {

        // Only LinearLayoutManager and its subclasses are handled; any other layout manager yields
        // -1, so no header is ever pinned.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
            return llm.findFirstCompletelyVisibleItemPosition();
        }
        return -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pinned header leaves the parent too, once the parent is done detaching its children;
        // the next scroll pins it again.
        if (parent != null && currentHeader != null) {
            final ViewGroup pinnedParent = parent;
            final View pinnedHeader = currentHeader.itemView;
            // The removal is posted to the parent's queue instead of being done during detach.
            pinnedParent.post(new Runnable() {
                @Override
                public void run() {
                    pinnedParent.removeView(pinnedHeader);
                }
            });
        }
        // Reset to -1 so the next scroll that finds a header differs from this value and pins it
        // again.
        this.currentHeaderPosition = -1;
        this.currentHeader = null;
        this.parent = null;
        // Clears any pending refresh posts so the loop stops while detached.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
