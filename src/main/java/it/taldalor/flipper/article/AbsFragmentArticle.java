/*
 * Drives read-aloud of an article held by a fragment: every instance shares one static
 * TextToSpeech engine and a static flag that records that an engine once finished initializing.
 * onCreateView fetches or builds the engine, and onInit sets Italian and attaches the progress
 * listener. speak toggles between reading the article parts and stopping. onDestroyView shuts the
 * engine down and clears it, so the next view builds a fresh one. Subclasses show the playing
 * state through setSpeaking, which runs right after a toggle and again when the tagged utterance
 * finishes; setFavorite must supply the article before speak runs.
 */
package it.taldalor.flipper.article;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.utility.DSLog;

import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public abstract class AbsFragmentArticle extends Fragment implements TextToSpeech.OnInitListener, ArticleWebviewEvents {

    private static final String SAVE_FAVORITE = "SAVE_FAVORITE";
    private static final String TAG = "AbsActivityArticle";

    protected Favorite favorite;

    /**
     * Static, so every fragment of this class and its subclasses reads and replaces the same
     * engine; null means the next getTextToSpeech call creates one.
     */
    protected static TextToSpeech textToSpeech;

    /**
     * Set to true on the first successful onInit and never reset here, so later views attach the
     * listener at once, even to a newly built engine whose own init is still pending.
     */
    private static boolean initCompleted;

    /**
     * Only onDone changes state: it reports that playback ended when the utterance tagged in speak
     * finishes; start and error are only logged.
     */
    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(final String utteranceId) {
            DSLog.d(TAG, "onStart " + utteranceId);
        }

        @Override
        public void onDone(final String utteranceId) {
            setSpeaking(false);

            DSLog.d(TAG, "onDone " + utteranceId);
        }

        @Override
        public void onError(final String utteranceId) {
            DSLog.d(TAG, "onError " + utteranceId);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        DSLog.d(TAG, "onCreate");

        textToSpeech = getTextToSpeech(getContext(), this);

        // The progress listener is attached here only if an earlier onInit succeeded. On the very
        // first creation, init is still pending and onInit attaches it.
        if (initCompleted) {
            textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (textToSpeech != null) {

            try {
                // textToSpeech is non-null inside this branch, so this returns the existing engine
                // rather than building one; clearing the field afterwards makes the next view
                // create a new engine.
                getTextToSpeech(getContext(), this).shutdown();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            }

            textToSpeech = null;
        }
    }

    /**
     * Returns the shared engine, creating it on first use; onInit sets its Italian language once it
     * is bound. The listener argument is used only when a new engine is built.
     */
    protected static TextToSpeech getTextToSpeech(final Context context, final TextToSpeech.OnInitListener onInitListener) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, onInitListener);
        }

        return textToSpeech;
    }

    @Override
    public void onInit(final int status) {
        DSLog.d(TAG, "onInit " + status);

        // Any other status leaves the flag false and the engine without a language or listener.
        if (status == TextToSpeech.SUCCESS) {
            initCompleted = true;
            // The engine that creation left without a listener gets it now, with its language.
            textToSpeech.setLanguage(Locale.ITALIAN);
            textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
        }
    }

    @Override
    public void speak() {
        // Reading isSpeaking before acting decides the toggle: if it is speaking, stop; if it is
        // idle, start reading.
        final TextToSpeech textToSpeech = getTextToSpeech(getContext(), this);
        final boolean speaking = textToSpeech.isSpeaking();

        if (!speaking) {
            Stats.openTextToSpeech(getActivity());

            final HashMap<String, String> params = new HashMap<String, String>();
            // Only the body part carries this utterance id, so the listener's onDone, which clears
            // the speaking state, is tied to the end of the body; headline and subheading are
            // queued without an id.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "completed");

            // La prima parte letta svuota la coda, le successive si accodano
            boolean flushQueue = true;

            // Each part is parsed as HTML with Jsoup and reduced to its visible text. Example:
            // with a null headline, the subheading is the first part and flushes the queue, then
            // the body is added behind it.
            if (favorite.getHeadline() != null) {
                textToSpeech.speak(Jsoup.parse(favorite.getHeadline()).text(), flushQueue ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
                flushQueue = false;
            }

            if (favorite.getSubheading() != null) {
                textToSpeech.speak(Jsoup.parse(favorite.getSubheading()).text(), flushQueue ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
                flushQueue = false;
            }

            if (favorite.getText() != null) {
                textToSpeech.speak(Jsoup.parse(favorite.getText()).text(), flushQueue ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
            }
        } else {
            textToSpeech.stop();
        }

        // The state flips at once rather than waiting for the engine: stopping sets false and
        // starting sets true.
        setSpeaking(!speaking);
    }

    protected abstract void setSpeaking(final boolean speaking);

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The whole Favorite goes into the saved-state bundle under SAVE_FAVORITE; putSerializable
        // only compiles because Favorite is Serializable.
        outState.putSerializable(SAVE_FAVORITE, favorite);

        super.onSaveInstanceState(outState);
    }

    /**
     * speak dereferences this field, so it must be set before the read-aloud action is used.
     */
    public void setFavorite(final Favorite favorite) {
        this.favorite = favorite;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
