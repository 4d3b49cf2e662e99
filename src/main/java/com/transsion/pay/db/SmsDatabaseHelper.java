package com.transsion.pay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Standard SQLiteOpenHelper for managing SMS payment records database.
 */
public class SmsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name differs from the table name AriesSmsInfo; renaming the file opens a new, empty
     * database.
     */
    private static final String DB_NAME = "arisesms.db";
    /**
     * Raising this runs onUpgrade, which drops AriesSmsInfo and all stored records.
     */
    private static final int DB_VERSION = 3;

    private static SmsDatabaseHelper instance;

    private SmsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls create only one helper; later calls ignore their
     * context.
     */
    public static synchronized SmsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("AriesDatabaseHelper", "onCreate: ");
        db.execSQL("CREATE TABLE AriesSmsInfo ("
                + "_id INTEGER PRIMARY KEY,"
                + "shortcode VARCHAR(20),"
                + "keyword VARCHAR(20),"
                + "price  VARCHAR(10),"
                + "sms_content text,"
                + "uplink_time VARCHAR(20),"
                + "status VARCHAR(20),"
                + "down_time VARCHAR(20),"
                + "version VARCHAR(10)"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("AriesDatabaseHelper", "onUpgrade: " + oldVersion + "--" + newVersion);
        // Upgrades keep no rows: the table is dropped and rebuilt by onCreate.
        db.execSQL("DROP TABLE IF EXISTS AriesSmsInfo");
        onCreate(db);
    }
}
