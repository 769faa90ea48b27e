/*
 * Persists a DeliveryStatus per row id in one SQLite table, storing the enum's ordinal as an
 * integer. insertStatus adds rows, updateStatus and deleteStatus act on every row with the id, and
 * getStatus reads one back and maps the integer to a constant. Each method opens the database,
 * runs one statement and closes it again. A row id of -1 makes the writes do nothing and makes
 * getStatus return STATUS_UNKNOWN.
 */
package app.call;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database that stores a dispatch status per row id.
 */
 public final class DispatchStatusDatabase extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "service_dispatch_statuses";
    /**
     * Renaming the file leaves existing data behind in the old file.
     */
    private static final String DATABASE_NAME = "service_dispatch_events.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ROW_ID = "row_id";
    private static final String COLUMN_DISPATCH_STATUS = "dispatch_status";

    public DispatchStatusDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // row_id has no unique constraint, so two insertStatus calls for the same id keep two
        // rows.
        final String createTableSQL = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_DISPATCH_STATUS + " integer not null, " + COLUMN_ROW_ID + " integer not null);";
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Reruns the create statement on the existing database without dropping anything first.
        onCreate(db);
    }

    public void insertStatus(final long rowID, final DeliveryStatus status) {
        // STATUS_UNKNOWN is never written by insert.
        if (status == DeliveryStatus.STATUS_UNKNOWN || rowID == -1) {
            return;
        }

        // getStatus maps 0 to 3 back to PENDING, IN_TRANSIT, DISPATCHED and COMPLETED, so the enum
        // order must keep those four in those positions.
        final int statusID = status.ordinal();
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            final ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ROW_ID, rowID);
            contentValues.put(COLUMN_DISPATCH_STATUS, statusID);
            sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
            // Closing means the next call reopens the file. A failure is only printed, so the
            // caller gets no sign that nothing was stored.
            sqLiteDatabase.close();
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }

    }

    public void updateStatus(final long rowID, final DeliveryStatus status) {
        if (rowID == -1) {
            return;
        }

        // Unlike insertStatus, there is no STATUS_UNKNOWN check here, and a null status throws
        // NullPointerException before the try.
        final int statusID = status.ordinal();
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            final ContentValues cv = new ContentValues();
            cv.put(COLUMN_ROW_ID, rowID);
            cv.put(COLUMN_DISPATCH_STATUS, statusID);
            // Creates no row when none matches the id. rowID is a long, so concatenation adds only
            // digits and a possible minus sign.
            sqLiteDatabase.update(TABLE_NAME, cv, "row_id=" + rowID, null);
            sqLiteDatabase.close();
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
    }

    public void deleteStatus(final long rowID) {
        if (rowID == -1) {
            return;
        }
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Removes every row for the id, including duplicates left by repeated inserts.
            sqLiteDatabase.delete(TABLE_NAME, "row_id=" + rowID, null);
            sqLiteDatabase.close();
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
    }

    public DeliveryStatus getStatus(final long rowID) {
        if (rowID == -1) {
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = getReadableDatabase();
        } catch (SQLiteException sqe) {
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        // An exception thrown by the query itself is not caught here and reaches the caller.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + COLUMN_DISPATCH_STATUS + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ROW_ID + " = ?", new String[]{
                String.valueOf(rowID)
        });

        if (cursor == null) {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        try {
            // On an empty result moveToFirst returns false rather than throwing; the count check
            // below handles that case.
            cursor.moveToFirst();
        } catch (Exception e2) {
            if (cursor != null) {
                cursor.close();
            }

            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        final int statusID;
        try {
            // When several rows match, the first row the query returns decides the result.
            statusID = cursor.getInt(cursor.getColumnIndex(COLUMN_DISPATCH_STATUS));
        } catch (CursorIndexOutOfBoundsException cioobe) {
            if (cursor != null) {
                cursor.close();
            }

            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            return DeliveryStatus.STATUS_UNKNOWN;
        }

        if (cursor != null) {
            cursor.close();
        }
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        // For example, a stored 2 reads back as STATUS_DISPATCHED, and a stored 7 as
        // STATUS_UNKNOWN.
        switch (statusID) {
            case 0:
                return DeliveryStatus.STATUS_PENDING;
            case 1:
                return DeliveryStatus.STATUS_IN_TRANSIT;
            case 2:
                return DeliveryStatus.STATUS_DISPATCHED;
            case 3:
                return DeliveryStatus.STATUS_COMPLETED;

            default:
                return DeliveryStatus.STATUS_UNKNOWN;
        }
    }
}
