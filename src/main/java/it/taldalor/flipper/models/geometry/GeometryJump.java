/*
 * Adds the target page to a Geometry area.
 */
package it.taldalor.flipper.models.geometry;

/**
 * An area that continues an article on another page (to_page, 1-based).
 */
public class GeometryJump extends Geometry {

    private int to_page;

    public int getTo_page() {
        return to_page;
    }

    public void setTo_page(int to_page) {
        this.to_page = to_page;
    }
}
