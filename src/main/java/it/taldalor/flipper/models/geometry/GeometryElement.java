/*
 * Ties an area of a page to an article, through articleId and element, on top of the shared
 * Geometry fields.
 */
package it.taldalor.flipper.models.geometry;

/**
 * The area of one element (text, signature or image) of an article.
 */
public class GeometryElement extends Geometry {

    private int articleId;
    private int element;

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int element) {
        this.element = element;
    }
}
