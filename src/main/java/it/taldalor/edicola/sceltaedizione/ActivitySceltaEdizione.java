/*
 * Full-screen picker where the user chooses the current edition of the main newspaper. onCreate
 * fills a single-choice list with that newspaper's editions and highlights the one saved as
 * current. A click saves the chosen edition code and reports it to Stats as either a first choice
 * or a change, depending on the launch flag. It then closes with RESULT_OK after a short delay.
 * Both opening and closing use a fade transition.
 */
package it.taldalor.edicola.sceltaedizione;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.taldalor.DSApplication;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.AbsActivityEdicola;
import it.taldalor.gele.stats.Stats;
import it.taldalor.hydra.EditionList;
import it.taldalor.hydra.newsstand.NewsstandContainer;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FullScreenActivity;
import it.taldalor.utility.Utility;

public class ActivitySceltaEdizione extends FullScreenActivity {
    private static final String TAG = "ActivitySceltaEdizione";

    /**
     * Request code exposed for callers that start this screen for a result.
     */
    public static final int REQUEST_CODE = 20001;
    public static final String ARG_PRIMA_SCELTA = "ARG_PRIMA_SCELTA";
    public static final String ARG_RESULT = "ARG_RESULT";

    private Handler handler;
    private boolean primaScelta;

    public static Intent getIntent(@NonNull Context context) {
        return new Intent(context, ActivitySceltaEdizione.class);
    }

    /**
     * Adds the first-choice flag, which changes the title and decides which Stats event a click
     * sends; the one-argument form leaves it unset, and unset reads as false.
     */
    public static Intent getIntent(@NonNull AbsActivityEdicola context, boolean primaScelta) {
        Intent intent = getIntent(context);
        intent.putExtra(ARG_PRIMA_SCELTA, primaScelta);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        fullscreen = !Utility.isNormalScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scelta_edizione);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        ListView listView = findViewById(R.id.list_editions);

        EditionList editions = DSApplication.getInstance(this).getEditionLists();
        EditionList.Item testataPrincipale = editions.getTestataPrincipale(this);

        int selectedPosition = getCurrentEditionPosition(testataPrincipale);

        AdapterSceltaEdizione adapter = new AdapterSceltaEdizione(this,
                R.layout.activity_scelta_edizione_item,
                R.id.text_sceltaedizione,
                testataPrincipale.getEditionItems());

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        // The highlight comes from the adapter's own selected position; the ListView's checked
        // item is not set here.
        adapter.setSelectedPosition(selectedPosition);

        findViewById(R.id.btn_close).setOnClickListener(onCloseListener);

        primaScelta = getIntent().getBooleanExtra(ARG_PRIMA_SCELTA, false);

        if (primaScelta) {
            TextView title = findViewById(R.id.textSceltaEdizione);
            title.setText(R.string.scegli_edizione_first);
        }

        // Created on the thread that runs onCreate, so the delayed close posted from a click runs
        // on that same UI thread.
        handler = new Handler();

        if (fullscreen)
            hide();
    }

    @Override
    public void finish() {
        // Applies the fade on every close path, including the close button and the delayed close
        // after a pick.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns the index of the edition whose code equals the saved current code, or 0 when nothing
     * is saved or no code matches. With editions A, B, C and current B it returns 1.
     */
    private int getCurrentEditionPosition(EditionList.Item testataPrincipale) {
        String currentEdition = NewsstandContainer.getCurrentEditionCode(this);
        if (currentEdition == null)
            return 0;
        int position = 0;
        for (EditionList.EditionItem editionItem : testataPrincipale.getEditionItems()) {
            if (editionItem.getEdition().equals(currentEdition))
                return position;
            position++;
        }
        return 0;
    }

    private View.OnClickListener onCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Highlighting and saving happen at once; only closing waits.
            EditionList.EditionItem editionItem = (EditionList.EditionItem) parent.getItemAtPosition(position);
            ((AdapterSceltaEdizione)parent.getAdapter()).setSelectedPosition(position);
            DSApplication.getInstance(ActivitySceltaEdizione.this).getNewsstandContainer().saveCurrentEdition(ActivitySceltaEdizione.this, editionItem.getEdition());

            String editionCode = editionItem.getEdition();
            if (primaScelta) {
                Stats.openSelezioneEdizione(getApplicationContext(), editionCode);
            } else {
                Stats.openCambioEdizione(getApplicationContext(), editionCode);
            }

            DSLog.d(TAG, "Edition Item " + editionItem);
            // short delay so the selection highlight is visible before closing
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The result intent carries no extras, only RESULT_OK.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 250);
        }
    };
}
