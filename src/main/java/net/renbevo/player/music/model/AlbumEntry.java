/*
 * Holder for one album row: the id and name are fixed at construction, while the artist and the
 * art uri start null and are filled in afterwards through the setters.
 */
package net.renbevo.player.music.model;

import android.net.Uri;

/**
 * An album of the Albums tab: the artist is shown under the name, and the uri points at the
 * album art.
 */
public class AlbumEntry {
    private final long id;
    private final String name;
    /**
     * Null until setArtist is called.
     */
    private String artist;
    private Uri uri;

    public AlbumEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
