/*
 * Tests PlaylistStore rules directly on a fresh store each test, since resetProcess clears its
 * singleton. Tracks are compared as "title:path" strings in stored order, and playlists by name.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.playlist.PlaylistStore;

import org.junit.Test;

/** Rules of the playlist database: rename, duplicate tracks, the hidden Favorites list, copies. */
public class PlaylistStoreTest extends AppTest {

    /**
     * Adding A a second time must not create a second track, so the count stays at 2. A rename
     * must carry the tracks to the new name and leave nothing under the old one. Renaming a list
     * to its own name must keep it and its tracks.
     */
    @Test
    public void renameMovesTracksKeepsThemUnderTheSameNameAndATrackAddedTwiceIsKeptOnce() {
        PlaylistStore store = PlaylistStore.getInstance(app);
        store.createPlaylist("Old");
        store.addTracks(Arrays.asList(song("A", "Ann", "/m/a.mp3"), song("B", "Bob", "/m/b.mp3")), "Old");
        store.addTracks(Arrays.asList(song("A", "Ann", "/m/a.mp3")), "Old");
        assertEquals(2, store.countTracks("Old"));

        store.renamePlaylist("Old", "New");
        assertNull(store.getPlaylist("Old"));
        assertEquals(0, store.countTracks("Old"));
        assertEquals(Arrays.asList("A:/m/a.mp3", "B:/m/b.mp3"), tracks(store, "New"));

        store.renamePlaylist("New", "New");
        assertEquals("New", store.getPlaylist("New").getName());
        assertEquals(Arrays.asList("A:/m/a.mp3", "B:/m/b.mp3"), tracks(store, "New"));
    }

    /**
     * getPlaylists must leave out "Favorites" while getAllPlaylists includes it. A copy must hold
     * the same tracks in the same order and leave the source's two tracks in place.
     */
    @Test
    public void favoritesIsLeftOutOfPlaylistsAndCopiesHoldTheSameTracks() {
        PlaylistStore store = PlaylistStore.getInstance(app);
        store.createPlaylist("Favorites");
        store.createPlaylist("Mix");
        store.addTracks(Arrays.asList(song("A", "Ann", "/m/a.mp3"), song("B", "Bob", "/m/b.mp3")), "Mix");
        assertEquals(Arrays.asList("Mix"), names(store.getPlaylists()));
        assertEquals(Arrays.asList("Favorites", "Mix"), names(store.getAllPlaylists()));

        store.copyPlaylist("Mix", "Copy");
        assertEquals(tracks(store, "Mix"), tracks(store, "Copy"));
        assertEquals(2, store.countTracks("Mix"));
    }

    /**
     * Joining title and path makes the comparison sensitive to both fields and to their order.
     */
    private static List<String> tracks(PlaylistStore store, String playlist) {
        List<String> result = new ArrayList<>();
        for (Song song : store.getTracks(playlist)) {
            result.add(song.getTitle() + ":" + song.getPath());
        }
        return result;
    }

    private static List<String> names(List<AlbumArt> playlists) {
        List<String> result = new ArrayList<>();
        for (AlbumArt playlist : playlists) {
            result.add(playlist.getName());
        }
        return result;
    }
}
