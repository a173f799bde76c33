/*
 * Shows either the downloaded archive or the back issues, depending on the boolean "archive"
 * argument, as a grid of issues for one chosen edition. Every onResume calls reloadArchive, which
 * picks the source list, shows or hides the memory bar, and fills the edition picker: a spinner on
 * normal screens via initSmartphone, or a side list on tablets via initTablet. The field
 * selectedPosition is shared by the pickers, the saved state and delete(), and -1 in it means the
 * current edition must be looked up again. DeleteToolbar owns the issues marked for deletion; this
 * fragment observes it, copies its list into AdapterArchive, and delete() removes the records and
 * folders and then reloads.
 */
package it.taldalor.edicola.edicola;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.DSApplication;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.arretrati.AdapterArchive;
import it.taldalor.edicola.edicola.arretrati.AdapterListEditions;
import it.taldalor.edicola.edicola.arretrati.AdapterSpinnerEditions;
import it.taldalor.edicola.edicola.arretrati.DeleteToolbar;
import it.taldalor.edicola.edicola.arretrati.IArchiveEvents;
import it.taldalor.edicola.tablet.ActivityGestioneMemoria;
import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.ArchiveList;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.MemoryUtils;
import it.taldalor.utility.Utility;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment che visualizza o le arretrati o l'archivio a seconda del valore passato nel bundle.
 */
public class FragmentArchive extends Fragment implements AdapterView.OnItemSelectedListener, AdapterListEditions.OnEditionClick, IArchiveEvents, Observer, DeleteEvent {

    /**
     * Bundle keys for the chosen edition index and the chosen Edition, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String SAVE_POSITION = "SAVE_POSITION";
    private static final String SAVE_EDITION = "SAVE_EDITION";


    private AdapterArchive adapterArchive;
    private AdapterListEditions adapterListEditions;
    private AdapterSpinnerEditions adapterSpinnerEditions;

    private DeleteToolbar deleteToolbar;
    private RecyclerView recyclerView;

    private TextView errorView;
    /**
     * Index of the chosen edition, or -1 when none is chosen yet; on phones it indexes the edition
     * list, on tablets the merged list, which can hold entries that are not Edition.
     */
    private int selectedPosition = -1;

    /*
 * Layout per la memoria
 */
    private View toolbarMemory;
    private TextView txtMemoryTotalSize;
    private TextView txtMemoryTotalSizeUnit;
    private TextView txtMemoryTotal;
    private TextView txtMemoryPercentage;
    private Button btnGestioneArchivio;
    private ProgressBar progressMemoryTotal;

    /**
     * The "archive" flag is read again on every reload: true loads ArchiveList.getFromDB, false
     * uses the application's back-issue list.
     */
    public static Fragment getInstance(final boolean isArchive) {
        FragmentArchive fragment = new FragmentArchive();
        Bundle bundle = new Bundle();
        bundle.putBoolean("archive", isArchive);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inizializzo le varie view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_arretrati, container, false);

        errorView = mainView.findViewById(R.id.error);
        deleteToolbar = new DeleteToolbar(mainView.findViewById(R.id.toolbarDeleteLayout));
        deleteToolbar.addObserver(this);
        deleteToolbar.setDeleteEvent(this);
        deleteToolbar.onRestoreInstanceState(savedInstanceState);
        adapterArchive = new AdapterArchive();
        adapterArchive.setArchiveEvents(this);

        //Dimensiono la grid a seconda della grandezza che vogliamo
        int sizeGrid = Utility.isNormalScreen(getActivity()) ? 2 : 3;
        recyclerView = mainView.findViewById(R.id.recyler);
        // Two columns on normal screens and three otherwise; on tablets initTablet later changes
        // this span count to suit the orientation and width.
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), sizeGrid, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterArchive);

        /*
         * Inizializzo i dati della memoria
         */
        toolbarMemory = mainView.findViewById(R.id.toolbarMemory);
        txtMemoryTotalSize = mainView.findViewById(R.id.txtMemoryTotalSize);
        txtMemoryTotalSizeUnit = mainView.findViewById(R.id.txtMemoryTotalSizeUnit);
        txtMemoryPercentage = mainView.findViewById(R.id.txtMemoryPercentage);
        progressMemoryTotal = mainView.findViewById(R.id.progressMemoryTotal);
        txtMemoryTotal = mainView.findViewById(R.id.txtMemoryTotal);
        btnGestioneArchivio = mainView.findViewById(R.id.btnGestioneArchivio);
        // A restored index other than -1 makes the init methods keep it instead of looking up the
        // current edition again.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(SAVE_POSITION);
            Edition ed = (Edition) savedInstanceState.getSerializable(SAVE_EDITION);
            adapterArchive.setSelectedEdition(ed);
            adapterArchive.setIssuesToDelete(deleteToolbar.getIssues());
        }
        // The open is recorded only on a fresh creation, so a rotation or other recreation does
        // not count it twice.
        if (savedInstanceState == null) Stats.openArchive(getContext(), getArguments().getBoolean("archive"));
        return mainView;
    }


    /**
     * Inizializzo la memoria
     */
    private void refreshToolbarMemory() {
        // The used figure is the space taken by downloaded issues, measured against the total
        // internal storage rather than the free space.
        long mediaSize = MemoryUtils.getIssuesSize(getContext());
        long totalSize = MemoryUtils.getTotalInternalMemorySize();

        String mediaSizeText = MemoryUtils.formatSize(mediaSize);
        String totalSizeText = MemoryUtils.formatSize(totalSize);

        // Relies on formatSize returning a number and a unit split by a space: the first token
        // fills the big number and the second fills its unit label.
        String[] text = totalSizeText.split(" ");
        String number = text[0];
        String unit = text[1];

        txtMemoryTotalSize.setText(number);
        txtMemoryTotalSizeUnit.setText(unit);
        txtMemoryTotal.setText(String.format(getString(R.string.memory_total), mediaSizeText));
        // Share of storage used by issues, rounded to a whole percent: 512 MB of 32768 MB gives
        // 1.5625, which rounds to 2.
        double percentage = Math.round(mediaSize / (double) totalSize * 100);
        progressMemoryTotal.setProgress((int) percentage);
        progressMemoryTotal.setMax(100);
        txtMemoryPercentage.setText(String.format(getString(R.string.memory_percentage), (int) percentage));

        // The listener is set again on each refresh and opens the memory management screen.
        btnGestioneArchivio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ActivityGestioneMemoria.getInstance(getContext());
                startActivity(intent);
            }
        });
    }

    /**
     * In base al parametro passato nel bundle carico l'archivio  o le arretrati
     */
    @Override
    public void onResume() {
        // Reloading on every resume lets the grid reflect deletions made elsewhere, such as in the
        // memory management screen.
        reloadArchive();
        super.onResume();
    }

    /**
     * Builds the whole screen from the current data; it also runs after each delete, so it must
     * cope with a null archive and with empty lists.
     */
    private void reloadArchive() {
        Bundle b = getArguments();
        boolean isArchive = b.getBoolean("archive");
        int size = 0;
        ArchiveList archive = null;
        boolean showMemoryLayout = false;
        if (isArchive) {
            archive = ArchiveList.getFromDB(getContext());
            // The memory bar needs the archive mode, a layout that contains it, and at least one
            // edition.
            if (toolbarMemory != null && archive != null && archive.getEditions() != null && archive.getEditions().size() > 0)
                showMemoryLayout = true;
        } else {
            archive = DSApplication.getInstance(getContext()).getArchiveList();
            if (archive != null) {
                // In back-issue mode the application's list is updated through setArchived before
                // it is shown.
                archive.setArchived(getContext());
            }
        }
/**
 * Prima di ogni cosa faccio vedere il layout della memoria
 */
        if (toolbarMemory != null) {
            if (showMemoryLayout) {
                refreshToolbarMemory();
            } else
                toolbarMemory.setVisibility(View.GONE);
        }

        // A null archive leaves the grid with null editions, and the init methods then return a
        // size of 0.
        adapterArchive.setEditions(archive == null ? null : archive.getEditions());

        if (Utility.isNormalScreen(getActivity()))
            size = initSmartphone(getContext(), archive, getView());
        else
            size = initTablet(getContext(), archive, getView(), isArchive);

        adapterArchive.notifyDataSetChanged();
        // A size of 0 shows the mode's empty message in place of the grid; on tablets this size
        // counts the merged list, not just its editions.
        if (size == 0) {
            errorView.setText(isArchive ? R.string.archivio_vuoto : R.string.arretrati_vuoto);
            errorView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title for the mode, fills the side list of editions, and picks the grid's column
     * count from the orientation and the screen width.
     */
    private int initTablet(Context c, ArchiveList archive, View view, boolean isArchive) {
        TextView title = view.findViewById(R.id.title);
        if (isArchive)
            title.setText(R.string.archivio);
        else
            title.setText(R.string.arretrati);
        // This local list of editions hides the field of the same name; the span count at the end
        // is set on the field, which is the issue grid.
        RecyclerView recyclerView = view.findViewById(R.id.recylerEdizioni);
        recyclerView.setLayoutManager(new LinearLayoutManager(c, RecyclerView.VERTICAL, false));
        // A new list adapter is made on every reload, so the chosen position is set on it again
        // below.
        adapterListEditions = new AdapterListEditions();
        adapterListEditions.setOnEditionClick(this);
        int size = 0;

        if (archive != null) {
            LinkedList<Object> objects = archive.getMergedList();
            // -1 means no edition is chosen yet. delete() resets it to -1, and a saved state
            // restores it, so the current edition is looked up only on first load, or when the
            // list has shrunk below the kept position.
            if ((selectedPosition == -1 || selectedPosition >= objects.size()) && objects.size() > 0) {
                // Looks up the current edition's index; when nothing matches, getSelectedPosition
                // falls back to index 1.
                selectedPosition = getSelectedPosition(objects, c);
                adapterArchive.setSelectedEdition((Edition) objects.get(selectedPosition));
            }
            adapterListEditions.setDataSet(objects);
            adapterListEditions.setSelectedPosition(selectedPosition);
            size = objects.size();
        }
        recyclerView.setAdapter(adapterListEditions);

        View container = view.findViewById(R.id.editionContainer);

        int orientation = c.getResources().getConfiguration().orientation;
        boolean landscape = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) landscape = true;
        float widthScreen = Utility.getScreenWidthDP(c);
        // The edition panel is shown only when there is more than one edition to pick from.
        boolean displayEdition = (archive != null && archive.getEditions().size() > 1) ? true : false;
        container.setVisibility(displayEdition ? View.VISIBLE : View.GONE);

        // Columns: with the panel, 2 in portrait and 3 in landscape, or 4 above 1200 dp; without
        // it, 3 in portrait and 4 in landscape, or 5 above 1200 dp. A 1280 dp landscape screen
        // with two editions gets 4.
        int sizeGrid = 2;
        if (displayEdition) {
            if (landscape)
                sizeGrid = widthScreen > 1200.f ? 4 : 3;
        } else {
            if (landscape)
                sizeGrid = widthScreen > 1200.f ? 5 : 4;
            else
                sizeGrid = 3;
        }

        GridLayoutManager lm = (GridLayoutManager) this.recyclerView.getLayoutManager();
        lm.setSpanCount(sizeGrid);
        return size;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SAVE_EDITION, adapterArchive.getSelectedEdition());
        // Only one edition adapter exists per screen size, so the position is taken from the
        // spinner on phone and from the list on tablet. Without an archive the phone has no
        // spinner adapter, and -1 is kept.
        if (Utility.isNormalScreen(getContext()))
            outState.putInt(SAVE_POSITION, adapterSpinnerEditions == null ? -1 : adapterSpinnerEditions.getSelectedPosition());
        else {
            outState.putInt(SAVE_POSITION, adapterListEditions.getSelectedPosition());
        }
        // The toolbar saves its marked issues, and onCreateView restores them.
        deleteToolbar.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private int initSmartphone(Context c, ArchiveList archive, View view) {
        Spinner spinner = view.findViewById(R.id.spinner);
        int size = 0;
        if (archive != null) {
            // The spinner works on the edition list itself, not on the merged list that the tablet
            // uses.
            adapterSpinnerEditions = new AdapterSpinnerEditions(c, R.layout.fragment_arretrati_selector_item, R.id.editionDescription, archive.getEditions());
            // Same -1 rule as on tablet. A restored or kept position is used as it is, unless the
            // list has since shrunk below it.
            if (selectedPosition == -1 || selectedPosition >= archive.getEditions().size()) {
                selectedPosition = getSelectedPositionSpinner(archive.getEditions(), c);
            }
            // With no editions the grid gets no chosen edition; the lookup has then returned 0,
            // which the spinner is still given.
            if (archive.getEditions().size() > 0) {
                Edition e = archive.getEditions().get(selectedPosition);
                adapterArchive.setSelectedEdition(e);
            } else
                adapterArchive.setSelectedEdition(null);
            size = archive.getEditions().size();
            adapterSpinnerEditions.setSelectedPosition(selectedPosition);
            adapterArchive.notifyDataSetChanged();
        }
        // The spinner hides when there is at most one edition, and it stays visible when there is
        // no archive at all.
        spinner.setVisibility(archive != null && archive.getEditions().size() <= 1 ? View.GONE : View.VISIBLE);
        spinner.setAdapter(adapterSpinnerEditions);
        spinner.setSelection(selectedPosition);
        spinner.setOnItemSelectedListener(this);
        return size;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Inserisco l'edizione corrente nell'adapter che si occupera di gestire il recuklerview
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Phone picker callback: it updates the shared index and both adapters, then scrolls the
        // grid back to the top for the new edition.
        selectedPosition = position;
        adapterSpinnerEditions.setSelectedPosition(position);
        adapterSpinnerEditions.notifyDataSetChanged();
        AdapterSpinnerEditions adapter = (AdapterSpinnerEditions) parent.getAdapter();
        Edition selectedEdition = adapter.getItem(position);
        adapterArchive.setSelectedEdition(selectedEdition);
        adapterArchive.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void click(int position, Edition edition) {
        // Tablet list callback; the position is an index into the merged list and is kept for the
        // saved state.
        selectedPosition = position;
        adapterListEditions.setSelectedPosition(position);
        adapterArchive.setSelectedEdition(edition);
        adapterArchive.notifyDataSetChanged();
        adapterListEditions.notifyDataSetChanged();
    }


    /**
     * In base all'edizione corrente darà in output la posizione all'interno della lista
     * da utilizzare nello spinner
     */
    private int getSelectedPositionSpinner(LinkedList<Edition> ed, Context c) {
        // Compares edition codes without regard to case; with no match it returns 0, the first
        // spinner entry.
        String edition = NewsstandContainer.getCurrentEditionCode(c);
        for (int i = 0; i < ed.size(); i++) {
            if (ed.get(i).getEdition().equalsIgnoreCase(edition))
                return i;
        }
        return 0;
    }

    /**
     * Skips the entries that are not Edition; for example, in [header, A, B] a current code of "b"
     * matches B and returns 2, and with no match it returns 1.
     */
    private int getSelectedPosition(LinkedList<Object> ed, Context c) {
        String edition = NewsstandContainer.getCurrentEditionCode(c);
        for (int i = 0; i < ed.size(); i++) {
            Object o = ed.get(i);
            if (o instanceof Edition) {
                Edition edi = (Edition) o;
                if (edi.getEdition().equalsIgnoreCase(edition))
                    return i;
            }
        }
        return 1;
    }

    @Override
    public void issueClick(int position, Issue issue) {
        // In delete mode a tap marks the issue; otherwise the host activity, which is cast to
        // AbsActivityEdicola, opens it.
        if (deleteToolbar.isDeleteEnabled()) {
            setIssueToDelete(issue);
        } else {
            AbsActivityEdicola act = (AbsActivityEdicola) getActivity();
            act.apriIssue(issue);
        }

    }


    /**
     * The toolbar holds the list of marked issues, and the grid gets that same list so it can show
     * which ones are marked.
     */
    private void setIssueToDelete(Issue issue) {
        deleteToolbar.addIssue(issue);
        adapterArchive.setIssuesToDelete(deleteToolbar.getIssues());
        adapterArchive.notifyDataSetChanged();
    }

    @Override
    public void deleteClick(int position, Issue issue) {
        setIssueToDelete(issue);
    }

    @Override
    public void update(Observable o, Object o2) {
        // Called when the toolbar's marked set changes, for example when it is cleared, so the
        // grid's marks stay in step with it.
        adapterArchive.setIssuesToDelete(deleteToolbar.getIssues());
        adapterArchive.notifyDataSetChanged();
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and deletes
     * nothing.
     */
    private void showAlertDelete(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.eliminatutto_title);
        builder.setMessage(R.string.eliminatutto_text);
        builder.setPositiveButton(R.string.procedi, listener);
        builder.setNegativeButton(R.string.annulla, null);
        builder.show();
    }

    @Override
    public void deleteAll() {
        showAlertDelete(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks the database for every downloaded issue of the chosen edition's newspaper
                // and edition code.
                Edition e = adapterArchive.getSelectedEdition();
                ConfigurationDB config = ConfigurationDB.getInstance(getContext());
                LinkedList<Issue> issues = config.getDownloadedIssues(e.getNewspaper(), e.getEdition());
                delete(issues);
            }
        });
    }

    @Override
    public void deleteIssues(final LinkedList<Issue> issues) {
        // The marked issues are deleted only after the user confirms in the dialog.
        showAlertDelete(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(issues);
            }
        });

    }

    /**
     * For each issue, removes its database record and then its folder on disk; a null list skips
     * this step, but the reset below still runs.
     */
    private void delete(LinkedList<Issue> issues) {
        if (issues != null) {
            for (Issue i : issues) {
                ConfigurationDB config = ConfigurationDB.getInstance(getContext());
                config.deleteDownloadedIssue(i);
                FileUtility.deleteFileOrFolder(Timone.getPathFolderTimone(getContext(), i));
            }
        }
        // Resetting the index to -1 and clearing the marks and the chosen edition makes
        // reloadArchive pick the current edition again, since the list may have shrunk.
        selectedPosition = -1;
        deleteToolbar.setIssues(null);
        adapterArchive.setIssuesToDelete(null);
        adapterArchive.setSelectedEdition(null);
        if (adapterListEditions != null)
            adapterListEditions.setSelectedPosition(-1);
        if (adapterSpinnerEditions != null)
            adapterSpinnerEditions.setSelectedPosition(-1);
        reloadArchive();
    }

}
