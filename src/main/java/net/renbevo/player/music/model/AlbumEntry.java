package net.renbevo.player.music.model;

import android.net.Uri;

/**
 * An album of the Albums tab. The path field holds the text shown under the name (the album
 * list puts the artist there), and the uri points at the album art.
 */
public class AlbumEntry {
    private final long id;
    private final String name;
    private String path;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
