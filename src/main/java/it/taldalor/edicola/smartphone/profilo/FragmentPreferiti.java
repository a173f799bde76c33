/*
 * Shows the user's saved favorites in a list and reads them aloud with the platform TextToSpeech
 * engine. The list is loaded from ConfigurationDB into AdapterPreferiti on view creation and again
 * on every resume. A tap on a row opens the article and stops any reading. Reading starts from the
 * action-bar speak item and is then driven by a bottom toolbar with play/pause, stop, previous and
 * next buttons. The utterance listener tracks which favorite is being spoken and when the last one
 * finishes. Its callbacks reach the adapter and toolbar only through handler posts.
 */
package it.taldalor.edicola.smartphone.profilo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.SimpleDividerItemDecoration;
import it.taldalor.edicola.R;
import it.taldalor.edicola.smartphone.ActivityProfilo;
import it.taldalor.edicola.smartphone.profilo.preferiti.AdapterPreferiti;
import it.taldalor.flipper.article.AbsActivityArticle;
import it.taldalor.gele.GifSpeech;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.DSLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.jsoup.Jsoup;

public class FragmentPreferiti extends Fragment implements AdapterPreferiti.OnClick, TextToSpeech.OnInitListener {

	private AdapterPreferiti adapterPreferiti;

	private TextView errorMessage;

	/**
	 * Set on a row tap and cleared in onResume, so repeated taps open only one article until the
	 * user comes back.
	 */
	private boolean openingFavorite = false;

	/**
	 * Text-To-Speech
	 */
	protected static TextToSpeech textToSpeech;

	private boolean initCompleted = false;

	private Handler handler;

	private String currentId;

	private View toolbarBottom;

	private ImageView btnPause;

	private View btnClose;

	private View btnNext;

	private View btnPrev;

	/**
	 * Drives toolbar visibility in updateToolbarBottom; set by the speak menu item, cleared by
	 * stop, by a row tap and when the "_LAST" utterance ends.
	 */
	private boolean toolbarVisible;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AnimationUtils.fadeIn(v);
			int id = v.getId();
			TextToSpeech textToSpeech = getTextToSpeech(getContext(), FragmentPreferiti.this);
			// Pausing stops the engine but keeps the adapter's current id, so play restarts that
			// favorite from its headline rather than from where it stopped.
			if (id == R.id.btn_pause) {
				if (textToSpeech.isSpeaking()) {
					stopSpeech();
				} else {
					speak(adapterPreferiti.getCurrentId());
				}
				updateToolbarBottom();
			}
			else if (id == R.id.btn_stop) {
				stop();
			} else if (id == R.id.btn_back) {
				nextFavorite(-1);
			} else if (id == R.id.btn_forward) {
				nextFavorite(1);
			}
		}
	};

	/**
	 * Utterance ids have the form "<favoriteId>_<PART>[_LAST]".
	 */
	private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

		@Override
		public void onDone(String utteranceId) {
			// When a "_TEXT" utterance ends, that favorite is finished, so the current id becomes
			// -1 until the next favorite's onStart sets it.
			setCurrentId(!isCompleted(utteranceId) ? getId(utteranceId) : "-1");
			checkLast(utteranceId);
			updateToolbarBottomAsync();
			DSLog.d("ContentValues", "onDone " + utteranceId );
		}

		@Override
		public void onError(String utteranceId) {
			setCurrentId(!isCompleted(utteranceId) ? getId(utteranceId) : "-1");
			checkLast(utteranceId);
			updateToolbarBottomAsync();
			DSLog.d("ContentValues", "onError " + utteranceId );
		}

		@Override
		public void onStart(String utteranceId) {
			setCurrentId(getId(utteranceId));
			DSLog.d("ContentValues", "onStart " + utteranceId );
			updateToolbarBottomAsync();
		}

		private String getId(String utteranceId) {
			return utteranceId.split("_")[0];
		}

		private void checkLast(String utteranceId) {
			// Only the final text utterance carries a third part; for example "12_TEXT_LAST"
			// splits into three pieces, so reading is over and the toolbar is hidden.
			boolean isLast = utteranceId.split("_").length > 2;
			toolbarVisible = !isLast;
		}

		private boolean isCompleted(String utteranceId) {
			return utteranceId.split("_")[1].equals("TEXT");
		}

	};

	private MenuItem menuToSpeech;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be ActivityProfilo, or the cast throws.
		ActionBar actionBar = ((ActivityProfilo) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.preferiti);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preferiti, container, false);
		errorMessage = view.findViewById(R.id.error_message);

		toolbarBottom = view.findViewById(R.id.toolbar_bottom);
		adapterPreferiti = new AdapterPreferiti();

		btnPause = view.findViewById(R.id.btn_pause);
		btnClose = view.findViewById(R.id.btn_stop);
		btnPrev = view.findViewById(R.id.btn_back);
		btnNext = view.findViewById(R.id.btn_forward);

		RecyclerView rvPreferiti = view.findViewById(R.id.recyclerPreferiti);
		rvPreferiti.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
		rvPreferiti.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

		rvPreferiti.setAdapter(adapterPreferiti);

		btnPause.setOnClickListener(onClickListener);
		btnClose.setOnClickListener(onClickListener);
		btnNext.setOnClickListener(onClickListener);
		btnPrev.setOnClickListener(onClickListener);

		reloadList();

		// Created here so the engine starts initialising before the user asks for speech.
		textToSpeech = getTextToSpeech(getContext(), this);

		// Created on the main thread, so posts from utterance callbacks run on the UI thread.
		handler = new Handler();

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Stop Text-To-Speech
	 */
	private void stopSpeech() {
		textToSpeech.stop();
		adapterPreferiti.setSpeaking(false);
		adapterPreferiti.notifyDataSetChanged();
	}

	/**
	 * Unlike stopSpeech, this also forgets the current favorite and hides the toolbar, so the next
	 * play starts from the first favorite.
	 */
	private void stop() {
		adapterPreferiti.setCurrentId(-1);
		textToSpeech.stop();
		toolbarVisible = false;
		updateToolbarBottom();
	}

	/**
	 * @param offset next or previous favorite
	 */
	private void nextFavorite(int offset) {
		int currentId = adapterPreferiti.getCurrentId();
		textToSpeech.stop();
		// findFavoritePosition() returns -1 when no favorite is current: then both directions
		// read from the first one.
		int currentPosition = findFavoritePosition(currentId);
		// For example, with three favorites and the current one at position 0, offset -1 gives -1,
		// which is out of range, so reading stops. At position 2, offset 1 gives 3 and also stops.
		int newPosition = currentPosition + offset;
		if ((newPosition >= 0 && newPosition < adapterPreferiti.getFavorites().size()) || currentPosition == -1) {
			speak(adapterPreferiti.getFavorites().get(Math.max(newPosition, 0)).getID());
		}
		else {
			stop();
		}
	}

	/**
	 * @param id id
	 * @return position
	 */
	private int findFavoritePosition(int id) {
		for (int i = 0; i < adapterPreferiti.getFavorites().size(); i++) {
			Favorite favorite = adapterPreferiti.getFavorites().get(i);
			if (favorite.getID() == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btn_speak) {
			TextToSpeech textToSpeech = getTextToSpeech(getContext(), this);
			if (!textToSpeech.isSpeaking()) {
				if (!toolbarVisible) {
					toolbarBottom.setVisibility(View.VISIBLE);
					toolbarVisible = true;
					speak(adapterPreferiti.getCurrentId());
				}
			}
		} else if (item.getItemId() == android.R.id.home) {
			destroyTextToSpeech();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Destroy TTS
	 */
	private void destroyTextToSpeech() {
		try {
			if(textToSpeech != null) {
				textToSpeech.stop();
				textToSpeech.shutdown();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			textToSpeech = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_favorites, menu);
		Drawable drawable = menu.getItem(0).getIcon();
		if (drawable != null) {
			drawable.mutate();
			drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.blueBg), PorterDuff.Mode.SRC_ATOP);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		this.menuToSpeech = menu.findItem(R.id.btn_speak);
		// The speak item is offered only when there is at least one favorite to read.
		menuToSpeech.setVisible(adapterPreferiti != null && adapterPreferiti.getItemCount() > 0);
		super.onPrepareOptionsMenu(menu);
	}

	private void reloadList() {
		if (adapterPreferiti != null) {
			LinkedList<Favorite> list = ConfigurationDB.getInstance(getContext()).loadFavorites();
			// On an empty result, the adapter is emptied and the error message is shown.
			if (list != null && list.size() > 0) {
				adapterPreferiti.setFavorites(list);
				// The click callback is attached only when the list has rows.
				adapterPreferiti.setOnClick(this);

				errorMessage.setVisibility(View.GONE);
			} else {
				adapterPreferiti.setFavorites(list);
				errorMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadList();
		openingFavorite = false;
	}

	@Override
	public void onItemClick(int position) {
		if (!openingFavorite) {
			openingFavorite = true;
			Favorite favorite = adapterPreferiti.getFavorites().get(position);
			startActivity(AbsActivityArticle.getIntent(getContext(), favorite, true));
			adapterPreferiti.setSpeaking(false);
			adapterPreferiti.setCurrentId(-1);
			destroyTextToSpeech();
			toolbarVisible = false;
			updateToolbarBottom();
		}
	}

	private TextToSpeech getTextToSpeech(Context context, TextToSpeech.OnInitListener onInitListener) {
		// A fresh engine is built whenever the shared one was destroyed. The listener is
		// re-attached on every call, so a rebuilt engine always reports to this fragment.
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(context, onInitListener);
			textToSpeech.setLanguage(Locale.ITALIAN);
		}
		textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
		return textToSpeech;
	}

	/**
	 * Queues the favorites starting from currentId (-1 starts from the first one).
	 */
	private void speak(int currentId) {
		TextToSpeech textToSpeech = getTextToSpeech(getContext(), this);
		int index = 0;
		boolean matching;
		// The first queued utterance flushes whatever the engine was saying; every later one is
		// appended.
		int addMode = TextToSpeech.QUEUE_FLUSH;
		matching = currentId == -1;
		// One map is reused; each put overwrites the utterance id before its speak call.
		HashMap<String, String> map = new HashMap<>();
		for (Favorite favorite : adapterPreferiti.getFavorites()) {
			index ++;
			// Once the start favorite is found, matching stays true, so it and every favorite
			// after it are queued. For favorites 7, 9 and 12, speak(9) queues 9 and 12, ending
			// with "12_TEXT_LAST". An id that matches none queues nothing.
			matching = matching || currentId == favorite.getID();
			if (matching) {
				// One start of reading is one event, not one per favorite queued.
				if (addMode == TextToSpeech.QUEUE_FLUSH)
					Stats.openTextToSpeech(getActivity());
				adapterPreferiti.setSpeaking(true);
				if (favorite.getHeadline() != null) {
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, favorite.getID() + "_HEADLINE");
					// Fields hold HTML; Jsoup reduces them to plain text before speaking.
					textToSpeech.speak(Jsoup.parse(favorite.getHeadline()).text(), addMode, map);
					addMode = TextToSpeech.QUEUE_ADD;
				}
				if (favorite.getSubheading() != null) {
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, favorite.getID() + "_SUBHEADING");
					textToSpeech.speak(Jsoup.parse(favorite.getSubheading()).text(), addMode, map);
					addMode = TextToSpeech.QUEUE_ADD;
				}
				if (favorite.getText() != null) {
					String idLast = "";
					// index counts from 1, so it equals the list size only on the final favorite.
					if (index == adapterPreferiti.getFavorites().size()) {
						idLast = "_LAST";
					}
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, favorite.getID() + "_TEXT" + idLast);
					String text = Jsoup.parse(favorite.getText()).text();
					textToSpeech.speak(text, addMode, map);
					addMode = TextToSpeech.QUEUE_ADD;
				}
			}
		}
	}
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			initCompleted = true;
			// A language set before the engine is ready is ignored.
			if (textToSpeech != null)
				textToSpeech.setLanguage(Locale.ITALIAN);
		}
	}

	public void setCurrentId(final String currentId) {
		// Utterance callbacks can arrive off the main thread, so the adapter change is posted to
		// the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapterPreferiti.setCurrentId(Integer.parseInt(currentId));
			}
		});
		this.currentId = currentId;
	}

	/**
	 * Same reason as setCurrentId: toolbar views are touched only on the main thread.
	 */
	private void updateToolbarBottomAsync() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateToolbarBottom();
			}
		});
	}

	private void updateToolbarBottom() {
		TextToSpeech textToSpeech = getTextToSpeech(getContext(), this);
		// The button shows pause while the engine is speaking and play otherwise.
		if (textToSpeech.isSpeaking()) {
			btnPause.setImageResource(R.drawable.ic_btn_text_speech_pause);
		}else {
			btnPause.setImageResource(R.drawable.ic_btn_text_speech_play);
		}
		if (!toolbarVisible) {
			toolbarBottom.setVisibility(View.GONE);
		}else {
			toolbarBottom.setVisibility(View.VISIBLE);
		}

	}
	@Override
	public void onDestroyView() {
		destroyTextToSpeech();
		GifSpeech.destroy();
		// Drops pending posts so queued runnables do not touch the adapter and views after the
		// view is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

}
