/*
 * Stores per-edition retention settings, an enabled flag and a number of days, in the conf_memory
 * table of the ConfigurationDB database. Each static entry point builds a new MemoryDB helper.
 * insertEditionList seeds one row per newspaper and edition pair with enabled 0 and days -1.
 * saveMemoryItem updates days and enabled for one pair, and getEditionList reads every row into
 * MemoryItem objects. onUpgrade drops the table before the parent upgrade runs, so stored settings
 * are lost on a version change. onOpen recreates the table when it is missing.
 */
package it.taldalor.gele;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.gele.models.MemoryItem;
import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.EditionList;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

public class MemoryDB extends ConfigurationDB {

    private static final String TABLE_MEMORY = "conf_memory";
    private static final String TAG = "MemoryDB";

    private MemoryDB(Context context) {
        super(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMORY);
        super.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The composite primary key allows at most one row per newspaper and edition pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +TABLE_MEMORY+ " ( " +
                "newspaper              TEXT, " +
                "newspaper_description  TEXT, " +
                "edition                TEXT, " +
                "edition_description    TEXT, " +
                "enabled                INTEGER, " +
                "days                   INTEGER, " +
                " PRIMARY KEY (newspaper, edition));");
        super.onOpen(db);
    }
    //---------------------EDITIONS------------------

    public static void insertEditionList(Context context, EditionList editionList){
        // A null list inserts nothing. The helper is created per call, and insertEdition closes
        // the database after each row, so each pair reopens it.
        MemoryDB memoryDB = new MemoryDB(context);

        if (editionList != null) {
            for(EditionList.Item item : editionList.getItems()){
                for(EditionList.EditionItem editionItem : item.getEditionItems()){
                    memoryDB.insertEdition(item, editionItem);
                }
            }
        }
    }
    public static LinkedList<MemoryItem> getEditionList(Context context){
        MemoryDB memoryDB = new MemoryDB(context);
        return memoryDB.getList();
    }


    public static void saveMemoryItem(Context context, MemoryItem item, int days, boolean enabled){
        MemoryDB memoryDB = new MemoryDB(context);
        memoryDB.saveMemoryItem(item, days, enabled);
    }

    //---------------------EDITIONS------------------
    private void saveMemoryItem(MemoryItem item,int days, boolean enabled){
        /**
         * UPDATE table_name
         * SET column1 = value1, column2 = value2...., columnN = valueN
         * WHERE [condition];
         */
        SQLiteDatabase database = getReadableDatabase();
        // Values are bound as arguments, and enabled is stored as 1 or 0. If no row matches the
        // pair, nothing is changed and no row is inserted.
        database.execSQL("UPDATE conf_memory SET days = ?, enabled = ? WHERE newspaper = ? AND edition = ?", new Object[]{days, (enabled ? 1 : 0), item.getNewspaper(), item.getEdition()});
        database.close();
    }



    private boolean insertEdition(EditionList.Item item, EditionList.EditionItem editionItem) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("newspaper",item.getNewspaper());
        contentValues.put("newspaper_description",item.getName());
        contentValues.put("edition",editionItem.getEdition());
        contentValues.put("edition_description",editionItem.getEdition_description());
        contentValues.put("enabled", 0);
        contentValues.put("days", -1);

        // SQLiteDatabase.insert returns -1 instead of throwing on a key conflict. Seeding a pair
        // that already exists therefore leaves its stored days and enabled untouched, and only the
        // logged id shows it. The method returns true either way.
        long id = database.insert(TABLE_MEMORY, null, contentValues);
        database.close();
        DSLog.d(TAG, "insertEdition: " + item.getName() + " - " + editionItem.getEdition_description() + " [" + id +"]");
        return true;
    }




    /**
     * Returns an empty list, never null, when the table has no rows or reading throws. Rows are
     * added in cursor order, and any exception stops reading at that row.
     */
    private LinkedList<MemoryItem> getList() {
        LinkedList<MemoryItem> list = new LinkedList<>();

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(
                "SELECT * FROM " + TABLE_MEMORY, new String[]{});
        try {
            if (cursor.moveToFirst()) {
                //something found
                do {
                    MemoryItem item = new MemoryItem();

                    item.setNewspaper(cursor.getString(cursor.getColumnIndex("newspaper")));
                    item.setNewspaperDescription(cursor.getString(cursor.getColumnIndex("newspaper_description")));
                    item.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
                    item.setEditionDescription(cursor.getString(cursor.getColumnIndex("edition_description")));
                    item.setDays(cursor.getInt(cursor.getColumnIndex("days")));
                    // Only a stored value of exactly 1 counts as enabled.
                    item.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                    list.add(item);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            database.close();
        }
        return list;
    }

}
