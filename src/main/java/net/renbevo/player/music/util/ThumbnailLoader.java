/*
 * Decodes a thumbnail from each song's art bytes in the background and stores it on the shared
 * Song objects. There is no onPostExecute, so nothing is redrawn when it ends.
 */
package net.renbevo.player.music.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.BitmapUtils;

/**
 * Decodes in the background a thumbnail (dp_thumbnail_image_size square) of each song's art.
 * Songs without art, or whose art does not decode, keep no bitmap.
 */
public class ThumbnailLoader extends AsyncTask<Void, Void, Void> {
    private final int size;
    private final List<Song> songs;

    /**
     * The list is copied, so the caller may change its own list while this runs.
     */
    public ThumbnailLoader(Context context, List<Song> songs) {
        // getDimension gives pixels as a float; the value is truncated to whole pixels and used as
        // both width and height.
        this.size = (int) context.getResources().getDimension(R.dimen.dp_thumbnail_image_size);
        this.songs = new ArrayList<>(songs);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Song song : songs) {
            byte[] art = song.getArt();
            if (art != null) {
                // A null result from art that does not decode replaces any bitmap the song had
                // with null.
                song.setBitmap(BitmapUtils.decodeSampledBitmap(art, size, size));
            }
        }
        return null;
    }
}
