/*
 * Searches the articles of a Timone stored in its SQLite database and returns the chosen one to
 * the caller. getIntent builds the launch intent with the Timone and Page that onCreate reads
 * back. Every change or submit of the SearchView query reruns the database search, refills
 * AdapterSearch and logs the query to Stats. Tapping a result comes back through searchItemClick
 * and ends the activity with RESULT_OK, the Favorite and the query string.
 */
package it.taldalor.flipper.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.SimpleDividerItemDecoration;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.SQLiteTimoneHelper;
import it.taldalor.utility.Utility;

import java.util.LinkedList;

public class ActivitySearch extends AppCompatActivity implements AdapterSearch.OnSearchItemClick {

	public final static int REQUEST_CODE = 107;
	public final static String ARG_FAVORITE = "ARG_FAVORITE";
	public final static String ARG_SEARCH = "ARG_SEARCH";
	
	private final static String TAG = "ActivitySearch";
	
	private AdapterSearch adapterSearch;
	private Timone timone;
	private Page page;
	private String pathDB;
	private SearchView searchView;
	
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            search(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            return true;
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// These keys must match the ones written by getIntent. The timone extra must be present,
		// since its database path is read right away.
		timone = (Timone) getIntent().getSerializableExtra("ARG_TIMONE");
        page = (Page) getIntent().getSerializableExtra("ARG_PAGE");
        pathDB = timone.getPathSQLite(getApplicationContext());
        
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
        if (getSupportActionBar() != null) {
        	// On normal screens the title is left empty; on other screens it shows the search
        	// hint.
        	String titolo = Utility.isNormalScreen(this) ?  null : getString(R.string.hint_ricerca);
            getSupportActionBar().setTitle(titolo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        adapterSearch = new AdapterSearch();
        adapterSearch.setOnSearchItemClick(this);
        
        RecyclerView searchRecycler = (RecyclerView) findViewById(R.id.search_recycler);
        searchRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchRecycler.setAdapter(adapterSearch);
        searchRecycler.addItemDecoration(new SimpleDividerItemDecoration(this));
        
        // Logs the opening, with no query, only on first creation and not when the activity is
        // rebuilt from saved state.
        if(savedInstanceState == null) {
        	Stats.openSearch(this, timone, page, null);
        }
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes without setting a result, the same as back.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        
        // Get the SearchView and set the searchable configuration
        MenuItem item = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if(item != null) {
            searchView = (SearchView) item.getActionView();
            // The field is expanded and focused so the user can type at once, without tapping the
            // search icon.
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(getString(R.string.hint_ricerca));
            searchView.setFocusable(true);
            searchView.requestFocusFromTouch();
        }
        
        // Skipped when the menu has no search item and no SearchView was set earlier.
        if(searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(queryTextListener);
        };

        return super.onCreateOptionsMenu(menu);
    }

    
    /**
     * Runs on every keystroke as well as on submit, so each partial query is both searched and
     * logged to Stats. The adapter keeps the query so that closeWithResult can return it.
     */
    private void search(String queryString) {
    	LinkedList<Favorite> favorites = SQLiteTimoneHelper.searchArticles(pathDB, queryString);
    	adapterSearch.setSearchString(queryString);
    	adapterSearch.setFavorites(favorites);
        adapterSearch.notifyDataSetChanged();
        
        Stats.openSearch(this, timone, page, queryString);
    }
    
    /**
     * Builds the intent that supplies the two extras onCreate requires.
     */
    public static Intent getIntent(Context context, Timone timone, Page page) {
    	Intent intent = new Intent(context, ActivitySearch.class);
    	intent.putExtra("ARG_TIMONE", timone);
    	intent.putExtra("ARG_PAGE", page);
    	return intent;
    }

    /**
     * The caller receives the clicked Favorite under ARG_FAVORITE and the query that produced the
     * list under ARG_SEARCH.
     */
    private void closeWithResult(Favorite favorite) {
    	Intent returnIntent = new Intent();
		returnIntent.putExtra(ARG_FAVORITE, favorite);
		returnIntent.putExtra(ARG_SEARCH, adapterSearch.getSearchString());
		setResult(RESULT_OK, returnIntent);
		finish();
    }

    /**
     * Finishes without calling setResult, so the caller sees RESULT_CANCELED and no extras.
     */
    @Override
    public void onBackPressed() {
    	finish();
    }

    @Override
    public void searchItemClick(Favorite favorite) {
    	closeWithResult(favorite);
    }
}
