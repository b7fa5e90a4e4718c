/*
 * Stands in for the MediaStore with a single in-memory SQLite table. Every query, insert, update
 * and delete goes to that table whatever the URI, so audio and ringtone URIs all reach the same
 * rows.
 */
package net.renbevo.player.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's MediaStore for the tests: one audio table, whatever the media URI.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance begins with an empty
        // table.
        db = SQLiteDatabase.create(null);
        // is_music defaults to 1, so rows inserted by addSong, which never set it, carry is_music
        // 1.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " duration TEXT, _data TEXT, album_id INTEGER, is_music INTEGER DEFAULT 1,"
                + " mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored, and no GROUP BY or HAVING is applied.
        return db.query("audio", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the given URI. On failure SQLiteDatabase.insert returns
        // -1, which is appended as well.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("audio", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("audio", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
