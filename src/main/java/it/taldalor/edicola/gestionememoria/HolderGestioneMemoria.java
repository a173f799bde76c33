/*
 * Holds the single description TextView that AdapterGestioneMemoria fills for both header and item
 * rows, so both layouts must contain textGestioneMemoria.
 */
package it.taldalor.edicola.gestionememoria;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.edicola.R;

public class HolderGestioneMemoria  extends RecyclerView.ViewHolder {
    public TextView textDescription;

    public HolderGestioneMemoria(@NonNull View itemView) {
        super(itemView);
        textDescription = itemView.findViewById(R.id.textGestioneMemoria);
    }
}
