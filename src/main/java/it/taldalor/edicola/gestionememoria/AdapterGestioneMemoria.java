/*
 * Shows memory items in a RecyclerView under one header row. Position 0 is the header, which shows
 * the first item's newspaper description. Each later position shows one item's edition
 * description. getItemViewType marks the header as type 2 and items as type 1, and
 * onCreateViewHolder picks the matching layout from that. Clicking an item row fades it in and
 * passes that item to the listener set with setOnItemClick.
 */
package it.taldalor.edicola.gestionememoria;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.edicola.R;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.utility.AnimationUtils;

import java.util.LinkedList;

public class AdapterGestioneMemoria extends RecyclerView.Adapter<HolderGestioneMemoria> {
    public interface OnItemClick {
        void onClick(MemoryItem item);
    }

    private OnItemClick onItemClick;
    private LinkedList<MemoryItem> items;

    @Override
    public HolderGestioneMemoria onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ?
                R.layout.fragment_gestione_memoria_item : R.layout.fragment_gestione_memoria_header, parent, false);
        return new HolderGestioneMemoria(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HolderGestioneMemoria holder, int position) {

        // Position 0 is the header, so item rows are offset by one: with three items, positions 1
        // to 3 read items 0 to 2.
        if (position == 0) {
            holder.textDescription.setText(items.getFirst().getNewspaperDescription());
            holder.itemView.setOnClickListener(null);
        } else {

            final MemoryItem item = items.get(position - 1);

            holder.textDescription.setText(item.getEditionDescription());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnimationUtils.fadeIn(view);

                    if (onItemClick != null)
                        onItemClick.onClick(item);
                }
            });
        }
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Only stores the list, so a redraw needs a separate notify call.
     */
    public void setItems(LinkedList<MemoryItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header; an empty or null list gives zero rows, so the header never
        // shows on its own.
        return items != null && items.size() > 0 ? items.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 2 : 1;
    }
}
