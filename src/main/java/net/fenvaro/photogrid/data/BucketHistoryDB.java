/*
 * Stores a list of bucket names in one SQLite table, history_bucket_table, reached through
 * BucketHistoryDBHelper. open must be called before the other methods, because each one uses the
 * database field and runs its work inside its own transaction. close clears that field and closes
 * the helper. getAllHistoryBuckets returns null both when the database is not open and when the
 * table has no rows.
 */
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

    private SQLiteDatabase database = null;

    public BucketHistoryDB(Context context) {
        dbHelper = new BucketHistoryDBHelper(context);
    }

    public void open() {
        try {
            // On failure only a warning is logged and the field keeps its earlier value.
            // getAllHistoryBuckets is the only method that checks the field before using it.
            database = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            Log.w(TAG, "could not open database", e);
        }
    }

    public void close() {
        // The field is cleared first, so after close getAllHistoryBuckets returns null instead of
        // using a closed handle.
        database = null;
        dbHelper.close();
    }

    public boolean insertBucket(String bucketName) {
        boolean inserted = false;
        ContentValues values = new ContentValues();
        values.put("history_bucket", bucketName);
        database.beginTransaction();
        try {
            // insert reports failure by returning -1 rather than throwing, so the transaction is
            // still committed and false is returned.
            inserted = (-1 != database.insert("history_bucket_table", null, values));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return inserted;
    }

    public void updateBucket(int id, String bucketName) {
        ContentValues values = new ContentValues();
        values.put("history_bucket", bucketName);
        database.beginTransaction();
        try {
            // The id is passed as a bound string, so 7 becomes "7". The number of rows changed is
            // not returned.
            database.update("history_bucket_table", values,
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
        boolean removed = false;
        database.beginTransaction();
        try {
            // true only when at least one row had that _id; a missing id gives false.
            removed = (0 != database.delete("history_bucket_table",
                    "_id = ?",
                    new String[] {
                        "" + id
                    }));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return removed;
    }

    public void removeAllBuckets() {
        database.beginTransaction();
        try {
            // A null where clause deletes every row in the table.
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
        Cursor cursor = null;
        if (database == null || !database.isOpen()) {
            return null;
        }
        database.beginTransaction();
        try {
            cursor = database.query("history_bucket_table",
                    new String[] {
                        "history_bucket"
                    },
                    null, null, null, null, null, null);
            if (cursor != null) {
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    // Each row adds one name, in the order the query returns them; an SQL NULL
                    // becomes a null entry.
                    String bucketName = cursor.isNull(0) ? null : cursor.getString(0);
                    buckets.add(bucketName);
                }
            }
            database.setTransactionSuccessful();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
        }
        // An empty table gives null rather than an empty list.
        return buckets.size() > 0 ? buckets : null;
    }
}
