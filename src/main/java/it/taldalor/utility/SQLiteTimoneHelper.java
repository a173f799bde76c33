/*
 * Reads an edition's SQLite database by file path: full-text article search, an article's page,
 * its elements, signature and images, and the page geometry of elements and jumps. Every method
 * opens its own connection with NO_LOCALIZED_COLLATORS and closes it before returning. The helpers
 * called from searchArticles and loadArticle open a second connection to the same file while the
 * caller's is still open. Results come back in the priority or page order set by each query's
 * ORDER BY.
 */
package it.taldalor.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.taldalor.flipper.models.ArticleRaw;
import it.taldalor.flipper.models.geometry.Geometry;
import it.taldalor.flipper.models.geometry.GeometryElement;
import it.taldalor.flipper.models.geometry.GeometryJump;
import it.taldalor.hydra.model.Favorite;

import java.util.LinkedList;

public class SQLiteTimoneHelper {



    private final static String TAG = "SQLiteTimoneHelper";

    /**
     * Runs an FTS MATCH with the query bound as a parameter and turns each hit, in page order,
     * into a Favorite carrying the article's text fields and the path of its first image. A row
     * that fails to read is skipped and the rest are kept; no hits or a rejected query give an
     * empty list, never null.
     */
    public static LinkedList<Favorite> searchArticles(String fileDb, String query){

        LinkedList<Favorite> articlesList = new LinkedList<>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM article_fts WHERE article_fts MATCH(?) ORDER BY page ASC;", new String[] { String.valueOf(query) });

            if (cursor.moveToFirst()) {
                do {

                    try {

                        // READ ARTICLES
                        Favorite favorite = new Favorite();

                        favorite.setArticle_id(cursor.getInt(cursor.getColumnIndex("article_id")));
                        favorite.setHeadline(cursor.getString(cursor.getColumnIndex("headline")));
                        favorite.setSubhead(cursor.getString(cursor.getColumnIndex("subhead")));
                        favorite.setSubheading(cursor.getString(cursor.getColumnIndex("subheading")));
                        favorite.setText(cursor.getString(cursor.getColumnIndex("text")));
                        favorite.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                        favorite.setPage_number(cursor.getInt(cursor.getColumnIndex("page")));

                        // ADD
                        articlesList.add(favorite);

                        // ADD THUMBNAIL
                        favorite.setPathImage(getFirstImage(fileDb, favorite.getArticle_id()));


                    }catch(Exception e){
                        e.printStackTrace();
                    }

                } while(cursor.moveToNext());

            }
        } catch (SQLiteException e) {
            // Text the full-text syntax rejects, such as a quote opened while a phrase is being
            // typed, finds nothing.
            e.printStackTrace();
        } finally {
            db.close();
            if (cursor != null)
                cursor.close();
        }

        return articlesList;
    }



    /**
     * Returns the page of the first article_fts row whose article_id equals the given id, or -1
     * when no row matches.
     */
    public static int getPageArticle(String filedb, String articleId){

        // READ FROM DB
        SQLiteDatabase db = SQLiteDatabase.openDatabase(filedb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        int page = -1;

        Cursor cursor = db.rawQuery("select article_id, page from article_fts where article_id = ?;", new String[] { String.valueOf(articleId) });

        if (cursor.moveToFirst())
            page = cursor.getInt(cursor.getColumnIndex("page"));

        cursor.close();
        db.close();

        return page;
    }


    /**
     * Builds the article from its element rows in ascending priority, passing each type_id and
     * content to addElement, then adds the signature and images through separate queries. An id
     * with no rows still returns an ArticleRaw that holds only the id.
     */
    public static ArticleRaw loadArticle(String fileDb, int articleId){

        ArticleRaw articleRaw = new ArticleRaw();
        articleRaw.setId(articleId);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


        String query = "SELECT element.content as content, element.priority as priority, element.type_id as type_id, element_type.name as type FROM element INNER JOIN element_type ON element_type.id = element.type_id WHERE article_id = ? ORDER BY priority ASC";

        // REAL QUERY
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleId)});

        if (cursor.moveToFirst()) {
            do {

                String content = cursor.getString(cursor.getColumnIndex("content"));
                int type_id = cursor.getInt(cursor.getColumnIndex("type_id"));


                articleRaw.addElement(type_id, content);

           } while(cursor.moveToNext());

        }


        // LOAD SIGNATURE
        loadSignature(fileDb, articleRaw);

        // LOAD IMMAGINI
        loadArticleImages(fileDb, articleRaw);

        db.close();
        cursor.close();

        return articleRaw;
    }


    // LOAD SIGNATUREs
    private static void loadSignature(String fileDb, ArticleRaw article){

        // READ FROM DB
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


        // Only the first signature row by priority is used; with no rows the article's signature
        // is left unchanged.
        String query = "SELECT content FROM signature WHERE article_id = ? ORDER BY priority ASC;";

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(article.getId()) });

        if (cursor.moveToFirst()) {
           article.setSignature(cursor.getString(cursor.getColumnIndex("content")));
        }

        db.close();
        cursor.close();
    }


    // LOAD FIRST IMAGE ONLY IN SEARCH VERSION
    private static String getFirstImage(String fileDb, int articleId){

        // READ FROM DB
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


        String query = "SELECT path FROM image WHERE article_id = ? ORDER BY priority ASC;";

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(articleId) });

        // Stays null when the article has no image, and the search result then carries null as its
        // image path.
        String path = null;

        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex("path"));
        }

        db.close();
        cursor.close();

        return path;

    }

    // LOAD IMMAGINI
    private static void loadArticleImages(String fileDb, ArticleRaw article){

        // READ FROM DB
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


        // Every image row is added with its priority, so addImage receives the rows already in
        // ascending order.
        String query = "SELECT path, caption, priority FROM image WHERE article_id = ? ORDER BY priority ASC;";

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(article.getId()) });

        if (cursor.moveToFirst()) {
            do {

                String path = cursor.getString(cursor.getColumnIndex("path"));
                String caption = cursor.getString(cursor.getColumnIndex("caption"));
                int priority = cursor.getInt(cursor.getColumnIndex("priority"));

                article.addImage(priority, path, caption);

            } while(cursor.moveToNext());

        }

        db.close();
        cursor.close();
    }



    // GEOMETRIA ELEMENTI
    public static LinkedList<Geometry> loadGeometry(String fileDb){

        LinkedList<Geometry> elements = new LinkedList<>();

        try {

            // READ FROM DB
            SQLiteDatabase db = SQLiteDatabase.openDatabase(fileDb, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


            // Unions the element, signature and image geometry tables, joined to element for the
            // article id and flagged jump 0, with the jump table flagged jump 1 and given priority
            // 1, then sorts everything by priority. SQLite names the columns of a compound SELECT
            // after its first arm, so jump rows are read through the geometry column names.
            String query = "SELECT * FROM ( " +
                    "SELECT TBL_ELEMENT.*, element.article_id, 0 AS 'jump' FROM (SELECT geometry_element.* FROM geometry_element " +
                    "UNION ALL SELECT geometry_signature.* FROM geometry_signature " +
                    "UNION ALL SELECT geometry_image.* FROM geometry_image) AS TBL_ELEMENT " +
                    "INNER JOIN element ON element.id = TBL_ELEMENT.element_id " +
                    "UNION ALL SELECT jump.*, '', 1 as priority, 1 as 'jump' FROM jump) AS TBL_GEOMETRY ORDER BY TBL_GEOMETRY.priority ASC";


            // REAL QUERY
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {

                    // jump is 1 only for rows from the jump table.
                    boolean isJump = cursor.getInt(cursor.getColumnIndex("jump")) == 1;

                    Geometry geometry = null;


                    // LOAD JUMP
                    if (isJump) {

                        // For jump rows the code takes the source page from the element_id column
                        // and the target page from the page column.
                        geometry = new GeometryJump();
                        ((GeometryJump)geometry).setPage(cursor.getInt(cursor.getColumnIndex("element_id")));
                        ((GeometryJump)geometry).setTo_page(cursor.getInt(cursor.getColumnIndex("page")));

                    } else {

                        geometry = new GeometryElement();
                        ((GeometryElement)geometry).setArticleId(cursor.getInt(cursor.getColumnIndex("article_id")));
                        ((GeometryElement)geometry).setElement(cursor.getInt(cursor.getColumnIndex("element_id")));
                        ((GeometryElement)geometry).setPage(cursor.getInt(cursor.getColumnIndex("page")));

                    }


                    // These columns exist in both kinds of row, so they are read the same way
                    // after the type-specific fields.
                    geometry.setJump(isJump);
                    geometry.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
                    geometry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    geometry.setX(cursor.getDouble(cursor.getColumnIndex("x")));
                    geometry.setY(cursor.getDouble(cursor.getColumnIndex("y")));
                    geometry.setWidth(cursor.getDouble(cursor.getColumnIndex("width")));
                    geometry.setHeight(cursor.getDouble(cursor.getColumnIndex("height")));

                    // ADD
                    elements.add(geometry);

                } while (cursor.moveToNext());

            }

            db.close();
            cursor.close();

        }catch(Exception e){
            // Any failure ends the load, and the rows collected up to that point are still
            // returned.
            e.printStackTrace();
        }

        return elements;
    }

}
