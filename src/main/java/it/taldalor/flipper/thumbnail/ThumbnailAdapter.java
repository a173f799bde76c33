/*
 * Binds each page of a Timone to a ThumbnailViewHolder and highlights the selected page, plus the
 * page after it in landscape. The adapter registers itself as each holder's listener on bind, so a
 * tap goes from holder to adapter to the outer listener. Selection, data set and listener are
 * plain setters, and callers must call notifyDataSetChanged for changes to show.
 */
package it.taldalor.flipper.thumbnail;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Section;
import it.taldalor.flipper.models.Timone;
import it.taldalor.sfogliatore.R;

public class ThumbnailAdapter extends RecyclerView.Adapter implements IThumbnailEvents
{
    /**
     * Zero-based adapter position of the highlighted page.
     */
    private int selectedPage = 0;
    private Timone timone;
    private IThumbnailEvents thumbnailEvents;

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    public void setDataSet(Timone timone) {
        this.timone = timone;
    }

    public void setThumbnailEvents(IThumbnailEvents thumbnailEvents) {
        this.thumbnailEvents = thumbnailEvents;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_flipper_thumbnail_item, parent, false);

        return new ThumbnailViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder)holder;

        Page p = timone.getPages().get(position);
        // The thumbnail file path is resolved against the Timone's version folder for this
        // context.
        String pathThumbnail = p.getPathThumbnail(timone.getPathFolderVersion(holder.itemView.getContext()));

        thumbnailViewHolder.setThumbnailEvents(this);

        boolean isLandscape = holder.itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        boolean selected = false;

        if(position == selectedPage) {
            selected = true;
        }

        // in landscape the page after the selected one is highlighted too
        if(isLandscape) {
            // For example, in landscape selectedPage 3 highlights positions 3 and 4, while
            // selectedPage 0 highlights only position 0.
            selected |= position - 1 == selectedPage && selectedPage != 0;
        }

        thumbnailViewHolder.bindView(selected, pathThumbnail, p);
    }

    /**
     * Cancels any pending Picasso load for the holder's image, so a recycled view is not later
     * filled with an old thumbnail.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        ((ThumbnailViewHolder)holder).recycleView();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // A null Timone, as set after the container hides, shows an empty strip.
        return timone == null ? 0:timone.getPages().size();
    }

    /**
     * Thumbnail holders never raise section clicks, so there is nothing to forward.
     */
    @Override
    public void onSectionClick(Section section, int section_position)
    {
    }

    @Override
    public void onThumbnailClick(Page page, int position)
    {
        if(thumbnailEvents!=null) {
            thumbnailEvents.onThumbnailClick(page, position);
        }
    }

    public int getSelectedPage() {
        return selectedPage;
    }
}
