/*
 * Fills in the embedded picture bytes of each song on a background thread, then redraws the
 * adapter on the main thread. Only the list is copied; the Song objects are shared, so the art
 * lands in the songs the adapter shows.
 */
package net.renbevo.player.music.util;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.adapter.SongAdapter;
import net.renbevo.player.music.model.Song;

/**
 * Reads the embedded picture of each song in the background, then redraws the adapter.
 */
public class EmbeddedArtLoader extends AsyncTask<Void, Void, Void> {
    private final SongAdapter adapter;
    private final List<Song> songs;

    /**
     * The list is copied, so the caller may change its own list while this runs.
     */
    public EmbeddedArtLoader(SongAdapter adapter, List<Song> songs) {
        this.adapter = adapter;
        this.songs = new ArrayList<>(songs);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // One retriever serves every file, pointed at each in turn by setDataSource, and is
        // released once at the end.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        for (Song song : songs) {
            // A file that cannot be read keeps no art; the others are still tried.
            try {
                retriever.setDataSource(song.getPath());
                byte[] art = retriever.getEmbeddedPicture();
                // A missing or empty picture leaves any art the song already had.
                if (art != null && art.length > 0) {
                    song.setArt(art);
                }
            } catch (RuntimeException ignored) {
            }
        }
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute runs on the main thread, where notifying the adapter is allowed.
        adapter.notifyDataSetChanged();
    }
}
