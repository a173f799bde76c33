/*
 * Shows the issues of one selected edition as cover cells in a RecyclerView and passes taps on
 * them to an IArchiveEvents listener. The rows and their count come from selectedEdition's issue
 * list, while the editions list only decides whether anything is shown at all. Issues from the
 * archive load their cover from a local file and offer a clickable delete icon, unless
 * issuesToDelete marks them, in which case a check replaces the icon. Other issues load a remote
 * cover through one shared Picasso loader and show a status icon that cannot be tapped. The
 * setters only store references and do not notify the adapter, so rows change on their next bind.
 */
package it.taldalor.edicola.edicola.arretrati;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import it.taldalor.edicola.R;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.AnimationUtils;

import java.io.File;
import java.util.LinkedList;

public class AdapterArchive extends RecyclerView.Adapter<AdapterArchive.ViewHolderArretrato> {
    /**
     * Only its nullness is checked, in getItemCount; no row is read from it.
     */
    private LinkedList<Edition> editions;
    /**
     * Source of the rows: position n is bound to the n-th issue of this edition.
     */
    private Edition selectedEdition;
    /**
     * May be null; both click handlers check it before calling.
     */
    private IArchiveEvents archiveEvents;
    /**
     * Compared with contains, so Issue equality decides which cells are checked.
     */
    private LinkedList<Issue> issuesToDelete;
    /** The loader of the remote covers, shared by every bind. */
    private static Picasso picasso;

    /**
     * Verifica se e' presente tra le copertine da cancellare (in modalità cancella)
     */
    public boolean isIssueToDelete(Issue issue) {
        // A null list means no selection, so no issue matches.
        return issuesToDelete != null && issuesToDelete.contains(issue);
    }

    public void setIssuesToDelete(LinkedList<Issue> toDelete) {
        issuesToDelete = toDelete;
    }

    public void setArchiveEvents(IArchiveEvents archiveEvents) {
        this.archiveEvents = archiveEvents;
    }

    public void setSelectedEdition(Edition edition){
        this.selectedEdition = edition;
    }

    public void setEditions(LinkedList<Edition> editions) {
        this.editions = editions;
    }
    @Override
    public ViewHolderArretrato onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_arretrati_item, parent, false);
        return new ViewHolderArretrato(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolderArretrato holder, final int position) {
        // Relies on getItemCount having counted the same edition; getIssue itself checks neither
        // null nor range.
        final Issue issue = getIssue(position);

        // Reset first because holders are recycled; only a marked archive issue turns the check
        // back on below.
        holder.coverCheck.setVisibility(View.GONE);
        if (issue.isFromArchive()){
            // Here getCoverLow is treated as a path on local storage.
            Picasso.with(holder.itemView.getContext()).load(new File(issue.getCoverLow())).into(holder.imgCover);
            // Opacity is reset because a recycled holder may have shown a dimmed archived remote
            // issue.
            holder.itemView.setAlpha(1f);
            holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(),R.drawable.delete_icon_red));

            // A marked issue swaps the delete icon for the check and drops the icon listener, so
            // its delete icon cannot be tapped again while it stays marked.
            if (isIssueToDelete(issue)){
                holder.coverCheck.setVisibility(View.VISIBLE);
                holder.imgIcon.setVisibility(View.GONE);
                holder.imgIcon.setOnClickListener(null);
            } else{
                holder.imgIcon.setVisibility(View.VISIBLE);
                holder.imgIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationUtils.fadeIn(v);
                        if (archiveEvents != null){
                            // The position is read at click time, so it follows the row if items
                            // moved after binding.
                            archiveEvents.deleteClick(holder.getAdapterPosition(),issue);
                        }
                    }
                });
            }
            holder.imgIcon.setClickable(true);
            holder.imgIcon.setFocusable(true);

        } else {
            // Remote covers are downloaded through the OkHttp client from NetworkUtility, by one
            // loader built on the first bind.
            if (picasso == null)
                picasso = new Picasso.Builder(holder.itemView.getContext())
                        .downloader(new OkHttp3Downloader(NetworkUtility.getClient()))
                        .build();

            // Remote covers use the 2x name appended to a fixed base address, while archive covers
            // use the low-resolution local file.
            picasso.load("https://download.newsstand.example/covers/" + issue.getCoverLow2x()).into(holder.imgCover);

            // An issue that already has a local copy is dimmed to 0.7 with the local icon;
            // otherwise it is fully opaque with the download icon.
            if (issue.isArchived()) {
                holder.itemView.setAlpha(0.7f);
                holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.local_icon));
            } else{
                holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(),R.drawable.download_icon));
                holder.itemView.setAlpha(1f);
            }
            holder.imgIcon.setVisibility(View.VISIBLE);
            // Clickable and focusable are turned off so the icon acts only as a status badge on
            // remote covers.
            holder.imgIcon.setClickable(false);
            holder.imgIcon.setFocusable(false);
        }


        // Every cell, archived or remote, reports taps on its container as issueClick.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.fadeIn(v);
                if (archiveEvents != null) {
                    archiveEvents.issueClick(holder.getAdapterPosition(),issue);
                }
            }
        });

        holder.textDescription.setText(issue.getIssueDescription());


    }

    private Issue getIssue(int position) {
        return selectedEdition.getIssues().get(position);
    }

    @Override
    public int getItemCount() {
        // Zero while any of the three is missing, for example before setEditions or
        // setSelectedEdition has been called.
        if (editions != null && selectedEdition != null && selectedEdition.getIssues() != null){
            return selectedEdition.getIssues().size();
        }
        return 0;
    }

    public Edition getSelectedEdition() {
        return selectedEdition;
    }

    /**
     * Looks up the five child views of the item layout once, so each bind reuses them.
     */
    public class ViewHolderArretrato extends RecyclerView.ViewHolder {

        private TextView textDescription;
        private ImageView imgCover;
        private ImageView imgIcon;
        private View container;
        private ImageView coverCheck;

        public ViewHolderArretrato(View itemView) {
            super(itemView);
            textDescription = itemView.findViewById(R.id.issueDescription);
            imgCover = itemView.findViewById(R.id.cover);
            imgIcon = itemView.findViewById(R.id.coverIcon);
            container = itemView.findViewById(R.id.coverContainer);
            coverCheck = itemView.findViewById(R.id.coverCheck);
        }
    }
}
