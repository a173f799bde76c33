/*
 * Keeps the app's local SQLite store of downloaded issues, per-issue page bookmarks and saved
 * favorite articles, behind one lazily created helper shared through getInstance. Query methods
 * copy cursor rows into model objects through fillDownloadedIssue or fillFavorite, so callers
 * receive plain lists or single objects and never a live cursor. Removing a downloaded issue first
 * looks up and removes its bookmark; the two tables are tied only by matching newspaper, edition
 * and issue values. Raising the schema version discards every stored row, because the upgrade path
 * drops and recreates all three tables.
 */
package it.taldalor.hydra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.taldalor.hydra.model.Bookmark;
import it.taldalor.hydra.model.Favorite;
import it.taldalor.hydra.model.Newspaper;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.hydra.newsstand.Issue;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

public class ConfigurationDB extends SQLiteOpenHelper {

    /**
     * Bumping this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * drops all three tables with their rows and rebuilds them.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "db_configuration";
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_ISSUE = "downloaded_issues";
    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String TAG = "ConfigurationDB";

    /**
     * Single shared helper, built from the Context of the first getInstance call; contexts passed
     * to later calls are ignored.
     */
    private static ConfigurationDB instance;

    protected ConfigurationDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Creates the helper on the first call and returns that same object afterwards, so every
     * caller works through one SQLiteOpenHelper for this database file.
     */
    public static ConfigurationDB getInstance(Context context) {
        if (ConfigurationDB.instance == null) {
            ConfigurationDB.instance = new ConfigurationDB(context);
        }
        return ConfigurationDB.instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, and onUpgrade
     * calls it after dropping the tables. Apart from the autoincrement ID, no column has
     * constraints, so the schema never rejects duplicate issue, bookmark or favorite rows; the
     * lookups and deletes below match on several text columns instead.
     */
    public void onCreate(SQLiteDatabase db) {
        // Favorites keep a full copy of the article text and metadata, plus a read flag stored as
        // 0 or 1. page is TEXT, so loadFavorites casts it to INTEGER when sorting.
        String CREATE_FAVORITI_TABLE = "CREATE TABLE " + TABLE_FAVORITES + " ( " + "ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " + "pathDB                TEXT, " + "issue                 TEXT, " + "issue_description     TEXT, " + "newspaper             TEXT, " + "newspaper_description TEXT, " + "edition               TEXT, " + "edition_description   TEXT, " + "version               TEXT, " + "page                  TEXT, " + "article_id            TEXT, " + "headline              TEXT, " + "subhead               TEXT, " + "subheading            TEXT, " + "title                 TEXT, " + "signature             TEXT, " + "text                  TEXT, " + "path_image            TEXT, " + "section               TEXT, " + "read                  INTEGER );";
        // One row per downloaded issue. Together, newspaper, edition and issue identify an issue
        // for most lookups and deletes below, while the Issue-based delete uses ID.
        String CREATE_ISSUE_TABLE = "CREATE TABLE " + TABLE_ISSUE +
                " ( " +
                "ID                    INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                "cover_path            TEXT, " +
                "cover_path_low        TEXT, " +
                "newspaper             TEXT, " +
                "newspaper_description TEXT, " +
                "issue                 TEXT, " +
                "issue_description     TEXT, " +
                "edition               TEXT, " +
                "edition_description   TEXT, " +
                "version               TEXT, " +
                " relayout              INTEGER );";
        // Each bookmark row stores one page for an issue. It is found by its newspaper, issue and
        // edition values, with no foreign key to the issue table.
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARK +
                " ( " +
                "ID        INTEGER        PRIMARY KEY AUTOINCREMENT, " +
                "newspaper TEXT, " +
                "edition   TEXT, " +
                "issue     TEXT, " +
                "page      TEXT " +
                " );";
        db.execSQL(CREATE_FAVORITI_TABLE);
        db.execSQL(CREATE_ISSUE_TABLE);
        db.execSQL(CREATE_BOOKMARK_TABLE);
    }

    /**
     * Both version numbers are ignored: any upgrade rebuilds the schema from scratch, losing
     * downloaded-issue records, bookmarks and favorites alike.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ISSUE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);

        // Create tables again
        onCreate(db);
    }

    // Tabella ISSUE
    public boolean deleteDownloadedIssue(Issue downloadedIssue) {
        // loadBookmark returns at most one row, so only the first bookmark matching this issue's
        // newspaper, issue and edition is removed.
        final Bookmark bookmark = loadBookmark(downloadedIssue.getNewspaper(), downloadedIssue.getIssue(), downloadedIssue.getEdition());
        if (bookmark != null)
            deleteBookmark(bookmark);

        SQLiteDatabase db = this.getWritableDatabase();
        // The issue row itself is deleted by ID, so other rows with the same newspaper, edition
        // and issue remain. The method always returns true; a failing statement surfaces as an
        // SQLException from execSQL rather than as a false result.
        String query = "DELETE FROM " + TABLE_ISSUE + " WHERE ID = ?";
        db.execSQL(query, new Object[]{downloadedIssue.getId()});

        DSLog.d(TAG, "deleteDownloadedIssue: " + downloadedIssue);
        return true;
    }



    /**
     * Returns the issues stored for one newspaper and edition, or an empty list when none match.
     * Because issue is TEXT, the descending order is lexical: issues "9" and "10" come back as "9"
     * first, then "10".
     */
    public LinkedList<Issue> getDownloadedIssues(String newspaper, String edition){
        LinkedList<Issue> issues = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query="SELECT * FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND edition = ?" + " ORDER BY issue" + " DESC";
        Cursor cursor = db.rawQuery(query, new String[] {newspaper,edition});

        if (cursor != null && cursor.moveToFirst()) {
            Issue downloadedIssue;
            do {
                downloadedIssue = fillDownloadedIssue(cursor);
                DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
                issues.add(downloadedIssue);
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return issues;
    }

    /**
     * Runs the same query as the String overload, taking the codes from the model objects'
     * getNewspaper and getEdition.
     */
    public LinkedList<Issue> getDownloadedIssues(Newspaper newspaper, Edition edition){
        LinkedList<Issue> issues = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query="SELECT * FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND edition = ?" + " ORDER BY issue" + " DESC";
        Cursor cursor = db.rawQuery(query, new String[] {newspaper.getNewspaper(),edition.getEdition()});

        if (cursor != null && cursor.moveToFirst()) {
            Issue downloadedIssue;
            do {
                downloadedIssue = fillDownloadedIssue(cursor);
                DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
                issues.add(downloadedIssue);
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return issues;
    }
    /**
     * Returns the stored issues of one newspaper and edition, each flagged archived. Unlike
     * getDownloadedIssues, this query sorts on newspaper rather than on issue.
     */
    public LinkedList<Issue> getAllDownloadedIssues(String newspaper, String edition) {
        LinkedList<Issue> downloadedIssues = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND edition = ?" + " ORDER BY newspaper" + " DESC";
        Cursor cursor = db.rawQuery(query, new String[]{newspaper, edition});

        if (cursor != null && cursor.moveToFirst()) {
            Issue downloadedIssue;
            do {
                downloadedIssue = fillDownloadedIssue(cursor);
                downloadedIssue.setArchived(true);
                DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
                downloadedIssues.add(downloadedIssue);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return downloadedIssues;
    }

    /**
     * Builds the downloaded editions of one newspaper, one Edition per distinct combination of the
     * four selected columns. Two rows for the same edition whose descriptions differ therefore
     * yield two entries. Each Edition's issue list is filled by a separate getDownloadedIssues
     * query per row.
     */
    public LinkedList<Edition> getEditionsNewspaper(String newspaper){
        LinkedList<Edition> editionList = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query="SELECT DISTINCT newspaper, " +
                "newspaper_description, " +
                "edition, " +
                "edition_description" +
                " FROM " + TABLE_ISSUE +
                " WHERE newspaper = ?";
        Cursor cursor = db.rawQuery(query, new String[] {newspaper});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Edition edition = new Edition();
                edition.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
                edition.setNewspaperDescription(cursor.getString(cursor.getColumnIndex("newspaper_description")));
                edition.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
                edition.setEditionDescription(cursor.getString(cursor.getColumnIndex("edition_description")));
                edition.setIssues(getDownloadedIssues(edition.getNewspaper(),edition.getEdition()));
                editionList.add(edition);
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return editionList;
    }
    /**
     * Lists each newspaper that has at least one downloaded issue, one entry per distinct
     * code-and-description pair, sorted by code descending. Neither editions nor issues are
     * loaded.
     */
    public LinkedList<Newspaper> getDownloadedNewspaper() {
        LinkedList<Newspaper> newspaperList = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT DISTINCT newspaper, " +
                "newspaper_description" +
                " FROM " + TABLE_ISSUE + " ORDER BY newspaper DESC";
        Cursor cursor = db.rawQuery(query, new String[]{});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Newspaper newspaper = new Newspaper();
                newspaper.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
                newspaper.setNewspaper_description(cursor.getString(cursor.getColumnIndex("newspaper_description")));
                newspaperList.add(newspaper);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return newspaperList;
    }

    /**
     * Picks a single issue: within the alphabetically first newspaper code, the one with the
     * highest issue text. With newspapers "A" and "B" each holding issues "1" and "2", it returns
     * A's "2". Because of LIMIT 1 the loop runs at most once, and the result is null when the
     * table is empty.
     */
    public Issue getFirstDownloadedIssue() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ISSUE + " ORDER BY newspaper, issue DESC LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[] {});
        Issue downloadedIssue = null;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                downloadedIssue = fillDownloadedIssue(cursor);
                DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
            }while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return downloadedIssue;
    }

    /**
     * Returns every stored issue across all newspapers, ordered by newspaper code descending. The
     * query sets no order among rows of the same newspaper.
     */
    public LinkedList<Issue> getAllDownloadedIssues() {
        LinkedList<Issue> downloadedIssues = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ISSUE + " ORDER BY newspaper" + " DESC";
        Cursor cursor = db.rawQuery(query, new String[]{});

        if (cursor != null && cursor.moveToFirst()) {
            Issue downloadedIssue;
            do {
                downloadedIssue = fillDownloadedIssue(cursor);
                DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
                downloadedIssues.add(downloadedIssue);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return downloadedIssues;
    }

    /**
     * Looks up one issue by its three identifying values. If duplicates exist, only the first row
     * the cursor returns is used; null means nothing matched.
     */
    public Issue getDownloadedIssue(String newspaper, String issue, String edition){
        SQLiteDatabase db = this.getReadableDatabase();
        String query="SELECT * FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND issue = ? AND edition = ?";
        Cursor cursor = db.rawQuery(query, new String[] {newspaper,issue, edition});
        Issue downloadedIssue = null;

        if (cursor != null && cursor.moveToFirst()) {
            downloadedIssue = fillDownloadedIssue(cursor);
        }
        if (cursor != null)
            cursor.close();
        db.close();
        DSLog.d(TAG, "getDownloadedIssue: " + downloadedIssue);
        return downloadedIssue;
    }

    /**
     * Adds a new issue row without checking whether an identical issue is already stored;
     * isArchived answers that question. db.insert reports failure as -1, which is only logged, and
     * the method returns true either way.
     */
    public boolean insertIssue(Issue issue) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("cover_path_low", issue.getCoverLow());
        contentValues.put("cover_path", issue.getCoverHigh());
        contentValues.put("newspaper", issue.getNewspaper());
        contentValues.put("newspaper_description", issue.getNewspaperDescription());
        contentValues.put("edition", issue.getEdition());
        contentValues.put("edition_description", issue.getEditionDescription());
        contentValues.put("issue", issue.getIssue());
        contentValues.put("issue_description", issue.getIssueDescription());
        contentValues.put("version", issue.getVersion());
        long result = db.insert(TABLE_ISSUE, null, contentValues);
        db.close();
        DSLog.d(TAG,"insertDownloadedIssue: " + issue + " - " + result);
        return true;
    }

    /**
     * Maps the cursor's current row to an Issue, so the caller must already have moved the cursor
     * onto a row. It relies on SELECT * so that every column name it asks for is present. A
     * relayout value of 1 maps to true and anything else to false; every issue read back is marked
     * both archived and from-archive.
     */
    private Issue fillDownloadedIssue(Cursor cursor) {
        Issue downloadedIssue = new Issue();
        downloadedIssue.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        downloadedIssue.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
        downloadedIssue.setNewspaperDescription(cursor.getString(cursor.getColumnIndex("newspaper_description")));
        downloadedIssue.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
        downloadedIssue.setEditionDescription(cursor.getString(cursor.getColumnIndex("edition_description")));
        downloadedIssue.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
        downloadedIssue.setIssueDescription(cursor.getString(cursor.getColumnIndex("issue_description")));
        downloadedIssue.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        downloadedIssue.setCoverHigh(cursor.getString(cursor.getColumnIndex("cover_path")));
        downloadedIssue.setCoverLow(cursor.getString(cursor.getColumnIndex("cover_path_low")));
        int relayout = cursor.getInt(cursor.getColumnIndex("relayout"));
        downloadedIssue.setRelayout(relayout == 1);
        downloadedIssue.setArchived(true);
        downloadedIssue.setFromArchive(true);
        return downloadedIssue;
    }

    // Tabella BOOKMARK

    public boolean deleteBookmark(Bookmark bookmarkFromDB) {
        // Deletes by row ID only. An SQLException yields false, and the finally block closes the
        // database on both paths.
        final SQLiteDatabase db = this.getWritableDatabase();

        try {
            final String query = "DELETE FROM " + TABLE_BOOKMARK +
                    " WHERE ID = ?";
            db.execSQL(query, new String[]{String.valueOf(bookmarkFromDB.getID())});
        } catch (SQLException e) {
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Arguments come in the order newspaper, issue, edition. Only the first matching row is read
     * into a Bookmark; null means no bookmark exists for that issue.
     */
    public Bookmark loadBookmark(String newspaper, String issue, String edition) {

        final SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " +
                TABLE_BOOKMARK +
                " WHERE newspaper = ?" +
                " AND issue = ?" +
                " AND edition = ?";
        Cursor cursor = db.rawQuery(query, new String[]{newspaper, issue, edition});
        Bookmark bookmark = null;

        if (cursor != null && cursor.moveToFirst()) {
            bookmark = new Bookmark();
            bookmark.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
            bookmark.setPage(cursor.getString(cursor.getColumnIndex("page")));
            bookmark.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
            bookmark.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
            bookmark.setID(cursor.getInt(cursor.getColumnIndex("ID")));
        }
        if (cursor != null)
            cursor.close();
        db.close();
        DSLog.d(TAG, "Loaded: " + bookmark);
        return bookmark;

    }

    /**
     * insert returns the new row ID, or -1 on failure. That value is cast to int and written back
     * into the bookmark, so a failed insert leaves its ID at -1 while the method still returns
     * true.
     */
    public boolean insertBookmark(Bookmark bookmark) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("newspaper", bookmark.getNewspaper());
        contentValues.put("edition", bookmark.getEdition());
        contentValues.put("issue", bookmark.getIssue());
        contentValues.put("page", bookmark.getPage());
        long result = db.insert(TABLE_BOOKMARK, null, contentValues);
        bookmark.setID((int) result);
        db.close();
        DSLog.d(TAG, "insertBookmark: newspaper: " + bookmark.getNewspaper() + " edition: " + bookmark.getEdition() + " issue: " + bookmark.getIssue() + " page: " + bookmark.getPage());
        return true;
    }

    // Tabella FAVORITE

    public boolean insertFavorite(Favorite favorite) {
        // Stores a copy of the article without checking for an existing duplicate;
        // isFavoriteInArchive performs that check.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("pathDB", favorite.getPathDB());
        contentValues.put("newspaper", favorite.getNewspaper());
        contentValues.put("newspaper_description", favorite.getNewspaper_description());
        contentValues.put("edition", favorite.getEdition());
        contentValues.put("edition_description", favorite.getEdition_description());
        contentValues.put("issue", favorite.getIssue());
        contentValues.put("issue_description", favorite.getIssue_description());
        contentValues.put("version", favorite.getVersion());
        contentValues.put("article_id", favorite.getArticle_id());
        contentValues.put("text", favorite.getText());
        contentValues.put("headline", favorite.getHeadline());
        contentValues.put("subheading", favorite.getSubheading());
        contentValues.put("subhead", favorite.getSubhead());
        contentValues.put("path_image", favorite.getPathImage());
        contentValues.put("signature", favorite.getSignature());
        // Every new favorite starts unread.
        contentValues.put("read", 0);
        contentValues.put("section", favorite.getSection());
        // page_number goes into the TEXT page column. fillFavorite reads it back with getInt, and
        // loadFavorites casts it to INTEGER for sorting.
        contentValues.put("page", favorite.getPage_number());
        db.insert(TABLE_FAVORITES, null, contentValues);
        db.close();

        DSLog.d(TAG, "insertFavorite: " + favorite);

        // The favorite is flagged as archived whatever db.insert returned.
        favorite.setInArchive(true);

        return true;
    }

    /**
     * Matches on the same five values isFavoriteInArchive uses, so every duplicate row for that
     * article in that issue version is removed.
     */
    public boolean deleteFavorite(Favorite favorite) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            int articleId = favorite.getArticle_id();
            String newspaper = favorite.getNewspaper();
            String edition = favorite.getEdition();
            String issue = favorite.getIssue();
            String version = favorite.getVersion();
            String query = "DELETE FROM " + TABLE_FAVORITES +
                    " WHERE article_id = ?" +
                    " AND newspaper = ?" +
                    " AND edition = ?" +
                    " AND issue = ?" +
                    " AND version = ?";
            // article_id is bound as text. The column has TEXT affinity, so SQLite stores inserted
            // integers as text, and a stored 42 matches the bound "42".
            db.execSQL(query, new String[]{String.valueOf(articleId), newspaper, edition, issue, version});

            // The flag is cleared only after execSQL returns. On any exception it keeps its value
            // and the method returns false.
            favorite.setInArchive(false);
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }

        return true;
    }

    public LinkedList<Favorite> loadFavorites() {
        LinkedList<Favorite> favorites = new LinkedList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Groups favorites by newspaper, edition and issue, all descending, then orders pages
        // numerically. The CAST puts page "2" before "10"; plain text ordering would reverse them.
        String query = "SELECT * FROM " + TABLE_FAVORITES + " ORDER BY newspaper DESC, edition DESC, issue DESC, CAST(page AS INTEGER) ASC";
        Cursor cursor = db.rawQuery(query, new String[]{});

        if (cursor != null && cursor.moveToFirst()){
            do {
                Favorite favoriteFromDB = fillFavorite(cursor);
                favoriteFromDB.setInArchive(true);
                favorites.add(favoriteFromDB);
            }while (cursor.moveToNext());
        }
        db.close();
        if (cursor != null) {
            cursor.close();
        }
        return favorites;
    }

    /**
     * Maps one favorites row to a Favorite. A stored read value of 1 becomes true; any other value
     * becomes false.
     */
    private static Favorite fillFavorite(Cursor cursor) {
        Favorite favoriteFromDB = new Favorite();
        favoriteFromDB.setID(cursor.getInt(cursor.getColumnIndex("ID")));

        favoriteFromDB.setArticle_id(cursor.getInt(cursor.getColumnIndex("article_id")));
        favoriteFromDB.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
        favoriteFromDB.setNewspaper_description(cursor.getString(cursor.getColumnIndex("newspaper_description")));
        favoriteFromDB.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
        favoriteFromDB.setEdition_description(cursor.getString(cursor.getColumnIndex("edition_description")));
        favoriteFromDB.setIssue(cursor.getString(cursor.getColumnIndex("issue")));
        favoriteFromDB.setIssue_description(cursor.getString(cursor.getColumnIndex("issue_description")));
        favoriteFromDB.setVersion(cursor.getString(cursor.getColumnIndex("version")));

        favoriteFromDB.setPathImage(cursor.getString(cursor.getColumnIndex("path_image")));
        favoriteFromDB.setPathDB(cursor.getString(cursor.getColumnIndex("pathDB")));
        favoriteFromDB.setText(cursor.getString(cursor.getColumnIndex("text")));
        favoriteFromDB.setHeadline(cursor.getString(cursor.getColumnIndex("headline")));
        favoriteFromDB.setSubhead(cursor.getString(cursor.getColumnIndex("subhead")));
        favoriteFromDB.setSubheading(cursor.getString(cursor.getColumnIndex("subheading")));
        favoriteFromDB.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
        favoriteFromDB.setSection(cursor.getString(cursor.getColumnIndex("section")));
        favoriteFromDB.setPage_number(cursor.getInt(cursor.getColumnIndex("page")));
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        if (read == 1)
            favoriteFromDB.setRead(true);
        else
            favoriteFromDB.setRead(false);

        return favoriteFromDB;
    }

    /**
     * Counts rows with the issue's three identifying values; any count above zero, duplicates
     * included, gives true. The finally block closes the cursor and the database even when the
     * result is returned from inside the try.
     */
    public boolean isArchived(Issue issue) {
        String query;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            query = "SELECT COUNT(*) as Conteggio FROM " + TABLE_ISSUE + " WHERE issue = ?" +
                    " AND newspaper = ?" +
                    " AND edition = ?";
            cursor = db.rawQuery(query, new String[]{issue.getIssue(), issue.getNewspaper(), issue.getEdition()});
            if (cursor != null && cursor.moveToFirst()) {
                int conteggio = cursor.getInt(cursor.getColumnIndex("Conteggio"));
                return conteggio > 0;
            }
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

    }


    /**
     * Removes favorites by issue, newspaper, edition and article ID. Unlike deleteFavorite it does
     * not compare version, so matching rows of every version are deleted.
     */
    public void deletePreferito(String data, String testata, String edizione, String articleId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "DELETE FROM " + TABLE_FAVORITES + " WHERE issue = ? AND newspaper = ? AND edition = ? AND article_id = ?";
        db.execSQL(query, new String[]{data, testata, edizione, articleId});
    }

    /**
     * Updates a single favorite by its row ID, writing 1 for read and 0 otherwise, which is the
     * encoding fillFavorite reads back.
     */
    public void setPreferitoRead(Favorite favoriteFromDB, boolean read) {
        SQLiteDatabase db = this.getReadableDatabase();
        int readInteger = 0;
        if (read) readInteger = 1;
        String query = "UPDATE " + TABLE_FAVORITES + " SET read=" + readInteger + " WHERE id=" + favoriteFromDB.getID() + ";";
        db.execSQL(query);
    }

    /**
     * Writes the given value into read for every favorite with that article ID, whatever its
     * newspaper, edition or issue. fillFavorite treats only 1 as read.
     */
    public void setPreferitoUnread(String read, String articleId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + TABLE_FAVORITES + " SET read=? WHERE article_id=?;";
        db.execSQL(query, new Object[]{read, articleId});

    }


    /**
     * Deletes by newspaper, edition and issue rather than by ID, so every duplicate row for that
     * issue is removed. The bookmark lookup passes issuedate in loadBookmark's issue position.
     */
    public boolean deleteDownloadedIssue(String newspaper, String edition, String issuedate) {

        Bookmark bookmark = loadBookmark(newspaper, issuedate, edition);
        if (bookmark != null)
            deleteBookmark(bookmark);

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM " + TABLE_ISSUE + " WHERE newspaper = ? AND edition = ? AND issue = ?";
        db.execSQL(query, new Object[]{newspaper, edition, issuedate});

        DSLog.d(TAG, "deleteDownloadedIssue: " + newspaper + " - " + edition + " - " + issuedate);
        return true;
    }

    /**
     * Returns true when at least one favorite row matches the article ID, newspaper, edition,
     * issue and version; the ID is turned into text for binding. An exception while reading the
     * cursor is printed and the method returns false.
     */
    public boolean isFavoriteInArchive(Favorite favoriteToSearch) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT ID FROM " + TABLE_FAVORITES + " WHERE article_id = ? AND newspaper = ? AND edition = ? AND issue = ? AND version = ?";
        Cursor cursor = db.rawQuery(query, new String[]{favoriteToSearch.getArticle_id() + "", favoriteToSearch.getNewspaper(), favoriteToSearch.getEdition(), favoriteToSearch.getIssue(), favoriteToSearch.getVersion()});
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            db.close();
            if (cursor != null)
                cursor.close();
        }
        return false;
    }


}
