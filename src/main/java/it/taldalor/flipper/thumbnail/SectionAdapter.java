/*
 * Shows each Section of a list as a single text row and reports taps to an IThumbnailEvents
 * listener. The list is handed in from outside and read on every bind. Callers must call
 * notifyDataSetChanged themselves after swapping it.
 */
package it.taldalor.flipper.thumbnail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Section;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;

import java.util.LinkedList;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.HolderSection>
{
    private LinkedList<Section> dataset;
    private IThumbnailEvents thumbnailEvents;

    public SectionAdapter(IThumbnailEvents thumbnailEvents) {
        this.thumbnailEvents = thumbnailEvents;
    }

    /**
     * Keeps the list by reference. A null list shows zero rows through getItemCount.
     */
    public void setDataset(LinkedList<Section> dataset) {
        this.dataset = dataset;
    }

    @Override
    public HolderSection onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_flipper_section_item, parent, false);
        return new HolderSection(v);
    }

    @Override
    public void onBindViewHolder(final HolderSection holder, int position) {
        final Section section = dataset.get(position);
        // The inflated layout root must itself be a TextView, or this cast throws
        // ClassCastException.
        final TextView textView = ((TextView)holder.itemView);
        textView.setText(section.getSectionDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnimationUtils.fadeIn(view);

                if(thumbnailEvents!=null) {
                    // getAdapterPosition is read at click time instead of the bound position, so
                    // it follows moves made since binding. It can be RecyclerView.NO_POSITION
                    // while the row is being removed.
                    thumbnailEvents.onSectionClick(section, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset == null ? 0:dataset.size();
    }

    public class HolderSection extends RecyclerView.ViewHolder
    {
        public HolderSection(View v) {
            super(v);
        }
    }
}
