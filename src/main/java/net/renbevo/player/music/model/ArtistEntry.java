/*
 * Holder for one artist row: the id and name are fixed at construction, and only the art uri,
 * which stays null until setUri, can change later.
 */
package net.renbevo.player.music.model;

import android.net.Uri;

/**
 * An artist of the Artists tab. The id is the album id of one of the artist's songs, and the
 * uri points at that album's art.
 */
public class ArtistEntry {
    private final long id;
    private final String name;
    private Uri uri;

    public ArtistEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
