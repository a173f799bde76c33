/*
 * Overlay panel with a SeekBar that sets the article font size. onCreate must run first: it
 * inflates the panel into the activity's decor view, hidden, and restores the saved size. Each
 * seek change reports an offset from DEFAULT_FONT_SIZE to SettingsViewEvents and saves to the
 * default SharedPreferences once changes stop for one second. show places the panel below a top
 * margin, and tapping it calls hide, which notifies close. The listener must be set before any
 * seek change or hide.
 */
package it.taldalor.flipper.article;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.content.SharedPreferencesCompat;

import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

public class SettingsView implements SeekBar.OnSeekBarChangeListener {

  /**
   * Midpoint of the bar, whose maximum is twice this (10), so reported offsets range from -5 to
   * +5.
   */
  public static final int DEFAULT_FONT_SIZE = 5;
  private static final String SAVE_CURRENT_FONTSIZE = "SAVE_CURRENT_FONTSIZE";
  private static final String TAG = "SettingsView";
  private SettingsViewEvents onSettingsViewEvents;
  private View view;
  private boolean isVisible = false;
  private SeekBar progressText;
  private int currentFontSize;
  private Handler handler;

  public void onCreate(final Activity activity) {
    handler = new Handler(activity.getMainLooper());
    final ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
    view = LayoutInflater.from(activity).inflate(R.layout.activity_article_settings, parent, false);
    parent.addView(view);
    view.setVisibility(View.GONE);
    progressText = view.findViewById(R.id.progressText);
    // Runs before the seek listener is registered, so restoring the saved progress neither reports
    // a change nor schedules a save.
    loadFontSize();
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
      }
    });
    progressText.setOnSeekBarChangeListener(this);
  }

  public void loadFontSize() {
    currentFontSize = PreferenceManager.getDefaultSharedPreferences(view.getContext()).getInt(SAVE_CURRENT_FONTSIZE, DEFAULT_FONT_SIZE);
    progressText.setProgress(currentFontSize);
    progressText.setMax(DEFAULT_FONT_SIZE * 2);
  }

  public void setOnSettingsViewEvents(SettingsViewEvents onSettingsViewEvents) {
    this.onSettingsViewEvents = onSettingsViewEvents;
  }

  /**
   * y is a top margin in pixels. The panel fills the window below it.
   */
  public void show(int y) {
    view.setVisibility(View.VISIBLE);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    params.setMargins(0, y, 0, 0);
    view.setLayoutParams(params);
    view.requestLayout();
  }

  public void hide() {
    onSettingsViewEvents.close();
    view.setVisibility(View.GONE);
  }

  /**
   * Saves at once and cancels the pending delayed save. That save would otherwise run after view
   * is null and only log an error.
   */
  public void onDestroy() {
    saveFontSize();
    handler.removeCallbacksAndMessages(null);
    handler = null;
    view = null;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    currentFontSize = seekBar.getProgress();
    // The offset sent is relative to the default, so progress 8 gives +3.
    onSettingsViewEvents.textSizeChanged(currentFontSize - DEFAULT_FONT_SIZE);

    // Debounce: each change cancels the earlier pending save. Moves at 0, 300 and 600 ms give one
    // save at 1600 ms.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        saveFontSize();
      }
    }, 1000);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }

  /**
   * apply writes in the background. Any failure, including a null view, is only logged.
   */
  public void saveFontSize() {
    try {
      SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
      pref.putInt(SAVE_CURRENT_FONTSIZE, currentFontSize);
      SharedPreferencesCompat.EditorCompat.getInstance().apply(pref);
      DSLog.d(TAG, "Salvato dimensione font " + currentFontSize);
    } catch (Exception e) {
      DSLog.e(TAG, "Errore durante il salvataggio delle dimensioni del font");
    }
  }

  public int getCurrentFontSize() {
    return currentFontSize;
  }

  public interface SettingsViewEvents {
    void textSizeChanged(int size);

    void close();
  }
}
