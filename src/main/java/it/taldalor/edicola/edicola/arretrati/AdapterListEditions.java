/*
 * Shows one list that mixes newspaper headers with their editions. String entries are drawn as
 * headers with one layout, and every other entry is bound as an Edition row with another. The row
 * at selectedPosition is shown bold in the blue colour and takes no tap. Every other edition row
 * shows normal text and reports taps through OnEditionClick with its current adapter position and
 * edition. The setters store values without notifying the adapter.
 */
package it.taldalor.edicola.edicola.arretrati;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.edicola.R;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.utility.AnimationUtils;

import java.util.LinkedList;

/**
 * Lista della selezione delle edizioni
 */
public class AdapterListEditions extends RecyclerView.Adapter<AdapterListEditions.HolderNewspaper> {

    /**
     * Entries must be String or Edition, since anything that is not a String is cast to Edition
     * when bound.
     */
    private LinkedList<Object> dataSet;
    private OnEditionClick onEditionClick;
    /**
     * Adapter position of the highlighted edition, counted over headers as well; with a list like
     * [header, edition, ...] the starting value 1 highlights that first edition.
     */
    private int selectedPosition = 1;


    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setDataSet(LinkedList<Object> dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks header strings and 2 everything else; onCreateViewHolder picks the layout
        // from it.
        if (dataSet.get(position) instanceof String) {
            return 1;
        }
        return 2;
    }

    @Override
    public HolderNewspaper onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = null;
        if (viewType == 1) {
            rootView = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.fragment_arretrati_listeditions_newspaper, parent, false);
        } else if (viewType == 2) {
            rootView = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.fragment_arretrati_listeditions_edition, parent, false);
        }
        // Both layouts share one holder type because each needs only the description text view.
        return new HolderNewspaper(rootView);
    }

    @Override
    public void onBindViewHolder(final HolderNewspaper holder, final int position) {
        final Object object = dataSet.get(position);
        if (object instanceof String) {
            holder.description.setText(object.toString());
        } else {
            final Edition edition = (Edition) object;
            holder.description.setText(edition.getEditionDescription());
            // Positions include headers: with ["A", e1, e2] and selectedPosition 2, e2 is bold and
            // only e1 is clickable.
            if (position != selectedPosition) {
                //aggiunge il click listener
                //elementi non selezionati
                // reset
                holder.description.setTypeface(null, Typeface.NORMAL);
                holder.description
                        .setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.textColor));

                // A new listener per bind captures this edition, so a recycled holder reports the
                // edition it now shows.
                holder.description.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationUtils.fadeIn(v);
                        // onEditionClick must be set before any row is tapped.
                        onEditionClick.click(holder.getAdapterPosition(), edition);
                    }
                });
            } else {
                // A recycled holder drops the listener of the edition it showed before.
                holder.description.setOnClickListener(null);
                holder.description
                        .setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.blueBg));
                holder.description.setTypeface(null,Typeface.BOLD);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null data set shows an empty list.
        if (dataSet == null) return 0;
        return dataSet.size();
    }

    public void setOnEditionClick(OnEditionClick onEditionClick) {
        this.onEditionClick = onEditionClick;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    protected class HolderNewspaper extends RecyclerView.ViewHolder {

        private TextView description;

        public HolderNewspaper(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.description);
        }
    }

    public interface OnEditionClick {
        void click(int position, Edition edition);
    }
}
