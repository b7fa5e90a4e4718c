package net.renbevo.player.music.model;

/**
 * Identifies the song being played: its title, artist and path, the name of the source it plays
 * from (album, artist or playlist name, empty for the Songs tab) and whether it is playing.
 */
public class SongFilter {
    private final String title;
    private final String artist;
    private final String album;
    private final String data;
    private final boolean enabled;

    private SongFilter(String title, String artist, String album, String data, boolean enabled) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.data = data;
        this.enabled = enabled;
    }

    /**
     * @param album   the song's path (not its album name)
     * @param data    the name of the source the song plays from
     * @param enabled true while the song is playing
     */
    public static SongFilter create(String title, String artist, String album, String data, boolean enabled) {
        return new SongFilter(title, artist, album, data, enabled);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * @return the song's path
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @return the name of the source the song plays from
     */
    public String getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
