/*
 * Plain holder for one playlist's display data: all three fields start null and are filled one at
 * a time through the setters, with no check that the bitmap matches the bytes.
 */
package net.renbevo.player.music.model;

import android.graphics.Bitmap;

/**
 * A playlist row: its name, and the cover taken from one of its tracks (raw bytes and thumbnail).
 */
public class AlbumArt {
    private String name;
    private byte[] data;
    private Bitmap bitmap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
