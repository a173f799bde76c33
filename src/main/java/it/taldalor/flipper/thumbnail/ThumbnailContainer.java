/*
 * Drives an in-layout thumbnail panel made of two horizontal RecyclerViews: a page strip backed by
 * ThumbnailAdapter and a section row backed by SectionAdapter. showThumbnail loads the stored
 * Timone into both adapters and animates them in. hideThumbnail animates them out and, 250 ms
 * later, empties both adapters. The animating flag rejects show and hide calls during that window,
 * and open only changes when an animation's delayed callback runs. Taps from either adapter come
 * back here, are forwarded to the outer IThumbnailEvents listener, and then close the panel.
 */
package it.taldalor.flipper.thumbnail;

import android.content.Context;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Section;
import it.taldalor.flipper.models.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;

public class ThumbnailContainer implements IThumbnailEvents
{
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewSections;
    private ThumbnailAdapter thumbnailAdapter;
    private SectionAdapter sectionAdapter;
    private Context context;
    private Handler handler;
    private IThumbnailEvents thumbnailEvents;
    /**
     * True from the start of a show or hide until its 250 ms callback. While it is set, toggle,
     * show and hide do nothing.
     */
    private boolean animating = false;
    /**
     * Becomes true 250 ms after a show and false 250 ms after a hide, so isOpen reports false
     * during the opening animation.
     */
    private boolean open = false;
    /**
     * Given to the adapters only inside showThumbnail. It must be set before the first show, since
     * getSections is called on it there.
     */
    private Timone timone;

    public ThumbnailContainer(Context context, RecyclerView recyclerViewContent, RecyclerView recyclerViewSections) {

        this.context = context;
        this.recyclerView = recyclerViewContent;
        this.recyclerViewSections = recyclerViewSections;

        handler = new Handler();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        recyclerViewContent.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        this.recyclerViewSections.setLayoutManager(linearLayoutManager);

        sectionAdapter = new SectionAdapter(this);
        thumbnailAdapter = new ThumbnailAdapter();

        recyclerViewSections.setAdapter(sectionAdapter);
        recyclerViewContent.setAdapter(thumbnailAdapter);
    }

    public void setThumbnailEvents(IThumbnailEvents thumbnailEvents) {
        this.thumbnailEvents = thumbnailEvents;
    }

    /**
     * Changes only the highlight, leaving the open and animating state alone.
     */
    public void reload(int page)
    {
        thumbnailAdapter.setSelectedPage(page);
        thumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false when an animation is running and the request was dropped, and true when a show
     * or hide was started.
     */
    public boolean toggleThumbnail(int currentPage)
    {
        if(!animating) {

            if(open) {
                hideThumbnail();
            } else {
                showThumbnail(currentPage);
            }

            return true;
        }

        return false;
    }

    public void showThumbnail(int currentPage)
    {
        if(!animating) {

            AnimationUtils.fadeIn(recyclerViewSections);
            AnimationUtils.showBottom(recyclerView, context.getResources().getDimension(R.dimen.thumb_height));

            thumbnailAdapter.setDataSet(timone);
            thumbnailAdapter.setSelectedPage(currentPage);
            thumbnailAdapter.setThumbnailEvents(this);

            // The scroll is requested before the data-set notification, with the target taken as a
            // position in the newly set pages.
            recyclerView.scrollToPosition(currentPage);
            thumbnailAdapter.notifyDataSetChanged();

            sectionAdapter.setDataset(timone.getSections());
            sectionAdapter.notifyDataSetChanged();

            animating = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    open = true;
                    animating = false;
                }
            }, 250);
        }
    }

    @Override
    public void onThumbnailClick(Page page, int position)
    {
        if(thumbnailEvents!=null) {
            thumbnailEvents.onThumbnailClick(page, position);
        }

        // The outer listener runs first, while the panel still counts as open. Then the tapped
        // position, which is pgnum minus one, becomes the highlight before hiding.
        thumbnailAdapter.setSelectedPage(position);
        thumbnailAdapter.notifyDataSetChanged();

        hideThumbnail();
    }

    @Override
    public void onSectionClick(Section section, int section_position)
    {
        if(thumbnailEvents!=null) {
            thumbnailEvents.onSectionClick(section, section_position);
        }

        hideThumbnail();
    }

    public void hideThumbnail()
    {
        if(!animating) {

            AnimationUtils.fadeOut(recyclerViewSections);
            AnimationUtils.hideBottom(recyclerView, context.getResources().getDimension(R.dimen.thumb_height));

            animating = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                    // Clearing both adapters drops the page and section lists until the next
                    // showThumbnail reloads them from timone.
                    sectionAdapter.setDataset(null);
                    sectionAdapter.notifyDataSetChanged();
                    thumbnailAdapter.setDataSet(null);
                    thumbnailAdapter.notifyDataSetChanged();
                    open = false;
                }
            }, 250);
        }
    }

    public void onDestroy()
    {
        // Removes pending show and hide callbacks so they cannot reach the adapters nulled below.
        // No other method should be called afterwards.
        handler.removeCallbacksAndMessages(null);

        recyclerView = null;
        recyclerViewSections = null;
        context = null;
        thumbnailAdapter = null;
        sectionAdapter = null;
    }

    public int getCurrentPosition()
    {
        // Zero-based position last set by reload, showThumbnail, a thumbnail tap or
        // setCurrentPage.
        return thumbnailAdapter.getSelectedPage();
    }

    public void setCurrentPage(int selectedPage)
    {
        // Skipped while closed and during the opening animation, because open is still false then.
        // The next show sets the selection anyway.
        if(thumbnailAdapter!=null && isOpen()) {
            thumbnailAdapter.setSelectedPage(selectedPage);
            thumbnailAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToPosition(int position)
    {
        try
        {
            // An IllegalArgumentException from the scroll, such as for an invalid target position,
            // is only logged, and the scroll is skipped.
            recyclerView.smoothScrollToPosition(position);
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
    }

    public void setTimone(Timone timone) {
        // The adapters are notified, but they only receive the new Timone on the next
        // showThumbnail, which passes it in.
        this.timone = timone;

        if(thumbnailAdapter!=null)
        {
            thumbnailAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public boolean isOpen() {
        return open;
    }
}
