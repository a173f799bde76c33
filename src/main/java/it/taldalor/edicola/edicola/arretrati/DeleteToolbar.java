/*
 * Drives the bottom toolbar of delete mode and holds the issues picked for deletion. The issues
 * list doubles as the mode flag: non-null slides the toolbar in, null slides it out, and
 * refreshLayout keeps the open flag and the delete label in step with it. Delete and delete-all
 * are passed on to DeleteEvent, while cancel clears the selection and tells registered Observers,
 * with no argument, that it changed. The selection can be saved to and restored from a Bundle.
 */
package it.taldalor.edicola.edicola.arretrati;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.DeleteEvent;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.utility.AnimationUtils;

import java.util.LinkedList;
import java.util.Observable;

/**
 * Toolbar container per la modalità cancella
 */
public class DeleteToolbar extends Observable {

    /**
     * Bundle key under which the selection is saved and restored.
     */
    private static final String SAVED_ISSUES = "SAVED_ISSUES";
    private View container;

    private Button btnDelete;
    private Button btnCancel;
    private Button btnDeleteAll;

    /**
     * Records whether the toolbar is slid in, so show and hide each run once per change of mode.
     */
    private boolean open = false;

    private LinkedList<Issue> issues;
    private DeleteEvent deleteEvent;

    public DeleteToolbar(View container){

        this.container = container;
        this.btnDeleteAll = container.findViewById(R.id.btn_deleteall);
        this.btnDelete = container.findViewById(R.id.btn_delete);
        this.btnCancel = container.findViewById(R.id.btn_cancel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Only cancel notifies Observers; delete and delete-all just call DeleteEvent and
                // leave the selection as it is.
                if (id == R.id.btn_cancel) { //cancel
                    issues = null;
                    refreshLayout();
                    notifyDataSetChanged();
                } else if (id == R.id.btn_delete) { //delete
                    // deleteEvent must be set before these buttons are tapped, and the list passed
                    // may be empty.
                    deleteEvent.deleteIssues(issues);
                } else if (id == R.id.btn_deleteall) { //delete all
                    deleteEvent.deleteAll();
                }
            }
        };

        this.btnDelete.setOnClickListener(listener);
        this.btnCancel.setOnClickListener(listener);
        this.btnDeleteAll.setOnClickListener(listener);
    }

    public void setDeleteEvent(DeleteEvent deleteEvent){
        this.deleteEvent = deleteEvent;
    }

    private void notifyDataSetChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Toggles membership. The first call also creates the list and so turns delete mode on, and
     * removing the last issue leaves an empty but non-null list, so the mode stays on.
     */
    public void addIssue(Issue issue) {

        if (issues == null)
            issues = new LinkedList<Issue>();

        if (issues.contains(issue)){
            issues.remove(issue);
        }
        else {
            issues.add(issue);
        }
        refreshLayout();
    }

    private void refreshLayout() {

        //se spenta... e issues è inizializzata -> accendi
        if (!open && issues != null) {
            show();
        }
        //se accesa... e non ci sono issues in memoria -> spegni
        else if (open && issues == null) {
            hide();
        }

        //refresh
        if (open && issues != null) {
            String descrizione = btnDelete.getResources().getString(R.string.elimina);

            // With three picked issues the label is the elimina string followed by " (3)"; with
            // none, the count is left off.
            if (issues.size() > 0)
                descrizione += " (" + issues.size() + ")";

            btnDelete.setText(descrizione);

            // An empty selection greys and fades the button; any pick makes it red and fully
            // opaque.
            if (issues.size() == 0) {
                btnDelete.setTextColor(Color.parseColor("#666666"));
                btnDelete.setAlpha(0.7f);
            } else {
                btnDelete.setTextColor(Color.RED);
                btnDelete.setAlpha(1f);
            }
        }
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    private void show(){
        open = true;
        // Both show and hide pass the toolbar height, negated, to AnimationUtils.
        AnimationUtils.showBottom(container,container.getResources().getDimension(R.dimen.toolbar_height_n) * -1f);
    }

    private void hide(){
        open = false;
        AnimationUtils.hideBottom(container, container.getResources().getDimension(R.dimen.toolbar_height_n) * -1f);
    }

    public boolean isDeleteEnabled() {
        // True for any non-null list, even an empty one, matching the open state of the toolbar.
        return issues != null;
    }

    public LinkedList<Issue> getIssues(){
        // Returns the field itself, so a caller's changes reach this toolbar without a
        // refreshLayout.
        return this.issues;
    }

    public void onSaveInstanceState(Bundle outstate) {
        // A null selection is saved as null, so restoring it leaves delete mode off.
        outstate.putSerializable(SAVED_ISSUES, issues);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // With a null bundle the current list is kept and only the layout is refreshed.
        if (savedInstanceState != null)
            issues = (LinkedList<Issue>) savedInstanceState.getSerializable(SAVED_ISSUES);
        refreshLayout();
    }

    public void setIssues(LinkedList<Issue> issuesToDelete) {
        // Null turns delete mode off and any list turns it on; Observers are not notified here.
        this.issues = issuesToDelete;
        refreshLayout();
    }
}
