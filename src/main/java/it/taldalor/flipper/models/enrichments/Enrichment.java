/*
 * Turns the enrichment JSON of an issue into Enrichment objects and later tests taps against them.
 * parse builds each object with its page-relative box and its EnrichmentItem list. A screen then
 * stores pixel bounds, icon bounds and clickable_area through the setters, and checkClick answers
 * from those. The fractional fields are fixed once parsed. The pixel fields stay 0 until they are
 * set, so checkClick only means something after the icon bounds and clickable_area have been
 * stored.
 */
package it.taldalor.flipper.models.enrichments;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link, gallery or video placed on a page. x, y, width and height are fractions of the page
 * size; the real_* values and the icon bounds are screen pixels set by FlipperSurfaceEnrichment.
 */
public class Enrichment implements Serializable {

    private String page;
    private String type_name;
    private double x;
    private double y;
    private double width;
    private double height;
    /**
     * Filled in JSON order by parse. getItems hands out this same list, so changes a caller makes
     * to it show here as well.
     */
    private LinkedList<EnrichmentItem> items = new LinkedList<>();

    /**
     * Screen pixels; real_x and real_y are read back through getLeft and getTop, and all of these
     * stay 0 until their setters run.
     */
    private int real_x;
    private int real_y;
    private int real_width;
    private int real_height;
    private int icon_left;
    private int icon_top;
    private int icon_right;
    private int icon_bottom;
    /**
     * Side, in pixels, of the square around the icon centre that also counts as a hit; at the
     * default 0 it adds only the centre point.
     */
    private int clickable_area;

    /**
     * Reads the body of Hydra's act=enrichment: every enrichment of the issue. Example:
     * <pre>
     * {
     *   "enrichment": [
     *     { "page": "1", "type_name": "LINK",
     *       "x": 0.10, "y": 0.70, "width": 0.30, "height": 0.10,
     *       "items": [ { "url": "https://download.newspaper.example/files/quotidiano/20240115/nazionale/3/enrichments/link.html" } ] },
     *     { "page": "2", "type_name": "GALLERY",
     *       "x": 0.50, "y": 0.20, "width": 0.40, "height": 0.30,
     *       "items": [ { "url": "https://download.newspaper.example/files/quotidiano/20240115/nazionale/3/enrichments/g1.jpg" },
     *                  { "url": "https://download.newspaper.example/files/quotidiano/20240115/nazionale/3/enrichments/g2.jpg" } ] },
     *     { "page": "2", "type_name": "VIDEO",
     *       "x": 0.10, "y": 0.10, "width": 0.30, "height": 0.20,
     *       "items": [ { "url": "https://download.newspaper.example/files/quotidiano/20240115/nazionale/3/enrichments/video.mp4" } ] }
     *   ]
     * }
     * </pre>
     * page is the 1-based page number as a string; type_name is LINK, GALLERY or VIDEO (exact
     * case); x, y, width, height are fractions of the page (0..1); each item's url is a whole URL
     * (the link opened, the gallery image shown, the video played). A body that does not parse
     * gives the enrichments read up to that point.
     */
    public static Vector<Enrichment> parse(String json) {
        // Never null: an empty or unreadable body gives an empty Vector.
        Vector<Enrichment> enrichments = new Vector<>();
        try {
            // Throws JSONException when the key is missing or is not an array, and the catch then
            // returns the empty Vector.
            JSONArray jEnrichments = new JSONObject(json).getJSONArray("enrichment");
            for (int i = 0; i < jEnrichments.length(); i++) {
                JSONObject jEnrichment = jEnrichments.getJSONObject(i);
                Enrichment enrichment = new Enrichment();
                // A missing or mistyped field here throws and ends the whole parse; the enrichment
                // being built is dropped, and later ones are never read.
                enrichment.page = jEnrichment.getString("page");
                enrichment.type_name = jEnrichment.getString("type_name");
                enrichment.x = jEnrichment.getDouble("x");
                enrichment.y = jEnrichment.getDouble("y");
                enrichment.width = jEnrichment.getDouble("width");
                enrichment.height = jEnrichment.getDouble("height");
                JSONArray jItems = jEnrichment.getJSONArray("items");
                for (int j = 0; j < jItems.length(); j++) {
                    // A bad item throws out of EnrichmentItem.parse, so its enrichment is not
                    // added either.
                    enrichment.items.add(EnrichmentItem.parse(jItems.getJSONObject(j)));
                }
                // Added only once all fields and items have been read, so the result never holds a
                // half-filled enrichment.
                enrichments.add(enrichment);
            }
        } catch (JSONException e) {
            // Only logged: the caller cannot tell a partial list from a complete one.
            e.printStackTrace();
        }
        return enrichments;
    }

    /**
     * True when the point falls on the icon, or within a square of clickable_area pixels centred
     * on it.
     */
    public boolean checkClick(int x, int y) {
        // Integer midpoint, rounded down, e.g. left 100 and right 141 give 120.
        int center_x = (icon_left + icon_right) / 2;
        int center_y = (icon_top + icon_bottom) / 2;
        // Integer division drops the odd pixel: a clickable_area of 61 gives a half of 30.
        int half = clickable_area / 2;
        boolean inIcon = x >= icon_left && x <= icon_right && y >= icon_top && y <= icon_bottom;
        // Example: icon 100..140 by 200..240 with clickable_area 60 gives centre (120,220) and
        // area 90..150 by 190..250, so (145,245) misses the icon but still hits.
        boolean inArea = x >= center_x - half && x <= center_x + half && y >= center_y - half && y <= center_y + half;
        return inIcon || inArea;
    }

    public int getItemCount() {
        return items.size();
    }

    public EnrichmentItem getItem(int position) {
        return items.get(position);
    }

    public LinkedList<EnrichmentItem> getItems() {
        return items;
    }

    public String getPage() {
        return page;
    }

    public String getType_name() {
        return type_name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getLeft() {
        return real_x;
    }

    public int getTop() {
        return real_y;
    }

    public void setReal_x(int real_x) {
        this.real_x = real_x;
    }

    public void setReal_y(int real_y) {
        this.real_y = real_y;
    }

    public int getReal_width() {
        return real_width;
    }

    public void setReal_width(int real_width) {
        this.real_width = real_width;
    }

    public int getReal_height() {
        return real_height;
    }

    public void setReal_height(int real_height) {
        this.real_height = real_height;
    }

    public int getIcon_left() {
        return icon_left;
    }

    public void setIcon_left(int icon_left) {
        this.icon_left = icon_left;
    }

    public int getIcon_top() {
        return icon_top;
    }

    public void setIcon_top(int icon_top) {
        this.icon_top = icon_top;
    }

    public int getIcon_right() {
        return icon_right;
    }

    public void setIcon_right(int icon_right) {
        this.icon_right = icon_right;
    }

    public int getIcon_bottom() {
        return icon_bottom;
    }

    public void setIcon_bottom(int icon_bottom) {
        this.icon_bottom = icon_bottom;
    }

    public void setClickable_area(int clickable_area) {
        this.clickable_area = clickable_area;
    }
}
