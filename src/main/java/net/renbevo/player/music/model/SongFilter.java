/*
 * Immutable snapshot of the playing song, stored under SessionStore key 2, where
 * MusicQuery.matchesSelection compares its title, artist, path and source name. Because it cannot
 * change, a new state such as a pause needs a new instance from create.
 */
package net.renbevo.player.music.model;

/**
 * Identifies the song being played: its title, artist and path, the name of the source it plays
 * from (album, artist or playlist name, empty for the Songs tab) and whether it is playing.
 */
public class SongFilter {
    private final String title;
    private final String artist;
    private final String path;
    private final String sourceName;
    private final boolean playing;

    /**
     * Private, so every instance comes from create.
     */
    private SongFilter(String title, String artist, String path, String sourceName, boolean playing) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.sourceName = sourceName;
        this.playing = playing;
    }

    /**
     * @param sourceName the name of the source the song plays from
     * @param playing    true while the song is playing
     */
    public static SongFilter create(String title, String artist, String path, String sourceName, boolean playing) {
        // Passes the values through unchecked; nulls are kept as given.
        return new SongFilter(title, artist, path, sourceName, playing);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the name of the source the song plays from
     */
    public String getSourceName() {
        return sourceName;
    }

    public boolean isPlaying() {
        return playing;
    }
}
