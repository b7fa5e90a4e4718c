package net.renbevo.player.music.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.BitmapUtils;

/**
 * Class supports CRUD operations for Playlist local database
 */
public class PlaylistStore {
    /**
     * One shared instance. Only the first caller's context is kept and used for resources, and
     * later contexts are ignored.
     */
    private static PlaylistStore instance = null;
    private SQLiteDatabase database;
    private Context context;

    protected PlaylistStore(Context context) {
        this.context = context;
        PlaylistDbHelper dbHelper = new PlaylistDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public static PlaylistStore getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistStore(context);
        }
        return instance;
    }

    /**
     * Each playlist corresponds to one entry in toh_playlist table.
     * This method renames the corresponding entry in toh_playlist table
     *
     * @param playlistName the name of the playlist to be renamed
     * @param newName      new name
     */
    public void renamePlaylist(String playlistName, String newName) {
        // The same name again changes nothing; going on would delete the playlist itself.
        if (playlistName.equals(newName)) {
            return;
        }
        // The order matters. The new row must exist before tracks point at it. The old row goes
        // last, so its deleteTracks call finds no tracks left to remove.
        createPlaylist(newName);
        renameTracks(playlistName, newName);
        deletePlaylist(playlistName);
    }

    /**
     * @return a list of playlists ignoring the Favorite playlist
     */
    public List<AlbumArt> getPlaylists() {
        List<AlbumArt> playlists = new ArrayList<AlbumArt>();
        // Favorites is excluded by exact name only. Column 0 is playlist_name, the only column of
        // toh_playlist.
        Cursor cursor = database.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name != ?", new String[]{"Favorites"});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AlbumArt playlist = new AlbumArt();
                playlist.setName(cursor.getString(0));
                playlists.add(playlist);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Finds a playlist by its name
     *
     * @param playlistName the name of the playlist
     * @return the playlist, or null if there is none with that name
     */
    public AlbumArt getPlaylist(String playlistName) {
        AlbumArt result = null;
        Cursor cursor = database.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name = ?", new String[]{playlistName});
        if (cursor != null) {
            cursor.moveToFirst();
            // playlist_name is the primary key, so this loop runs at most once. With no match the
            // method returns null.
            while (!cursor.isAfterLast()) {
                result = new AlbumArt();
                result.setName(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Counts the tracks of a playlist
     *
     * @param playlistName the name of the playlist
     * @return number of tracks in the playlist
     */
    public int countTracks(String playlistName) {
        int count = 0;
        // count(*) always returns exactly one row, so the loop reads one value. An unknown
        // playlist gives 0.
        Cursor cursor = database.rawQuery("SELECT count(*) FROM toh_pl_track WHERE playlist_name = ?", new String[]{playlistName});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Updates details (title, path) of a song of a playlist in local database
     *
     * @param oldTitle     current title of the track
     * @param artist       artist of the track
     * @param newTitle     new title
     * @param newPath      new path
     * @param playlistName the playlist that the track is in
     */
    public void updateTrack(String oldTitle, String artist, String newTitle, String newPath, String playlistName) {
        ContentValues values = new ContentValues();
        values.put("track_title", newTitle);
        values.put("track_path", newPath);
        // (track_title, playlist_name) is the primary key, so at most one row matches. newTitle
        // must not already exist in the same playlist.
        String whereClause = "track_title = ? AND track_artist = ? AND playlist_name = ?";
        String[] whereArgs = {oldTitle, artist, playlistName};
        database.update("toh_pl_track", values, whereClause, whereArgs);
    }

    /**
     * Adds list of tracks to a playlist
     *
     * @param tracks       list of tracks
     * @param playlistName playlist name
     */
    public void addTracks(List<Song> tracks, String playlistName) {
        // SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing. A title
        // already in the playlist is skipped silently, and the rest are still added.
        for (int i = 0; i < tracks.size(); i++) {
            Song track = tracks.get(i);
            ContentValues values = new ContentValues();
            values.put("track_title", track.getTitle());
            values.put("track_artist", track.getArtist());
            values.put("track_duration", track.getDuration());
            values.put("track_path", track.getPath());
            // Every track written through here is marked is_local = 1.
            values.put("is_local", 1);
            // Art is stored only when present, so a song without art leaves track_art_local NULL.
            if (track.getArt() != null) {

                values.put("track_art_local", track.getArt());

            }
            values.put("playlist_name", playlistName);
            database.insert("toh_pl_track", null, values);
        }
    }

    /**
     * Gets a list of all playlists including Favorite playlists
     *
     * @return a list of playlists including Favorite playlist.
     */
    public List<AlbumArt> getAllPlaylists() {
        List<AlbumArt> playlists = new ArrayList<AlbumArt>();
        Cursor cursor = database.rawQuery("SELECT * FROM toh_playlist", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AlbumArt playlist = new AlbumArt();
                playlist.setName(cursor.getString(0));
                playlists.add(playlist);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Adds a new playlist
     *
     * @param name playlist name
     */
    public void createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        // A name that already exists conflicts with the primary key. Insert then returns -1 and
        // nothing changes, so calling this twice with the same name is harmless.
        database.insert("toh_playlist", null, values);
    }

    /**
     * Each playlist corresponds to one entry in toh_playlist table.
     * This method creates a new entry in toh_playlist table and copies corresponding
     * entries in toh_pl_track table
     *
     * @param src       source playlist
     * @param dest      destination playlist
     */
    public void copyPlaylist(String src, String dest) {
        createPlaylist(dest);
        // Copies go through getTracks and addTracks. Only the title, artist, duration, path and
        // local art are carried over.
        List<Song> currentTracks = getTracks(src);
        addTracks(currentTracks, dest);
    }

    /**
     * Deletes a playlist
     *
     * @param name playlist name
     */
    public void deletePlaylist(String name) {
        // Tracks are removed before their playlist row, so no track is left referring to a missing
        // playlist.
        deleteTracks(name);
        database.delete("toh_playlist", "playlist_name = ?", new String[]{name});
    }

    /**
     * Deletes a track
     *
     * @param title        the title of the track to be deleted
     * @param playlistName the playlist that the track is in
     */
    public void deleteTrack(String title, String playlistName) {
        String whereClause = "track_title = ? AND playlist_name = ?";
        String[] whereArgs = {title, playlistName};
        database.delete("toh_pl_track", whereClause, whereArgs);
    }

    /**
     * Deletes a track only when its artist matches too
     *
     * @param title        the title of the track to be deleted
     * @param artist       the artist of the track
     * @param playlistName the playlist that the track is in
     */
    public void deleteTrack(String title, String artist, String playlistName) {
        String whereClause = "track_title = ? AND track_artist = ? AND playlist_name = ?";
        String[] whereArgs = {title, artist, playlistName};
        database.delete("toh_pl_track", whereClause, whereArgs);
    }

    /**
     * Gets list of songs of a playlist
     *
     * @param playlistName the name of the playlist
     * @return list of tracks (songs) in the playlist
     */
    public List<Song> getTracks(String playlistName) {
        List<Song> tracks = new ArrayList<Song>();
        Cursor cursor = database.rawQuery("SELECT * FROM toh_pl_track WHERE playlist_name = ?", new String[]{playlistName});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Song ts = new Song();
                // SELECT * returns columns in the CREATE TABLE order of PlaylistDbHelper: 0 title,
                // 1 artist, 2 duration, 3 path, 4 is_local, 5 track_art_local.
                ts.setTitle(cursor.getString(0));
                ts.setArtist(cursor.getString(1));
                ts.setDuration(cursor.getString(2));
                ts.setPath(cursor.getString(3));
                byte[] art = cursor.getBlob(5);

                // An empty blob counts as no art. The raw bytes are kept, and a square thumbnail
                // is decoded at the dp_thumbnail_image_size dimension.
                if (art != null && art.length > 0) {
                    ts.setArt(art);
                    int size = (int) context.getResources().getDimension(R.dimen.dp_thumbnail_image_size);
                    ts.setBitmap(BitmapUtils.decodeSampledBitmap(art, size, size));
                }
                tracks.add(ts);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return tracks;
    }

    private void renameTracks(String playlistName, String newName) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", newName);
        String whereClause = "playlist_name = ?";
        String[] whereArgs = {playlistName};
        // Only the track rows move to the new name. The toh_playlist rows are handled by the
        // caller.
        database.update("toh_pl_track", values, whereClause, whereArgs);
    }

    private void deleteTracks(String playlistName) {
        String whereClause = "playlist_name = ?";
        String[] whereArgs = {playlistName};
        database.delete("toh_pl_track", whereClause, whereArgs);
    }
}
