/*
 * Stand-in for the device's MediaStore provider, registered under the authority "media": one SQLite
 * table of audio rows with the columns that the app reads and writes, typed as MediaStore types
 * them. Every volume (external, external_primary, internal) answers from that table, so what is
 * inserted under external_primary is read back under external, as on a device.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, artist TEXT, mime_type TEXT, duration INTEGER,"
                        + " date_added INTEGER, _size INTEGER, is_ringtone INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_music INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, so an item URI returns every row that matches, unlike MediaStore,
        // which limits the result to that item.
        return helper.getReadableDatabase().query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow("audio", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // MediaStore gives a MIME type for its audio URIs; this stub gives null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
