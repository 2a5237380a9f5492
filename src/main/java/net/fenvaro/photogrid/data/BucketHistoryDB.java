package net.fenvaro.photogrid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BucketHistoryDB {

    private static final String TAG = "SaveHistoryController";

    private final BucketHistoryDBHelper dbHelper;

    /**
     * This stays null until open() succeeds and becomes null again after close(). Every other
     * method dereferences it.
     */
    private SQLiteDatabase database = null;

    public BucketHistoryDB(Context context) {
        dbHelper = new BucketHistoryDBHelper(context);
    }

    /**
     * A failure is only logged and leaves database null.
     */
    public void open() {
        try {
            database = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            Log.w(TAG, "could not open database", e);
        }
    }

    public void close() {
        database = null;
        dbHelper.close();
    }

    public boolean insertBucket(String bucketName) {
        boolean ret = false;
        ContentValues val = new ContentValues();
        val.put("history_bucket", bucketName);
        database.beginTransaction();
        try {
            // SQLiteDatabase.insert returns -1 on error, so true means a row was added.
            ret = (-1 != database.insert("history_bucket_table", null, val));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return ret;
    }

    public void updateBucket(int id, String bucketName) {
        ContentValues val = new ContentValues();
        val.put("history_bucket", bucketName);
        database.beginTransaction();
        try {
            database.update("history_bucket_table", val,
                    "_id = ?",
                    new String[] {
                        "" + id
                    });
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

    }

    public boolean removeBucket(int id) {
        boolean ret = false;
        database.beginTransaction();
        try {
            // True only when at least one row with this id was deleted.
            ret = (0 != database.delete("history_bucket_table",
                    "_id = ?",
                    new String[] {
                        "" + id
                    }));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return ret;
    }

    public void removeAllBuckets() {
        database.beginTransaction();
        try {
            database.delete("history_bucket_table",
                    null, null);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    public List<String> getAllHistoryBuckets() {
        List<String> buckets = new ArrayList<String>();
        Cursor c = null;
        // Returns null both when the database is closed and when the table has no rows, never an
        // empty list.
        if (database == null || !database.isOpen()) {
            return null;
        }
        database.beginTransaction();
        try {
            c = database.query("history_bucket_table",
                    new String[] {
                        "history_bucket"
                    },
                    null, null, null, null, null, null);
            if (c != null) {
                for (boolean res = c.moveToFirst(); res; res = c.moveToNext()) {
                    // NULL column values are kept as null entries in the list.
                    String bucketName = c.isNull(0) ? null : c.getString(0);
                    buckets.add(bucketName);
                }
            }
            database.setTransactionSuccessful();
        }
        finally {
            if (c != null) {
                c.close();
            }
            database.endTransaction();
        }
        return buckets.size() > 0 ? buckets : null;
    }
}
