/*
 * Shows the items of the Enrichment passed in the intent as a swipeable gallery on a full-screen
 * activity. The items go straight into an EGalleryAdapter set on the EGalleryPager; an enrichment
 * with no items finishes the activity at once. The close button and the back key both end it
 * through chiudiMaschera.
 */
package it.taldalor.flipper.enrichments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import it.taldalor.flipper.enrichments.gallery.EGalleryAdapter;
import it.taldalor.flipper.enrichments.gallery.EGalleryPager;
import it.taldalor.flipper.models.enrichments.Enrichment;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.FullScreenActivity;

public class EGallery extends FullScreenActivity {

    private static final String TAG = "EGallery";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Callers must put a Serializable Enrichment under "enrichment"; without it this is null
        // and getItemCount() below throws.
        Enrichment enrichment = (Enrichment) intent.getSerializableExtra("enrichment");
        setContentView(R.layout.activity_egallery);
        // Zero items: finish and return before any view is looked up.
        if (enrichment.getItemCount() == 0) {
            finish();
            return;
        }
        enrichment.getItem(0).getUrl();
        ImageView btn_close = (ImageView) findViewById(R.id.btn_close);
        EGalleryPager galleryPager = (EGalleryPager) findViewById(R.id.gallery_pager);
        EGalleryAdapter adapter = new EGalleryAdapter(enrichment.getItems());
        galleryPager.setAdapter(adapter);
        btn_close.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // The fade is started on the button just before
                                             // finish().
                                             Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_in);
                                             v.startAnimation(animation);
                                             chiudiMaschera();
                                         }
                                     }
        );
        hide();
    }

    @Override
    public void onBackPressed() {
        chiudiMaschera();
    }

    /**
     * Single exit for the close button and back; it only finishes the activity.
     */
    private void chiudiMaschera() {
        finish();
    }

}
