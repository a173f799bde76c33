/*
 * Base of the clickable areas of a page. The fractional box, page, id, priority and jump flag come
 * from the issue database through the setters. A screen later stores the pixel box, and checkClick
 * tests touches against it. GeometryElement and GeometryJump add their own fields on top.
 */
package it.taldalor.flipper.models.geometry;

import java.io.Serializable;

/**
 * An area of a page read from the issue SQLite (SQLiteTimoneHelper.loadGeometry). x, y, width and
 * height are fractions of the page size; the real_* values are screen pixels set by FlipperSurface.
 */
public abstract class Geometry implements Serializable {

    private int id;
    private int priority;
    private boolean jump;
    private int page;
    private double x;
    private double y;
    private double width;
    private double height;

    /**
     * Pixel box; all four stay 0 until set, and until then checkClick matches only the point
     * (0,0).
     */
    private int real_x;
    private int real_y;
    private int real_width;
    private int real_height;

    /**
     * True when the point, in the surface's pixels, falls inside the area.
     */
    public boolean checkClick(int x, int y) {
        // Edges are inclusive: real_x 50 with real_width 100 accepts x from 50 to 150, and x 151
        // misses.
        return x >= real_x && x <= real_x + real_width && y >= real_y && y <= real_y + real_height;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isJump() {
        return jump;
    }

    public void setJump(boolean jump) {
        this.jump = jump;
    }

    /**
     * The 1-based number of the page the area is on.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setReal_x(int real_x) {
        this.real_x = real_x;
    }

    public void setReal_y(int real_y) {
        this.real_y = real_y;
    }

    public void setReal_width(int real_width) {
        this.real_width = real_width;
    }

    public void setReal_height(int real_height) {
        this.real_height = real_height;
    }
}
