/*
 * Lets the user set how many days one memory item is kept and whether its deletion is on, saving
 * to MemoryDB on each change. The item comes in as a serialized argument set by getInstance and is
 * read in onCreateView. onActivityCreated then uses it for the action bar title, so it relies on
 * onCreateView having run first. save reads only the spinner and the checkbox: the spinner
 * position plus one is the day count, and the checkbox is the removal flag.
 */
package it.taldalor.edicola.gestionememoria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.taldalor.edicola.R;
import it.taldalor.gele.MemoryDB;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.gele.stats.Stats;

import java.util.LinkedList;
import java.util.List;

public class FragmentDetailMemory extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    public static final String ARG_MEMORY_ITEM = "ARG_MEMORY_ITEM";

    private MemoryItem memoryItem;
    private CheckBox checkBox;
    private Spinner spinner;
    private boolean initDisplay = true;

    /**
     * Builds 244 labels for 1 to 244 days, using the singular only for 1. List index i holds i+1
     * days, and the initial selection and save both rely on that mapping.
     */
    public List<String> getDays() {
        List<String> items = new LinkedList<>();
        for (int i = 1; i < 245; i++) {
            items.add(i + " giorn" + (i == 1 ? "o":"i"));
        }
        return items;
    }

    public static FragmentDetailMemory getInstance(MemoryItem item) {
        FragmentDetailMemory fragment = new FragmentDetailMemory();
        Bundle arg = new Bundle();
        arg.putSerializable(ARG_MEMORY_ITEM, item);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(memoryItem.getEditionDescription());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Requires the argument bundle set by getInstance to hold the item.
        memoryItem = (MemoryItem) getArguments().getSerializable(ARG_MEMORY_ITEM);
        View view = inflater.inflate(R.layout.fragment_detail_memory, container, false);

        spinner = view.findViewById(R.id.spinnerDays);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.fragment_gestione_memoria_days, getDays());
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // A stored count maps to position count minus one, so 7 days selects index 6.
        spinner.setAdapter(spinnerArrayAdapter);
        // -1 means no value saved yet: default to 30 days
        if (memoryItem.getDays() == -1)
            spinner.setSelection(29);
        else
            spinner.setSelection(memoryItem.getDays() - 1);

        // Tapping anywhere in the surrounding container opens the spinner's drop-down, as if the
        // spinner itself were tapped.
        View spinnerDaysContainer = view.findViewById(R.id.spinnerDaysContainer);
        spinnerDaysContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
        spinner.setOnItemSelectedListener(this);

        checkBox = view.findViewById(R.id.toggleCancellazione);
        checkBox.setChecked(memoryItem.isEnabled());
        // The listener is attached after setChecked, so loading the stored value does not trigger
        // a save.
        checkBox.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // the first selection event comes from the initial setSelection and must not save
        if (!initDisplay)
            save();
        else
            initDisplay = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Saves first, then reports to Stats only when the box becomes checked; unchecking just
        // saves.
        save();

        if (isChecked) {
            Stats.openClearMemory(getActivity());
        }
    }

    private void save() {
        boolean remove = checkBox.isChecked();
        // Position 0 means 1 day, so the default position 29 is saved as 30.
        int days = spinner.getSelectedItemPosition() + 1;
        MemoryDB.saveMemoryItem(getContext(), memoryItem, days, remove);
    }


}
