package com.syrenor.libs.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrenor.libs.core.Logger;

/**
 * Local SQLite store for upload events. An event is unstaged while upload_header is NULL and
 * becomes staged when it holds an upload's sequence number.
 */
public class MonitoringDatabase {

    private static final String DATABASE_FILE_NAME = "13ji1hr1ur91_com.syrenor.libs.monitoring.database";
    /**
     * Raising this runs the empty onUpgrade, which leaves the existing schema unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private final SQLiteDatabase mDb;

    MonitoringDatabase(Context context) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_FILE_NAME, DATABASE_VERSION);
        // Opening happens in the constructor, so a failure to create or open the file surfaces
        // here.
        mDb = dbHelper.getWritableDatabase();
    }

    /**
     * <p>Adds an event with blob string to local db.</p>
     *
     * @param blobString a blob string
     * @return true for successful insert; false otherwise
     */
    boolean addEventWithBlobString(String blobString) {
        final ContentValues values = new ContentValues();
        values.put("blob_string", blobString);

        // insert reports failure as -1 rather than throwing, for example when a null blob breaks
        // the NOT NULL column.
        if (mDb.insert("events", null, values) == -1) {
            Logger.log(this, "Could not add: %s", blobString);
            return false;
        }

        Logger.log(this, "Event was successfully added");
        return true;
    }

    /**
     * <P>Performs a data sanitize by deleting any uploaded data from the events table.</P>
     *
     * @return true for data sanitization success; false otherwise
     */
    boolean deleteUploadedData() {

        final boolean success = runBatchTransaction(new Runnable() {
            @Override
            public void run() {
                // Both deletes run in one transaction, so the events and their headers are removed
                // together or not at all.
                mDb.execSQL("DELETE FROM events WHERE upload_header IS NOT NULL");
                mDb.execSQL("DELETE FROM upload_headers");
            }
        });

        Logger.log(this, success ? "Uploaded data was successfully deleted" : "Could not delete uploaded data");
        return success;
    }

    /**
     * <p>Returns the quantity of Events that are available for inclusion in an UPLOAD.</p>
     *
     * @return the event count
     */
    int getUnstagedEventCount() {
        int result = 0;
        try {
            final Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM events WHERE UPLOAD_HEADER IS NULL", null);
            cursor.moveToFirst();
            // Guards the empty-cursor case so the count stays 0.
            if (!cursor.isAfterLast()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLException e) {
            // the count stays 0 when the query fails
        }
        return result;
    }

    /**
     * <P>Returns the upload blob that consists of the upload blob headers and event blob strings.</P>
     *
     * @return the upload blob string
     */
    String getUploadBlobString() {
        // Headers are tagged 0 and events 1. Sorting by sequence number and then by tag puts each
        // header before its own events. SQLite sorts NULL first, so unstaged events lead. Example:
        // header 5 with events a and b, plus unstaged c, gives c, header 5, a, b.
        String uploadQuery = "";
        uploadQuery += "SELECT * FROM (";
        uploadQuery += "   SELECT h.blob_string AS 'blob', h.sequence_number as 'seq', 0 FROM upload_headers h";
        uploadQuery += "   UNION ALL";
        uploadQuery += "    SELECT e.blob_string AS 'blob', e.upload_header as 'seq', 1 FROM events e";
        uploadQuery += ") ";
        uploadQuery += "ORDER BY 2, 3";

        final Cursor cursor;
        try {
            cursor = mDb.rawQuery(uploadQuery, null);
        } catch (SQLException e) {
            // Null means the query failed. An empty string means there was nothing to upload.
            return null;
        }
        cursor.moveToFirst();
        final StringBuilder builder = new StringBuilder();
        while(!cursor.isAfterLast()) {
            final String blobString = cursor.getString(0);
            // Header blobs may be NULL because that column has no NOT NULL constraint.
            if (blobString != null) {
                builder.append(blobString);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return builder.toString();
    }

    /**
     * <P>Increments the "last upload number" in the database.</P>
     *
     * @param incrementedUploadNumber an int wrapper will be set with the incremented value
     * @return true for successful incrementation; false otherwise
     */
    boolean incrementLastUploadNumber(final IntWrapper incrementedUploadNumber) {
        return runBatchTransaction(new Runnable() {
            @Override
            public void run() {
                // The update and the read share one transaction, so the value read back is the one
                // just written. The row is made by onCreate; without it, nothing changes, the
                // wrapper keeps its prior value, and true is still returned.
                mDb.execSQL("UPDATE top_analytics_info SET last_upload_number = (last_upload_number + 1)");
                final Cursor cursor = mDb.rawQuery("SELECT last_upload_number FROM top_analytics_info", null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    incrementedUploadNumber.value = cursor.getInt(0);
                }
                cursor.close();
            }
        });
    }

    /**
     * <P>Runs a given {@link Runnable} inside a transaction. The code inside the runnable should not
     * perform an async operation because the method will return immediately.</P>
     *
     * @param batch the runnable object to execute inside a trasaction
     * @return true for transaction success; false otherwise
     */
    boolean runBatchTransaction(Runnable batch) {
        boolean success = true;
        // If the batch throws, setTransactionSuccessful is skipped and endTransaction rolls back.
        // Work on mDb must finish inside run.
        mDb.beginTransaction();
        try {
            // run our transaction
            batch.run();

            // set all operations to succeeded
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(this, "Could not run batch transaction: %s", e.getMessage() != null ? e.getMessage() : "");
            success = false;
        } finally {
            // transactions must end to commit
            mDb.endTransaction();
        }
        return success;
    }

    /**
     * <p>As part of the upload the unstaged events are joined together to create an upload. This
     * method links the events to the generated sequence number.</p>
     *
     * @param sequenceNumber an upload sequence number
     * @return true for success; false otherwise
     */
    boolean stageEventsForUpload(long sequenceNumber) {
        try {
            final ContentValues values = new ContentValues();
            values.put("upload_header", sequenceNumber);
            // Stages every unstaged event under one number and returns true even when no row
            // matched.
            mDb.update("events", values, "upload_header is NULL", null);
            return true;
        } catch (SQLException e) {
            // do nothing
        }

        return false;
    }

    /**
     * <P>Calls {@code VACUUM} with SQLiteDatabase; this command rebuilds the database file, repacking
     * it into a minimal amount of disk space.</P>
     *
     * <p>The vacuum will fail if there is an active transaction so this method should not be
     * called within a transaction.</p>
     *
     * @return true when success; false otherwise
     */
    boolean vacuumIfRequired() {
        try {
            // SQLite rejects VACUUM inside an open transaction, so this must not be called from
            // runBatchTransaction.
            mDb.execSQL("VACUUM");
            Logger.log(this, "Successfully vacuumed the database");
            return true;
        } catch (SQLException e) {
            Logger.log(this, "Could not vacuum: %s", e.getMessage() != null ? e.getMessage() : "");
            return false;
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context, String databaseFile, int version) {
            super(context, databaseFile, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db == null) {
                throw new IllegalArgumentException("db cannot be null");
            }

            // Events
            db.execSQL("CREATE TABLE events (" +
                    "event_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "upload_header INTEGER, " +
                    "blob_string TEXT NOT NULL" +
                    ");");

            // AMP Rules
            db.execSQL("CREATE TABLE top_analytics_amp_conditions (" +
                    "condition_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rule_id INTEGER, " +
                    "attribute_name TEXT, " +
                    "operator TEXT, " +
                    "FOREIGN KEY(rule_id) REFERENCES top_analytics_amp_rule(rule_id) ON DELETE CASCADE " +
                    ");");

            db.execSQL("CREATE TABLE top_analytics_amp_conditions_values (" +
                    "condition_id INTEGER, " +
                    "value TEXT, " +
                    "FOREIGN KEY(condition_id) REFERENCES top_analytics_amp_conditions(condition_id) ON DELETE CASCADE " +
                    ");");

            db.execSQL("CREATE TABLE top_analytics_amp_rule (" +
                    "rule_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rule_name TEXT UNIQUE, " +
                    " expiration INTEGER, " +
                    "phone_location TEXT, " +
                    "phone_size_width INTEGER, " +
                    "phone_size_height INTEGER, " +
                    "tablet_location TEXT, " +
                    "tablet_size_width INTEGER, " +
                    "tablet_size_height INTEGER, " +
                    "display_seconds INTEGER, " +
                    "display_session INTEGER, " +
                    "version INTEGER, " +
                    "did_display INTEGER, " +
                    "times_to_display INTEGER, " +
                    "internet_required INTEGER, " +
                    "ab_test TEXT, " +
                    "campaign_id INTEGER, " +
                    "ttl_expiration INTEGER, " +
                    "update_on_ttl_expiration INTEGER, " +
                    "location TEXT, " +
                    "conversion_expiration INTEGER, " +
                    "devices TEXT" +
                    ");");

            db.execSQL("CREATE TABLE top_analytics_amp_ruleevent (" +
                    "rule_id INTEGER, " +
                    "event_name TEXT, " +
                    "FOREIGN KEY(rule_id) REFERENCES top_analytics_amp_rule(rule_id) ON DELETE CASCADE " +
                    ");");

            // Identifiers
            db.execSQL("CREATE TABLE top_analytics_identifiers (" +
                    "key TEXT PRIMARY KEY, " +
                    "value TEXT" +
                    ");");

            // Info
            db.execSQL("CREATE TABLE top_analytics_info (" +
                    "schema_version INTEGER PRIMARY KEY, " +
                    "last_upload_number INTEGER, " +
                    "last_session_number INTEGER, " +
                    "opt_out BOOLEAN, " +
                    "last_close_event INTEGER, " +
                    "last_flow_event INTEGER, " +
                    "last_session_start REAL, " +
                    "app_key CHAR(64), " +
                    "custom_d0 CHAR(64), " +
                    "custom_d1 CHAR(64), " +
                    "custom_d2 CHAR(64), " +
                    "custom_d3 CHAR(64) , " +
                    "customer_id CHAR(64), " +
                    "queued_close_event_blob TEXT, " +
                    "fb_attribution TEXT, " +
                    "custom_d4 CHAR(64), " +
                    "custom_d5 CHAR(64), " +
                    "custom_d6 CHAR(64), " +
                    "custom_d7 CHAR(64), " +
                    "custom_d8 CHAR(64), " +
                    "custom_d9 CHAR(64)" +
                    ");");
            // The one info row, so the first upload takes number 1.
            db.execSQL("INSERT INTO top_analytics_info (schema_version, last_upload_number) VALUES (?, ?)",
                    new Object[]{DATABASE_VERSION, 0});

            // Uploads
            db.execSQL("CREATE TABLE upload_headers (" +
                    "sequence_number INTEGER PRIMARY KEY, " +
                    "blob_string TEXT" +
                    ");");
        }

        /**
         * No migrations exist; the schema is only built by onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                // Enable Foreign Key Constraints
                db.execSQL("PRAGMA foreign_keys = ON;");
            }
        }
    }

    /**
     * Mutable out-parameter, because an anonymous Runnable can only capture final locals.
     */
    static class IntWrapper {
        int value;

        private IntWrapper(){}

        static IntWrapper get(int value) {
            IntWrapper wrapper = new IntWrapper();
            wrapper.value = value;
            return wrapper;
        }
    }
}
