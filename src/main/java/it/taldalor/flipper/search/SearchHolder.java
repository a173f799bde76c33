/*
 * Holds the text, title and page views of one search row. They are looked up once, when the row
 * layout is inflated, so binding does not repeat findViewById.
 */
package it.taldalor.flipper.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.sfogliatore.R;

class SearchHolder extends RecyclerView.ViewHolder {
	  public TextView text;
	  public TextView title;
	  public TextView page;

	  SearchHolder(View itemView) {
	    super(itemView);

	    text=(TextView)itemView.findViewById(R.id.search_text);
	    title=(TextView)itemView.findViewById(R.id.search_title);
	    page=(TextView)itemView.findViewById(R.id.search_page);
	  }
	}
