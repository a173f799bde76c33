/*
 * Holds one thumbnail cell. It loads the page image from a local file with Picasso and colours the
 * number label and container for the selected state. On a tap it reports the page and a position
 * derived from its page number. The page is stored as the item view's tag, so one shared click
 * listener can recover it.
 */
package it.taldalor.flipper.thumbnail;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.taldalor.flipper.models.Page;
import it.taldalor.sfogliatore.R;

import java.io.File;

public class ThumbnailViewHolder extends RecyclerView.ViewHolder
{
    private RelativeLayout relativeLayout;
    private ImageView imageView;
    private TextView textView;
    /**
     * Set by the adapter on each bind. Clicks are dropped while it is null.
     */
    private IThumbnailEvents thumbnailEvents;

    public void setThumbnailEvents(IThumbnailEvents thumbnailEvents) {
        this.thumbnailEvents = thumbnailEvents;
    }

    public ThumbnailViewHolder(View v) {
        super(v);
        imageView = v.findViewById(R.id.thumbnail_cover);
        relativeLayout = v.findViewById(R.id.thumbnail_container);
        textView = v.findViewById(R.id.thumbnail_page);
    }

    public void bindView(boolean selected, String pathImage, Page p)
    {
        // Loads from a File path, so the thumbnail is read from local storage rather than a URL.
        Picasso.with(imageView.getContext())
                .load(new File(pathImage))
                .into(imageView);

        int backgroundSelected = ContextCompat.getColor(imageView.getContext(), R.color.thumbnail_background_selected);
        int backgroundDefault = ContextCompat.getColor(imageView.getContext(), R.color.thumbnail_background);

        if(selected) {
            textView.setBackgroundColor(backgroundSelected);
            relativeLayout.setBackgroundColor(backgroundSelected);
        } else {
            textView.setBackgroundColor(backgroundDefault);
            relativeLayout.setBackgroundColor(backgroundDefault);
        }

        textView.setText(p.getPgnum());
        // Listener and tag are reset on every bind, so a recycled holder reports the page it now
        // shows.
        itemView.setOnClickListener(onClickListener);
        itemView.setTag(p);
    }

    public void recycleView()
    {
        Picasso.with(imageView.getContext()).cancelRequest(imageView);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Page p = (Page)v.getTag();

            if(thumbnailEvents!=null) {
                // The position is pgnum minus one, so page "5" reports position 4. A non-numeric
                // pgnum throws NumberFormatException here.
                thumbnailEvents.onThumbnailClick(p, Integer.parseInt(p.getPgnum()) - 1);
            }
        }
    };
}
