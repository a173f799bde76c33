/*
 * Base screen for one article, with the subclass chosen by screen size in the getIntent factories.
 * The article comes either from a saved Favorite or from the issue's SQLite file. onCreate
 * resolves the Favorite and sends opening statistics only on first creation. One static
 * TextToSpeech engine reads the headline, subheading and text aloud. onInit sets its language and
 * utterance listener, and finish and onDestroy shut it down. Subclasses show the speaking state
 * through setSpeaking.
 */
package it.taldalor.flipper.article;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.SQLiteTimoneHelper;
import it.taldalor.utility.Utility;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public abstract class AbsActivityArticle extends AppCompatActivity implements TextToSpeech.OnInitListener, ArticleWebviewEvents {

	/**
	 * The article shown. It is saved and restored under SAVE_FAVORITE and is the source for
	 * speech, statistics and the title.
	 */
	protected Favorite favorite;
	protected boolean isFavorite;

	private boolean push;

	/**
	 * Shared by all instances. initCompleted stays true after the first successful init, even once
	 * that engine is shut down and a new one is created.
	 */
	protected static TextToSpeech textToSpeech;
	private static boolean initCompleted;

	protected static final String ARG_TIMONE = "ARG_TIMONE";
	protected static final String ARG_ARTICLEID = "ARG_ARTICLEID";
	protected static final String ARG_PAGE = "ARG_PAGE";
	protected static final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";
	protected static final String ARG_FAVORITES = "ARG_FAVORITES";
	protected static final String ARG_PUSH = "ARG_PUSH";

	private static final String SAVE_FAVORITE = "SAVE_FAVORITE";

	private static final String TAG = "AbsActivityArticle";

	public static Intent getIntent(Context context, Favorite favorite, boolean isFavorite, String search_string) {
		Intent i = getIntent(context, favorite);
		i.putExtra(ARG_FAVORITES, isFavorite);
		i.putExtra(ARG_SEARCH_STRING, search_string);
		return i;
	}

	public static Intent getIntent(Context context, Favorite favorite, boolean isFavorite) {
		Intent i = getIntent(context, favorite);
		i.putExtra(ARG_FAVORITES, isFavorite);
		return i;
	}

	/**
	 * Favorite-based intent. onCreate checks SAVE_FAVORITE first, so this favorite wins over any
	 * article id.
	 */
	public static Intent getIntent(Context context, Favorite favorite) {

		Intent i = new Intent(context, Utility.isNormalScreen(context) ? ActivityArticleSmartphone.class : ActivityArticleTablet.class);
		i.putExtra(SAVE_FAVORITE, favorite);

		return i;
	}

	public static Intent getIntent(Context context, String article_id, Timone timone, Page p, String search_string) {
		return getIntent(context, article_id, timone, p, search_string, false);
	}

	/**
	 * Article-based intent. onCreate builds the Favorite from the timone's SQLite file, so
	 * article_id must parse as an int and the timone must be present.
	 */
	public static Intent getIntent(Context context, String article_id, Timone timone, Page p, String search_string, boolean isPush) {

		Intent i = new Intent(context, Utility.isNormalScreen(context) ? ActivityArticleSmartphone.class : ActivityArticleTablet.class);

		i.putExtra(ARG_ARTICLEID, article_id);
		i.putExtra(ARG_TIMONE, timone);
		i.putExtra(ARG_PAGE, p);
		i.putExtra(ARG_PUSH, isPush);

		i.putExtra(ARG_SEARCH_STRING, search_string);

		return i;
	}

	/**
	 * Confirming deletes the favorite and also finishes this screen; cancel only closes the
	 * dialog.
	 */
	public void deleteFavorite(final Context context, final Favorite f) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

		builderSingle.setTitle(R.string.app_name);
		builderSingle.setMessage("Eliminare questo articolo?");

		builderSingle.setNegativeButton(R.string.annulla, null);

		builderSingle.setPositiveButton(R.string.conferma, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigurationDB db = ConfigurationDB.getInstance(context);
				db.deleteFavorite(f);
				finish();
			}
		});

		builderSingle.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DSLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		textToSpeech = getTextToSpeech(this, this);
		// If an earlier engine finished init, the listener is set at once; otherwise onInit sets
		// it.
		if (initCompleted) {
			textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
		}

		// A restored favorite is reused, so an article-based screen does not reload it from
		// SQLite.
		if (savedInstanceState != null) {
			favorite = (Favorite) savedInstanceState.getSerializable(SAVE_FAVORITE);
		}
		isFavorite = getIntent().getBooleanExtra(ARG_FAVORITES, false);

		String article_id = getIntent().getStringExtra(ARG_ARTICLEID);
		Timone timone = (Timone) getIntent().getSerializableExtra(ARG_TIMONE);
		Page page = (Page) getIntent().getSerializableExtra(ARG_PAGE);

		String search_string = getIntent().getStringExtra(ARG_SEARCH_STRING);
		boolean isPush = getIntent().getBooleanExtra(ARG_PUSH, false);

		// Statistics are only sent on the first creation, not after a restore
		boolean sendStats = savedInstanceState == null;

		// An intent favorite always wins. Otherwise, with an article id and no restored favorite,
		// the article is loaded and its archive state looked up. With both an id and a restored
		// favorite, only statistics are sent. With no favorite extra and no id, nothing is loaded.
		if (getIntent().getSerializableExtra(SAVE_FAVORITE) != null) {
			favorite = (Favorite) getIntent().getSerializableExtra(SAVE_FAVORITE);
			if (sendStats) {
				Stats.openFavorite(this, favorite.getNewspaper(), favorite.getEdition(), favorite.getIssue(), String.valueOf(favorite.getPage_number()), getArticleTitle());
			}
		} else if (favorite == null && article_id != null) {
			String path_sqlite = timone.getPathSQLite(this);
			favorite = Favorite.parseFavorite(this, timone, page, SQLiteTimoneHelper.loadArticle(path_sqlite, Integer.parseInt(article_id)));
			ConfigurationDB db = ConfigurationDB.getInstance(this);
			favorite.setInArchive(db.isFavoriteInArchive(favorite));

			if (sendStats) {
				Stats.openArticle(this, timone, page, getArticleTitle(), search_string, isPush);
			}
		} else if (favorite != null && article_id != null) {
			if (sendStats) {
				Stats.openArticle(this, timone, page, getArticleTitle(), search_string, isPush);
			}
		}
	}

	/**
	 * Builds "id_headline" with the headline in Unicode NFD form. For example, id 42 with headline
	 * "Città" gives "42_Citta" followed by a combining grave accent. A null headline gives "42_",
	 * and a null favorite gives null.
	 */
	private String getArticleTitle() {
		String article_title = null;
		if (favorite != null) {
			String safe_headline = "";
			if (favorite.getHeadline() != null) {
				safe_headline = Normalizer.normalize(favorite.getHeadline(), Normalizer.Form.NFD);
			}
			article_title = favorite.getArticle_id() + "_" + safe_headline;
		}
		return article_title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_article, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.btn_close) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void finish() {
		destroyTextToSpeech();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finish (a rotation) releases the engine too, so the static
		// field keeps no destroyed screen; the next screen creates its own.
		destroyTextToSpeech();
		super.onDestroy();
	}

	/**
	 * The static field is non-null here, so getTextToSpeech returns the existing engine to shut
	 * down. An IllegalArgumentException is only printed, and the field is cleared either way.
	 */
	void destroyTextToSpeech() {
		if (textToSpeech != null) {
			try {
				getTextToSpeech(this, this).shutdown();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			textToSpeech = null;
		}
	}

	/**
	 * Creates the engine lazily. The Italian locale is set once, in onInit, when the engine is bound.
	 */
	private static TextToSpeech getTextToSpeech(Context context, TextToSpeech.OnInitListener onInitListener) {
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(context, onInitListener);
		}
		return textToSpeech;
	}

	@Override
	public void onInit(int status) {
		DSLog.d(TAG, "onInit " + status);
		if (status == TextToSpeech.SUCCESS) {
			initCompleted = true;
			// The engine that creation left without a listener gets it now, with its language.
			textToSpeech.setLanguage(Locale.ITALIAN);
			textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
		}
	}


	@Override
	public void speak() {

		// Creates a new engine if finish or onDestroy cleared the field.
		textToSpeech = getTextToSpeech(this, this);

		// Works as a toggle: while the engine is speaking it stops, otherwise reading starts.
		// setSpeaking receives the new state.
		boolean isSpeaking = textToSpeech.isSpeaking();

		if (!isSpeaking) {
			Stats.openTextToSpeech(this);

			HashMap<String, String> params = new HashMap<String, String>();
			// Only the body text gets this utterance id. An article without text queues no
			// utterance carrying it.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "completed");

			// The first utterance flushes the queue, the following ones are appended
			boolean queue_mode = false;

			// Each part has its HTML stripped by Jsoup before it is spoken.
			if (favorite.getHeadline() != null) {
				textToSpeech.speak(Jsoup.parse(favorite.getHeadline()).text(), TextToSpeech.QUEUE_FLUSH, null);
				queue_mode = true;
			}

			if (favorite.getSubheading() != null) {
				textToSpeech.speak(Jsoup.parse(favorite.getSubheading()).text(), queue_mode ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null);
				queue_mode = true;
			}

			if (favorite.getText() != null) {
				textToSpeech.speak(Jsoup.parse(favorite.getText()).text(), queue_mode ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, params);
			}
		} else {
			textToSpeech.stop();
		}
		setSpeaking(!isSpeaking);
	}

	protected abstract void setSpeaking(final boolean isSpeaking);

	/**
	 * onDone clears the speaking state when an utterance with an id finishes. onError only logs,
	 * so setSpeaking is not reset there.
	 */
	private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			DSLog.d(TAG, "onStart " + utteranceId);
		}

		@Override
		public void onDone(String utteranceId) {
			setSpeaking(false);
			DSLog.d(TAG, "onDone " + utteranceId);
		}

		@Override
		public void onError(String utteranceId) {
			DSLog.d(TAG, "onError " + utteranceId);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a favorite built from SQLite survives recreation, and onCreate does not rebuild
		// it.
		outState.putSerializable(SAVE_FAVORITE, favorite);
		super.onSaveInstanceState(outState);
	}

}
