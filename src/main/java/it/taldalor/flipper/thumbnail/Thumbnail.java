/*
 * A full-screen page picker that gets a Timone and the current page from the launching Intent and
 * shows the pages as a horizontal strip sliding up from the bottom. It returns the chosen page
 * number as the activity result. A thumbnail tap travels from ThumbnailViewHolder through
 * ThumbnailAdapter to onThumbnailClick here, which adjusts the position for landscape spreads and
 * calls openPage. openPage and closeActivity share the closing flag, so only the first exit
 * request runs its hide animation and delayed finish. Back or a tap outside the strip cancels.
 */
package it.taldalor.flipper.thumbnail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Section;
import it.taldalor.flipper.models.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;

public class Thumbnail extends AppCompatActivity implements IThumbnailEvents
{
    public static final String ARG_CURRENT_PAGE = "ARG_CURRENT_PAGE";
    private static final String ARG_TIMONE = "ARG_TIMONE";
    public static final int REQUEST_CODE = 1030;

    private RecyclerView recyclerThumb;
    private Handler handler;
    private ThumbnailAdapter thumbnailAdapter;
    private int currentPage;
    /**
     * Set by the first openPage or closeActivity call. Later calls see it and do nothing, so
     * setResult and finish are scheduled only once.
     */
    private boolean closing = false;

    /**
     * Must be launched for a result: the caller receives RESULT_OK with ARG_CURRENT_PAGE set to
     * the chosen page number, or RESULT_CANCELED. The Timone travels as a Serializable extra.
     */
    public static void startActivity(Activity activity, Timone timone, int currentPage)
    {
        Intent i = new Intent(activity, Thumbnail.class);
        i.putExtra(ARG_TIMONE, timone);
        i.putExtra(ARG_CURRENT_PAGE, currentPage);
        activity.startActivityForResult(i, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        handler = new Handler();

        setContentView(R.layout.activity_flipper_thumbnail);

        recyclerThumb = findViewById(R.id.thumbnail_recyclerview);

        Timone timone = (Timone)getIntent().getSerializableExtra(ARG_TIMONE);
        // Defaults to 0 when the extra is absent. It serves both as the highlighted item and as
        // the first scroll position.
        currentPage = getIntent().getIntExtra(ARG_CURRENT_PAGE, 0);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailAdapter = new ThumbnailAdapter();

        recyclerThumb.setLayoutManager(linearLayoutManager);

        thumbnailAdapter.setDataSet(timone);
        thumbnailAdapter.setSelectedPage(currentPage);
        thumbnailAdapter.setThumbnailEvents(this);

        recyclerThumb.setAdapter(thumbnailAdapter);
        recyclerThumb.scrollToPosition(currentPage);

        // show animation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slides the strip in from below by the thumb_height dimension, 250 ms after
                // creation.
                AnimationUtils.showBottom(recyclerThumb, getResources().getDimension(R.dimen.thumb_height));
            }
        }, 250);

        findViewById(R.id.thumbnail_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    private void openPage(final Page p, final int position) {

        if(!closing) {

            closing = true;
            // Highlights and scrolls to the tapped position while the strip hides, before the
            // result is delivered 250 ms later.
            thumbnailAdapter.setSelectedPage(position);
            thumbnailAdapter.notifyDataSetChanged();
            recyclerThumb.smoothScrollToPosition(position);
            AnimationUtils.hideBottom(recyclerThumb, getResources().getDimension(R.dimen.thumb_height));

            // return the chosen page once the hide animation has run
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    // The result is the page's own pgnum parsed as an int, not the adapter
                    // position. For example, pgnum "5" arrives as position 4, may be mapped to 3
                    // in landscape, and still returns 5. A non-numeric pgnum throws here.
                    i.putExtra(ARG_CURRENT_PAGE, Integer.parseInt(p.getPgnum()));
                    setResult(RESULT_OK, i);
                    finish();
                }
            }, 250);
        }
    }

    private void closeActivity()
    {
        if(!closing) {

            closing = true;
            AnimationUtils.hideBottom(recyclerThumb, getResources().getDimension(R.dimen.thumb_height));

            // close once the hide animation has run
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
            }, 250);
        }
    }

    @Override
    protected void onDestroy() {

        // Drops pending show, finish or cancel callbacks so they cannot run against the cleared
        // views.
        handler.removeCallbacksAndMessages(null);
        recyclerThumb.setAdapter(null);
        recyclerThumb = null;

        thumbnailAdapter.setDataSet(null);
        thumbnailAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        closeActivity();
    }

    /**
     * Required by IThumbnailEvents. This screen only wires ThumbnailAdapter, which never forwards
     * section clicks.
     */
    @Override
    public void onSectionClick(Section section, int position)
    {
    }

    @Override
    public void onThumbnailClick(Page page, int position)
    {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // in landscape, an even non-zero position is mapped to the previous position of its spread
        if(isLandscape && position % 2 == 0 && position != 0) {
            position--;
        }

        // Taps that resolve to the current page are ignored. For example, in landscape with
        // currentPage 3, tapping position 4 maps to 3 and nothing happens.
        if(currentPage != position) {
            openPage(page, position);
        }
    }
}
