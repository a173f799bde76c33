/*
 * Lists the editions stored on the device, read from MemoryDB, in a vertical RecyclerView with
 * dividers. On normal-size screens a header shows the total space the issues take. A tap on an
 * item is forwarded to whichever host shows the fragment, ActivityProfilo or
 * ActivityGestioneMemoria, and that host opens the detail.
 */
package it.taldalor.edicola.smartphone.profilo;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.SimpleDividerItemDecoration;
import it.taldalor.edicola.R;
import it.taldalor.edicola.gestionememoria.AdapterGestioneMemoria;
import it.taldalor.edicola.smartphone.ActivityProfilo;
import it.taldalor.edicola.tablet.ActivityGestioneMemoria;
import it.taldalor.gele.MemoryDB;
import it.taldalor.gele.models.MemoryItem;
import it.taldalor.gele.stats.Stats;
import it.taldalor.utility.MemoryUtils;
import it.taldalor.utility.Utility;

import java.util.LinkedList;

public class FragmentGestioneMemoria extends Fragment implements AdapterGestioneMemoria.OnItemClick {

    private TextView txtGestioneMemoria;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity; the action bar may still be null.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if(ab != null) {
            ab.setTitle(R.string.gestione_memoria);
            // The up arrow is forced on; in ActivityProfilo this fragment is always pushed on the
            // back stack.
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gestione_memoria, container, false);

        // Read each time the view is created; the adapter gets this list once.
        LinkedList<MemoryItem> memories = MemoryDB.getEditionList(container.getContext());

        txtGestioneMemoria = view.findViewById(R.id.headerGestioneMemoria);

        // The header is only built on normal-size screens; otherwise GONE so it takes no space.
        if(Utility.isNormalScreen(getContext())) {
            String memoryUsed = MemoryUtils.formatSize(MemoryUtils.getIssuesSize(getContext()));

            // The formatted size is put into the string resource and the result is parsed as HTML,
            // so the resource may carry markup.
            txtGestioneMemoria.setText(Html.fromHtml(String.format(getString(R.string.headerGestioneMemoria), memoryUsed)));
            txtGestioneMemoria.setVisibility(View.VISIBLE);
        } else {
            txtGestioneMemoria.setVisibility(View.GONE);
        }

        AdapterGestioneMemoria adapter = new AdapterGestioneMemoria();
        adapter.setItems(memories);
        adapter.setOnItemClick(this);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Logged only on first creation, so recreation, for example after rotation, does not count
        // as a new visit.
        if (savedInstanceState==null)
            Stats.openGestioneMemoria(getContext());

        return view;
    }

    @Override
    public void onClick(MemoryItem item) {
        // Hosts other than these two activities ignore the click.
        if(getActivity() instanceof ActivityProfilo)
            ((ActivityProfilo)getActivity()).openDettaglioGestioneMemoria(item);
        else if(getActivity() instanceof ActivityGestioneMemoria)
            ((ActivityGestioneMemoria)getActivity()).openDettaglioGestioneMemoria(item);
    }
}
