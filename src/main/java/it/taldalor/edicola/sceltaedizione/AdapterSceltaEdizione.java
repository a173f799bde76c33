/*
 * ArrayAdapter for the edition list that marks one row as selected with the brand color and a
 * check icon at its end. Every other row is drawn in grey with no icon. The selected index lives
 * only in this adapter: setSelectedPosition changes it and calls notifyDataSetChanged so the
 * visible rows redraw. Each constructor just passes through to ArrayAdapter.
 */
package it.taldalor.edicola.sceltaedizione;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import it.taldalor.edicola.R;
import it.taldalor.hydra.EditionList;

import java.util.List;

public class AdapterSceltaEdizione extends ArrayAdapter<EditionList.EditionItem> {

    private int selectedPosition;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource, @NonNull EditionList.EditionItem[] objects) {
        super(context, resource, objects);
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource, int textViewResourceId, @NonNull EditionList.EditionItem[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource, @NonNull List<EditionList.EditionItem> objects) {
        super(context, resource, objects);
    }

    public AdapterSceltaEdizione(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<EditionList.EditionItem> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Rows are built through ArrayAdapter's drop-down view and cast to TextView, so the row
        // layout's root must be a TextView.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        //highlight the selected item
        if (position == selectedPosition) {
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.brandColor));
            view.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_check, 0);
        } else {
            // Colour and icon are reset explicitly because rows are recycled; without this, a
            // reused view from the selected row would keep the brand color and check icon.
            view.setTextColor(Color.parseColor("#666666"));
            view.setCompoundDrawables(null, null, null, null);
        }
        return view;
    }
}
