/*
 * Creates and versions the on-device SQLite database behind playlists. It has one table of
 * playlist names and one of tracks, and each track row is keyed by its title together with its
 * playlist name.
 */
package net.renbevo.player.music.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for playlist local database
 */
public class PlaylistDbHelper extends SQLiteOpenHelper {

    private final Context context;

    public PlaylistDbHelper(Context context) {
        // Database version 1; a higher number here makes onUpgrade run on an existing database.
        super(context, "toh_andlocalmusic", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_playlist(" +
                "playlist_name TEXT PRIMARY KEY);");

        // A title may appear in many playlists but only once per playlist, because the key pairs
        // title with playlist name.
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_pl_track(" +
                "track_title TEXT, " +
                "track_artist TEXT, " +
                "track_duration TEXT, " +
                "track_path TEXT," +
                "is_local INTEGER, " +
                "track_art_local BLOB, " +
                "track_art_remote TEXT, " +
                "playlist_name TEXT," +
                "PRIMARY KEY (track_title, playlist_name)," +
                "FOREIGN KEY(playlist_name) REFERENCES toh_playlist(playlist_name));");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored playlist and track, then onCreate rebuilds both tables
        // empty.
        db.execSQL("DROP TABLE IF EXISTS toh_pl_track");
        db.execSQL("DROP TABLE IF EXISTS toh_playlist");
        onCreate(db);
    }

}
