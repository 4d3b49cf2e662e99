package com.transsion.pay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.transsion.pay.bean.SmsRecord;

/**
 * SmsDao: Data Access Object for SMS payment records.
 */
public class SmsDao {

    private SmsDatabaseHelper dbHelper;

    public SmsDao(Context context) {
        // Every SmsDao shares the single helper, so all of them open the same database.
        dbHelper = SmsDatabaseHelper.getInstance(context);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row or anything throws. The record's
     * extra field is not stored.
     */
    public long insert(SmsRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("shortcode", record.getShortcode());
            contentValues.put("keyword", record.getKeyword());
            contentValues.put("price", record.getPrice());
            contentValues.put("sms_content", record.getSmsContent());
            contentValues.put("uplink_time", record.getUplinkTime());
            contentValues.put("down_time", record.getDownTime());
            contentValues.put("status", record.getStatus());
            contentValues.put("version", record.getVersion());
            long id = db.insert("AriesSmsInfo", null, contentValues);
            db.close();
            return id;
        } catch (Exception e) {
            Log.i("AriesDbDao", "insert: error--" + e.toString());
            return -1;
        }
    }

    /**
     * Removes every row of AriesSmsInfo. Errors are only logged, and the database is closed either
     * way.
     */
    public void deleteAll() {
        Log.i("AriesDbDao", "deleteAll: ");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("delete from AriesSmsInfo");
        } catch (Exception e) {
            Log.i("AriesDbDao", "deleteAll: --error--" + e.toString());
        }
        db.close();
    }
}
