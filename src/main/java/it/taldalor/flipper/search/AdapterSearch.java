/*
 * Shows search results as rows with a page number, a title and a short text excerpt, and reports a
 * tapped row through OnSearchItemClick. The result list and the query are set from outside.
 * setFavorites does not notify the RecyclerView, so the caller must call notifyDataSetChanged
 * afterwards.
 */
package it.taldalor.flipper.search;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.hydra.model.Favorite;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;

import java.util.LinkedList;

/**
 * Classe che vuole far vedere i risultati di una ricerca all'interno di tutti gli articoli del timone.
 */
class AdapterSearch extends RecyclerView.Adapter<SearchHolder> {
	private LinkedList<Favorite> favorites;
	private OnSearchItemClick onSearchItemClick;
	private String searchString;

    interface OnSearchItemClick {
        void searchItemClick(Favorite favorite);
    }
    
    public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
    
    public String getSearchString() {
		return searchString;
	}

	@Override
	public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li=LayoutInflater.from(parent.getContext());
        View view=li.inflate(R.layout.activity_search_item, parent, false);

        return new SearchHolder(view);
	}

	@Override
	public void onBindViewHolder(SearchHolder holder, int position) {
		
		// The text is cut to its first 200 characters before it is parsed as HTML. Null or empty
		// text hides the text view, and the title is handled the same way.
		final Favorite favorite = favorites.get(position);
		String testo = null;
		if(favorite.getText() != null && favorite.getText().length() > 200) {
			testo = favorite.getText().substring(0, 200);
		} else {
			testo = favorite.getText();
		}

		String titolo = favorite.getHeadline();
		
		holder.page.setText(String.valueOf(favorite.getPage_number()));
		
		if(testo != null && testo.length() > 0) {
		    holder.text.setText(Html.fromHtml(testo));
            holder.text.setVisibility(View.VISIBLE);
        } else {
            holder.text.setVisibility(View.GONE);
        }

		if(titolo != null && titolo.length() > 0) {
		    holder.title.setText(Html.fromHtml(favorite.getHeadline()));
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

		// The listener is set on every bind, replacing the one from the row's previous position,
		// and it captures this row's favorite.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtils.fadeIn(v);
				if (onSearchItemClick != null) {
					onSearchItemClick.searchItemClick(favorite);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// Before the first search the list is null, so no rows are shown.
		return favorites == null ? 0 : favorites.size();
	}
	
	public void setFavorites(LinkedList<Favorite> favorites) {
		this.favorites = favorites;
	}
	
	public void setOnSearchItemClick(OnSearchItemClick onSearchItemClick) {
		this.onSearchItemClick = onSearchItemClick;
	}
}
