/*
 * Changes song files on disk, then mirrors the change in the external MediaStore audio table,
 * finding the row by its DATA column, the file path.
 */
package net.renbevo.player.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

import net.renbevo.player.music.model.Song;

/**
 * Deletes and renames song files, keeping the MediaStore rows in step.
 */
public class SongFileManager {

    /**
     * Deletes the song's file and its MediaStore row.
     *
     * @return true when the file no longer exists
     */
    public static boolean deleteSong(Context context, Song song) {
        File file = new File(song.getPath());
        // The result of delete() is not used; the final exists() check decides the answer.
        file.delete();
        // The row is deleted whether or not the file went, matched on the exact path.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{song.getPath()});
        return !file.exists();
    }

    /**
     * Renames the song's file to newName in the same folder, keeping its extension. On success
     * the song gets newName as title and the new path, and its MediaStore row is updated.
     *
     * @return false when a file of the new name exists or the rename fails
     */
    public static boolean renameSong(Context context, Song song, String newName) {
        String oldPath = song.getPath();
        File file = new File(oldPath);
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        // "Track.mp3" gives ".mp3". A name with no dot, or with only a leading dot such as ".mp3",
        // gets no extension.
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File renamed = new File(file.getParentFile(), newName + extension);
        // An existing target returns false before renameTo is tried, so no file is overwritten.
        if (renamed.exists() || !file.renameTo(renamed)) {
            return false;
        }

        song.setTitle(newName);
        song.setPath(renamed.getPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, newName);
        values.put(MediaStore.Audio.Media.DATA, renamed.getPath());
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{oldPath});
        return true;
    }
}
