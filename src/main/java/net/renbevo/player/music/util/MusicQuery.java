/*
 * Answers questions about the current session by reading SessionStore. Key 0 holds every song for
 * the album and artist filters, key 1 picks where querySongs takes its songs from, and key 2 is
 * compared in matchesSelection. Playlist edits go through PlaylistStore and are applied to every
 * playlist it returns, with tracks matched by title and artist.
 */
package net.renbevo.player.music.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.playlist.PlaylistStore;

/**
 * Lookups over the songs kept in the SessionStore and the playlists kept in the PlaylistStore.
 */
public class MusicQuery {

    /**
     * @return the songs of SessionStore key 0 whose album is albumName, empty when key 0 is unset
     */
    public static List<Song> findByAlbum(String albumName) {
        // A fresh list on each call, so the caller may change it without touching key 0.
        List<Song> result = new ArrayList<>();
        for (Song song : allSongs()) {
            // Calling equals on the argument means a song with a null album simply does not match;
            // albumName itself must not be null.
            if (albumName.equals(song.getAlbum())) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * @return the songs of SessionStore key 0 whose artist is artistName, empty when key 0 is unset
     */
    public static List<Song> findByArtist(String artistName) {
        List<Song> result = new ArrayList<>();
        for (Song song : allSongs()) {
            if (artistName.equals(song.getArtist())) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * The songs to play, chosen by the source in SessionStore key 1: the Songs tab queue (key 3),
     * the songs of the album or artist named label, or the tracks of the playlist named label
     * (Favorites included).
     */
    @SuppressWarnings("unchecked")
    public static List<Song> querySongs(Context context, String label) {
        SessionStore store = SessionStore.getInstance();
        // Key 1 is unboxed here, so it must be set before this runs.
        switch ((int) store.get(1)) {
            case 0:
                // Returns the stored queue itself, not a copy, and null when key 3 is unset.
                return (List<Song>) store.get(3);
            case 1:
                return findByAlbum(label);
            case 2:
                return findByArtist(label);
            case 3:
            case 4:
                return PlaylistStore.getInstance(context).getTracks(label);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * True when the song given by title, artist and path is the one playing (SessionStore key 2)
     * from the source kind given. An empty sourceName matches any source name; otherwise it must
     * equal the name that the song plays from.
     */
    public static boolean matchesSelection(String title, String artist, String path, String sourceName, int source) {
        SessionStore store = SessionStore.getInstance();
        SongFilter filter = (SongFilter) store.get(2);
        // The source kind is compared first, so a different kind returns false before any song
        // field is read; key 2 must be set by then.
        return (int) store.get(1) == source
                && title.equals(filter.getTitle())
                && artist.equals(filter.getArtist())
                && path.equals(filter.getPath())
                && (sourceName.isEmpty() || sourceName.equals(filter.getSourceName()));
    }

    /**
     * Removes from songs every entry with the same title, artist and path as song.
     */
    public static void removeSong(Song song, List<Song> songs) {
        Iterator<Song> iterator = songs.iterator();
        while (iterator.hasNext()) {
            Song item = iterator.next();
            // Matches by value, not by object, so equal copies and duplicates are all removed.
            if (item.getTitle().equals(song.getTitle())
                    && item.getArtist().equals(song.getArtist())
                    && item.getPath().equals(song.getPath())) {
                iterator.remove();
            }
        }
    }

    /**
     * Deletes the track with this song's title and artist from every playlist, Favorites included.
     */
    public static void removeFromPlaylists(Context context, Song song) {
        PlaylistStore store = PlaylistStore.getInstance(context);
        for (AlbumArt playlist : store.getAllPlaylists()) {
            // The path is not part of the match, so a track with the same title and artist from
            // another file is removed as well.
            store.deleteTrack(song.getTitle(), song.getArtist(), playlist.getName());
        }
    }

    /**
     * Gives the track known by oldTitle and oldArtist the song's current title and path, in every
     * playlist, Favorites included.
     */
    public static void updateSong(Context context, String oldTitle, String oldArtist, Song song) {
        PlaylistStore store = PlaylistStore.getInstance(context);
        for (AlbumArt playlist : store.getAllPlaylists()) {
            // No new artist is passed; only the title and the path are rewritten.
            store.updateTrack(oldTitle, oldArtist, song.getTitle(), song.getPath(), playlist.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Song> allSongs() {
        List<Song> songs = (List<Song>) SessionStore.getInstance().get(0);
        // Gives an empty list when key 0 is unset, so the finders return empty instead of failing.
        return songs == null ? new ArrayList<Song>() : songs;
    }
}
