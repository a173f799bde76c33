package it.taldalor.flipper.pager;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import it.taldalor.flipper.models.Timone;
import it.taldalor.hydra.model.Bookmark;

/**
 * PagerAdapter - Crea le FlipperSurface. Una surface è un oggetto che contiene una o due pagine zoomabili
 */
public class FlipperAdapter extends PagerAdapter {

    /**
     * Il timone. Le informazioni sulle pagine da visualizzare
     */
    private Timone timone;

    /**
     * Orientamento dell'adapter: da esso il metodo getCount restituisce il numero di schermate da visualizzare
     */
    private int orientation;

    private FlipperSurface current_surface;

    private Bookmark bookmark;

    private int currentSurfacePosition = -1;

    public FlipperAdapter(Timone timone, int orientation) {
        this.timone = timone;
        this.orientation = orientation;
    }


    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }


    @Override
    public int getCount() {
        // In landscape the first screen holds page 0 alone and each later screen holds a pair. The
        // integer division makes the count size/2 + 1, so 7 pages give 4 screens (0, 1-2, 3-4,
        // 5-6).
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? timone.getPages().size() / 2 + 1 : timone.getPages().size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        int realPosition = getRealPosition(position);

        FlipperSurface flipperSurface;

        // Visualizzazione in orizzontale. La prima schermata e l'ultima pagina vengono visualizzate da sole,
        // le altre schermate mostrano pagine doppie
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            flipperSurface = new FlipperSurface(container.getContext(), timone, position, realPosition, isSinglePage(realPosition, position));
        }

        // Visualizzazione in verticale, c'è solo una pagina
        else {
            flipperSurface = new FlipperSurface(container.getContext(), timone, position, realPosition, true);
        }

        // Each new surface gets the bookmark set at this moment. setBookmark does not update
        // surfaces already built.
        flipperSurface.updateBookmark(bookmark);

        container.addView(flipperSurface);

        // The surface is both the page object and its view, which isViewFromObject relies on.
        return flipperSurface;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        FlipperSurface surface = (FlipperSurface) object;

        // ViewPager calls this repeatedly. The work runs only when the position differs from the
        // last one seen, and the previous surface is reset before the new one renders.
        if (surface != null && currentSurfacePosition != position) {

            if (current_surface != null) {
                current_surface.resetSurface();
            }

            setCurrent_surface(surface);

            surface.renderDelayed();
            surface.hidePatch();

        }

        currentSurfacePosition = position;

        super.setPrimaryItem(container, position, object);
    }

    public FlipperSurface getCurrent_surface() {
        return current_surface;
    }

    public void setCurrent_surface(FlipperSurface current_surface) {
        this.current_surface = current_surface;
    }

    /**
     * A screen is single in portrait, on the first screen, or when it starts at the last page,
     * which happens with an even page count in landscape.
     */
    public boolean isSinglePage(int realPosition, int position) {
        return orientation == Configuration.ORIENTATION_PORTRAIT || realPosition == timone.getPages().size() - 1 || position == 0;
    }

    /**
     * Maps a screen position to the index of its first page. Screen 0 stays 0, and in landscape
     * any other screen p becomes 2p - 1, so screen 3 starts at page 5.
     */
    public int getRealPosition(int position) {

        int realPosition = position;

        // Visualizzazione in orizzontale...
        // Devo tenere conto che 0 fa riferimento ad un schermata monopagina, tutte le altre
        // doppie...
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            realPosition = position * 2;

            if (position != 0) {
                realPosition = realPosition - 1;
            }

        }

        return realPosition;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The surface is destroyed before its view leaves the container.
        FlipperSurface surface = (FlipperSurface) object;
        surface.destroy();
        container.removeView(surface);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
