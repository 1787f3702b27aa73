package isaac.aniceta.dev.sshsslopenvpn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the JSON text of one table (ConfigsData, Server or Network) in a row of its own.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private final String table;

    public DataBaseHelper(Context context, String table) {
        super(context, "configs.db", null, 1);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertData(String data) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("data", data);
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    public void updateData(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update(table, values, "id = ?", new String[]{"1"});
        close();
    }

    /**
     * The stored text, or "" when the table holds none.
     */
    public String getData() {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"data"}, "id = ?", new String[]{"1"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            close();
        }
    }
}
