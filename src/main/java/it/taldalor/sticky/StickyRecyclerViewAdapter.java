package it.taldalor.sticky;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyRecyclerViewAdapter<ViewHolderClass> extends RecyclerView.Adapter {

    public abstract boolean isHeader(int position);

    /**
     * Scans backwards from startPosition to 0 for the nearest header. Returns -1 if none is
     * found or the start is negative.
     */
    public int getCurrentHeaderPosition(int startPosition) {
        for (int i = startPosition; i >= 0; i--) {
            if (isHeader(i)) {
                return i;
            }
        }
        return -1;
    }

}
