package it.taldalor.flipper.models;

import it.taldalor.utility.SerializableSparseArray;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * An article as read from the issue SQLite (SQLiteTimoneHelper.loadArticle): its elements keyed
 * by element type id (see the keys in Favorite), the signature and the images.
 */
public class ArticleRaw implements Serializable {

    private int id;
    private SerializableSparseArray<String> elements = new SerializableSparseArray<>();
    private String signature;
    private LinkedList<Image> images = new LinkedList<>();

    /**
     * Elements of the same type, read in priority order, are joined one per line.
     */
    public void addElement(int type_id, String content) {
        String previous = elements.get(type_id);
        elements.put(type_id, previous == null ? content : previous + "\n" + content);
    }

    public void addImage(int priority, String path, String caption) {
        images.add(new Image(priority, path, caption));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SerializableSparseArray<String> getElements() {
        return elements;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public LinkedList<Image> getImages() {
        return images;
    }

    public static class Image implements Serializable {

        private int priority;
        private String path;
        private String caption;

        public Image(int priority, String path, String caption) {
            this.priority = priority;
            this.path = path;
            this.caption = caption;
        }

        public int getPriority() {
            return priority;
        }

        public String getPath() {
            return path;
        }

        public String getCaption() {
            return caption;
        }
    }
}
