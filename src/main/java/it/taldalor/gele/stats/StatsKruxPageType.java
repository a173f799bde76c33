/*
 * Maps each tracked page kind to the pagetype string that StatsKrux.trackPageChange puts into its
 * page-view bundle.
 */
package it.taldalor.gele.stats;

public enum StatsKruxPageType {
    HOMEPAGE("homepage"),
    ARTICLE("dettaglio_articolo_carta"),
    PHOTOGALLERY("dettaglio_foto"),
    VIDEO("dettaglio_video");

    private final String pageType;

    StatsKruxPageType(String type) {
        this.pageType = type;
    }

    String getPageType() {
        return pageType;
    }


}
