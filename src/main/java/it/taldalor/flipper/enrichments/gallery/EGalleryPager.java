package it.taldalor.flipper.enrichments.gallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the gallery screen (layout activity_egallery, id gallery_pager).
 */
public class EGalleryPager extends ViewPager {

    public EGalleryPager(Context context) {
        super(context);
    }

    public EGalleryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
