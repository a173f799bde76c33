/*
 * Binds a list of favorites to RecyclerView rows, showing a plain-text title taken from each
 * item's HTML headline or, failing that, its body text, plus a formatted issue and edition line.
 * The caller supplies the list with setFavorites and a listener with setOnClick. setCurrentId
 * marks one favorite by ID: that row hides its arrow and plays the speech animation with the
 * speaking flag, and every other row stops it.
 */
package it.taldalor.edicola.smartphone.profilo.preferiti;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.edicola.R;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AdapterPreferiti extends RecyclerView.Adapter<ViewHolderPreferiti> {
    private static final String TAG = "AdapterPreferiti";

    private LinkedList<Favorite> favorites;
    private OnClick onClick;
    private int currentId = -1;
    private boolean speaking;

    public interface OnClick {
        void onItemClick(int position);
    }

    public void setCurrentId(int id) {
        this.currentId = id;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag without rebinding, so call it before setCurrentId or another notify for
     * visible rows to pick it up.
     */
    public void setSpeaking(boolean speaking){
        this.speaking = speaking;
    }

    @Override
    public ViewHolderPreferiti onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_preferiti_item, parent, false);

        return new ViewHolderPreferiti(view);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(final ViewHolderPreferiti holder, int position) {
        Favorite favorite = favorites.get(position);
        // Jsoup's text() strips the tags and collapses whitespace, so a headline of "<b>Roma</b>
        // oggi" shows as "Roma oggi".
        if (favorite.getHeadline() != null) {
            Document docTitle = Jsoup.parse(favorite.getHeadline());
            String textTitle = docTitle.text();
            holder.txtTitle.setText(textTitle);
        } else if (favorite.getText() != null) {
            Document docTitle = Jsoup.parse(favorite.getText());
            String textTitle = docTitle.text();
            holder.txtTitle.setText(textTitle);
        } else {
            // Needed because holders are recycled and would otherwise keep the previous row's
            // title.
            holder.txtTitle.setText("");
        }
        holder.txtIssue.setText(Html.fromHtml(String.format(holder.itemView.getContext().getString(R.string.favorite_description), favorite.getIssue_description(), favorite.getEdition_description())));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.fadeIn(v);
                if (onClick != null) {
                    // getAdapterPosition gives the position at click time, which can differ from
                    // the bound position after changes, and is NO_POSITION (-1) while a layout
                    // update is pending.
                    onClick.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        if (favorite.getID() == currentId) {
            holder.arrowRight.setVisibility(View.GONE);
            holder.gifSpeech.play(speaking);
            DSLog.d(TAG, "Chiamato play");
        } else {
            holder.arrowRight.setVisibility(View.VISIBLE);
            holder.gifSpeech.stop();
            DSLog.d(TAG, "Chiamato stop");
        }
    }

    public LinkedList<Favorite> getFavorites() {
        return favorites;
    }

    @Override
    public int getItemCount() {
        return favorites != null ? favorites.size() : 0;
    }

    public void setFavorites(LinkedList<Favorite> favorites) {
        this.favorites = favorites;
        notifyDataSetChanged();
    }

    public void setOnClick(OnClick onClick) {
        this.onClick = onClick;
    }

    public int getCurrentId() {
        return currentId;
    }
}
