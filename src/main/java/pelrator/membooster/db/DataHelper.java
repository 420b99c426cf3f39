/*
 * Keeps the whitelist of package names in a one-column SQLite table in whitelist.db, reached
 * through one shared instance. CheckData, CreateData and DeleteData each run one statement keyed
 * by package name, and showData returns every stored name. onCreate creates the table the first
 * time the database is opened.
 */
package pelrator.membooster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The whitelist: package names that a boost never kills, kept in SQLite.
 */
public class DataHelper extends SQLiteOpenHelper {
    private static final String TABLE = "whitelist";
    private static final String COLUMN = "package_name";
    private static DataHelper sInstance;

    private DataHelper(Context context) {
        super(context, "whitelist.db", null, 1);
    }

    public static synchronized DataHelper getInstance(Context context) {
        // Built on the application context so the shared instance does not keep an activity alive.
        // The method is synchronized so two threads cannot create two helpers.
        if (sInstance == null) {
            sInstance = new DataHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean CheckData(String packageName) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, COLUMN + " = ?", new String[] { packageName },
            null, null, null);
        try {
            // True when at least one row matches. With the name as primary key, at most one row
            // can match.
            return cursor.moveToFirst();
        }
        finally {
            cursor.close();
        }
    }

    public void CreateData(String packageName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN, packageName);
        // The primary key plus CONFLICT_IGNORE makes adding a name twice a no-op rather than an
        // error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void DeleteData(String packageName) {
        getWritableDatabase().delete(TABLE, COLUMN + " = ?", new String[] { packageName });
    }

    public ArrayList<String> showData() {
        ArrayList<String> list = new ArrayList<String>();
        // There is no ORDER BY, so the names come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COLUMN }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        finally {
            cursor.close();
        }
        return list;
    }
}
