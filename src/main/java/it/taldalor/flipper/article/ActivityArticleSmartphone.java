/*
 * Shows an article with native TextViews instead of a web page. onCreate binds the views and
 * routes all five buttons through one click listener. It fills each text field from the inherited
 * favorite and scales text by the font size chosen in a SettingsView panel, which calls back
 * through textSizeChanged. When the article is opened as a saved favorite, the email and favorite
 * buttons are hidden and delete is shown; otherwise it is the reverse. The ArticleWebviewEvents
 * page callbacks have empty bodies here.
 */
package it.taldalor.flipper.article;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.Utility;

public class ActivityArticleSmartphone extends AbsActivityArticle implements SettingsView.SettingsViewEvents {

    private TextView textSection;
    private TextView textHeading;
    private TextView textSubHead;
    private TextView textText;
    private TextView txtSubHeading;
    private TextView textDescription;
    private ImageButton btnDelete;
    private ImageButton btnFavorite;
    private ImageButton btnEmail;
    private ImageButton btnTextSpeech;
    private ImageButton btnFont;

    private SettingsView settingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_activity_article_smartphone);

        textHeading = (TextView) findViewById(R.id.txtHeading);
        textDescription = (TextView) findViewById(R.id.txtIssueDescription);
        textSection = (TextView) findViewById(R.id.txtSection);
        txtSubHeading = (TextView) findViewById(R.id.txtSubHeading);
        textText = (TextView) findViewById(R.id.txtText);
        textSubHead = (TextView) findViewById(R.id.txtSubHead);
        btnEmail = (ImageButton) findViewById(R.id.btn_mail);
        btnTextSpeech = (ImageButton) findViewById(R.id.btn_textspeech);
        btnFavorite = (ImageButton) findViewById(R.id.btn_favorite);
        btnFont = (ImageButton) findViewById(R.id.btn_font);
        btnDelete = (ImageButton) findViewById(R.id.btn_delete);

        // Associo ascoltatori
        btnEmail.setOnClickListener(onClickListener);
        btnTextSpeech.setOnClickListener(onClickListener);
        btnFavorite.setOnClickListener(onClickListener);
        btnFont.setOnClickListener(onClickListener);
        btnDelete.setOnClickListener(onClickListener);

        // Carico il testo negli appositi TextView
        setText(textSection, this.favorite.getSection());
        setText(textText, this.favorite.getText());
        setText(txtSubHeading, this.favorite.getSubheading());
        setText(textSubHead, this.favorite.getSubhead());
        setText(textHeading, this.favorite.getHeadline());
        setText(textDescription, this.favorite.getIssue_description());

        // Created before reloadTextSize runs at the end of onCreate, because that method reads the
        // panel's current font size.
        settingsView = new SettingsView();
        settingsView.onCreate(this);
        settingsView.setOnSettingsViewEvents(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Carica il favorito nel button
        refreshFavorite();

        // The same animation resource is used for both sides of the opening transition; finish
        // applies the matching move_out_right.
        overridePendingTransition(R.anim.move_in_right, R.anim.move_in_right);

        // Nascondo i pulsanti non utilizzabili in base al tipo di articolo
        if (isFavorite) {
            btnEmail.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        // Carico la grandezza corretta del font
        reloadTextSize();
    }

    /**
     * Rimuove eventuali BR ripetute all'inizio e alla fine del testo; se il testo è vuoto nasconde il TextView.
     */
    private void setText(TextView textView, String text) {
        // The regex removes any run of <br>, <br/> or <br /> tags, with surrounding whitespace, at
        // the very start and end, then Html.fromHtml renders the rest. Example: "
        // <br/><br>Ciao<br /> " becomes "Ciao"; tags inside the text are kept.
        if (text != null && !text.equals("null") && !text.equals("")) {
            textView.setText(Html.fromHtml(text.replaceAll("(?:^(?:\\s*<br[ ]*/*>\\s*)+|(?:\\s*<br[ ]*/*>\\s*)+$)", "").trim()));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void reloadTextSize() {
        float baseSizeSubHead = getResources().getDimension(R.dimen.sub_head);
        float baseSizeHeading = getResources().getDimension(R.dimen.heading);
        float baseSizeIssueDescription = getResources().getDimension(R.dimen.issue_description);
        // Maps the panel's font size to a multiplier: 65 gives (60 / 100) + 0.4 = 1.0, so the base
        // dimensions apply unchanged, and each step of 1 adds 0.01. The 100f divisor keeps the
        // division in floating point.
        float scale = (settingsView.getCurrentFontSize() - 5) / 100f + 0.4f;

        // Body-like fields share the issue_description base, the two subheading fields share
        // sub_head, and the headline uses heading, so their relative sizes stay fixed as the scale
        // changes.
        textDescription.setTextSize(baseSizeIssueDescription * scale);
        textSection.setTextSize(baseSizeIssueDescription * scale);
        textText.setTextSize(baseSizeIssueDescription * scale);
        textSubHead.setTextSize(baseSizeSubHead * scale);
        txtSubHeading.setTextSize(baseSizeSubHead * scale);
        textHeading.setTextSize(baseSizeHeading * scale);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled in onCreate arrives as android.R.id.home and closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshFavorite() {
        // Chooses the icon from the archive flag, so it must be called after any save or delete to
        // stay in step with it.
        if (favorite.isInArchive()) {
            btnFavorite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_btn_favorite_saved));
        } else {
            btnFavorite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_btn_favorite));
        }
    }

    @Override
    protected void setSpeaking(final boolean speaking) {
        final Drawable drawable;

        // Pause icon while speaking, play icon otherwise, so the button always shows the action a
        // tap will take.
        if (speaking) {
            drawable = ContextCompat.getDrawable(this, R.drawable.ic_btn_text_speech_pause);
        } else {
            drawable = ContextCompat.getDrawable(this, R.drawable.ic_btn_text_speech_play);
        }

        btnTextSpeech.setImageDrawable(drawable);
    }

    @Override
    public void openSettings(int y) {
        settingsView.show(y);
    }

    @Override
    public void finish() {
        super.finish();

        // Eseguo animazione closed
        overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
    }

    @Override
    public void textSizeChanged(int currentFontSize) {
        reloadTextSize();
    }

    /**
     * Closing the settings panel needs no change to these views, so nothing happens here.
     */
    @Override
    public void close() {

    }

    // OnClickListener
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view is animated before its action runs, whichever button it was.
            AnimationUtils.fadeIn(v);

            switch (v.getId()) {
                case R.id.btn_mail:
                    // Condivido via email l'articolo corrente
                    ArticleWebview.shareEmail(favorite, ActivityArticleSmartphone.this);
                    break;
                case R.id.btn_textspeech:
                    // Avvio o fermo il text speech
                    speak();
                    break;
                case R.id.btn_favorite:
                    // Salvo o rimuovo l'articolo dai preferiti
                    ArticleBuilder.saveFavorite(ActivityArticleSmartphone.this, favorite);

                    refreshFavorite();
                    break;
                case R.id.btn_font:
                    // Apro la finestra di selezione del font
                    final Point size = Utility.getScreenSize(ActivityArticleSmartphone.this);

                    // Opens the settings panel 140 (converted by AnimationUtils) above the bottom
                    // of the screen. Example: if that conversion gives 420 on a 1920-pixel-tall
                    // screen, the panel appears at 1500.
                    int position = (int) (size.y - AnimationUtils.convertDpToPixel(140));

                    settingsView.show(position);
                    break;
                case R.id.btn_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArticleSmartphone.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage("Eliminare questo articolo?");
                    // Annulla
                    builder.setNegativeButton(R.string.annulla, null);
                    // Conferma
                    builder.setPositiveButton(R.string.conferma, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes straight from the database, then closes the screen so the
                            // removed article is no longer shown.
                            ConfigurationDB.getInstance(ActivityArticleSmartphone.this).deleteFavorite(favorite);

                            finish();
                        }
                    });

                    builder.show();
                    break;
            }
        }
    };

    /**
     * These page-event callbacks do nothing here, because this screen draws no web page; mail and
     * delete are handled by the buttons above.
     */
    @Override
    public void startLoading() {

    }

    @Override
    public void completedLoading() {

    }

    @Override
    public void fullscreen() {

    }

    @Override
    public void shareEmail() {

    }

    @Override
    public void delete() {

    }
}
