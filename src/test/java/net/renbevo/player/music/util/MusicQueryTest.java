/*
 * Sets up SessionStore under integer keys (0 a song list, 3 a queue, 1 a mode, 2 a SongFilter)
 * plus a playlist Mix. It then checks which songs MusicQuery.querySongs returns for each mode and
 * which song details matchesSelection accepts.
 */
package net.renbevo.player.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renbevo.player.music.AppTest;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.playlist.PlaylistStore;

import org.junit.Test;

/** MusicQuery: which songs a play request plays, and which song counts as the selection. */
public class MusicQueryTest extends AppTest {

    /**
     * Keeps list order, so the assertions also check the order of the result.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void querySongsPlaysTheListOfTheSource() {
        SessionStore store = SessionStore.getInstance();
        store.put(0, Arrays.asList(new Song(1, "A", "Ann", "One", "1000", "/a"),
                new Song(2, "B", "Bob", "Two", "1000", "/b"),
                new Song(3, "C", "Ann", "Two", "1000", "/c")));
        List<Song> queue = Arrays.asList(song("Q", "Ann", "/q"));
        store.put(3, queue);
        PlaylistStore.getInstance(app).createPlaylist("Mix");
        PlaylistStore.getInstance(app).addTracks(Arrays.asList(song("P", "Ann", "/p")), "Mix");

        store.put(1, 0);
        // Mode 0 must return the very queue list, not a copy.
        assertSame(queue, MusicQuery.querySongs(app, "Two"));
        store.put(1, 1);
        // Mode 1 matches the fourth Song argument and mode 2 the third, over the key 0 list only:
        // Q and P share Ann yet are left out.
        assertEquals(Arrays.asList("B", "C"), titles(MusicQuery.querySongs(app, "Two")));
        store.put(1, 2);
        assertEquals(Arrays.asList("A", "C"), titles(MusicQuery.querySongs(app, "Ann")));
        store.put(1, 3);
        // Modes 3 and 4 both give the tracks of playlist Mix.
        assertEquals(Arrays.asList("P"), titles(MusicQuery.querySongs(app, "Mix")));
        store.put(1, 4);
        assertEquals(Arrays.asList("P"), titles(MusicQuery.querySongs(app, "Mix")));
    }

    @Test
    public void selectionNeedsSourceSongAndMatchingSourceName() {
        SessionStore store = SessionStore.getInstance();
        store.put(1, 2);
        store.put(2, SongFilter.create("T", "Ann", "/t", "Ann", true));

        // Title, second string and path must equal the filter's; empty or Ann source names pass,
        // Bob fails, and a last argument of 1 instead of 2 fails.
        assertTrue(MusicQuery.matchesSelection("T", "Ann", "/t", "", 2));
        assertTrue(MusicQuery.matchesSelection("T", "Ann", "/t", "Ann", 2));
        assertFalse(MusicQuery.matchesSelection("T", "Ann", "/t", "Bob", 2));
        assertFalse(MusicQuery.matchesSelection("T", "Ann", "/t", "", 1));
        assertFalse(MusicQuery.matchesSelection("X", "Ann", "/t", "", 2));
        assertFalse(MusicQuery.matchesSelection("T", "Bob", "/t", "", 2));
        assertFalse(MusicQuery.matchesSelection("T", "Ann", "/x", "", 2));
    }
}
