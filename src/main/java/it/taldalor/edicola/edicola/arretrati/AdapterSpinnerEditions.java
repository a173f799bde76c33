/*
 * Supplies editions to a spinner. The closed spinner inflates the same selector layout on every
 * call, whatever edition is selected. The open drop-down uses ArrayAdapter's own text rows and
 * marks the row at selectedPosition with the brand colour and a check icon. The constructors pass
 * their arguments straight to ArrayAdapter.
 */
package it.taldalor.edicola.edicola.arretrati;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.taldalor.edicola.R;
import it.taldalor.hydra.newsstand.Edition;

import java.util.List;

public class AdapterSpinnerEditions extends ArrayAdapter<Edition> {
    /**
     * Starts at 0, the first edition, until set, and affects only the drop-down rows.
     */
    private int selectedPosition;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The base class fills a TextView with the edition's text; the cast needs the row
        // resource, or its text view id, to be a TextView.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        if (position == selectedPosition) {
            view.setTextColor(ContextCompat.getColor(getContext(),R.color.brandColor));
            view.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_check, 0);
        } else {
            // Colour and drawable are both reset because drop-down views are recycled and this one
            // may have been the selected row.
            view.setTextColor(Color.BLACK);
            view.setCompoundDrawables(null,null,null,null);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //inflaterà il layout R.layout.fragment_arretrati_selector che sarà usato come layout per spinner
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_arretrati_selector, parent, false);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public AdapterSpinnerEditions(Context context, int resource) {
        super(context, resource);
    }

    public AdapterSpinnerEditions(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AdapterSpinnerEditions(Context context, int resource, Edition[] objects) {
        super(context, resource, objects);
    }

    public AdapterSpinnerEditions(Context context, int resource, int textViewResourceId, Edition[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AdapterSpinnerEditions(Context context, int resource, List<Edition> objects) {
        super(context, resource, objects);
    }

    public AdapterSpinnerEditions(Context context, int resource, int textViewResourceId, List<Edition> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
