/*
 * Tests the Songs tab of MainActivity: search, tap to play, and each action in a row's popup menu.
 * Besides the rows, it checks the files in musicDir and PlaylistStore. Songs come from the
 * inherited addSong, and its returned path is used to check the file on disk. menu opens a row's
 * popup and returns its content view for a single click. startNext takes the next started intent,
 * asserts its target class and builds that activity from it. Every check follows an idle so that
 * posted main-thread work has run.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.activities.SongToPlaylistActivity;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.playlist.PlaylistStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Songs tab: search, tap to play, and the song menu (add to playlists, Favorites, rename, delete).
 */
public class SongsTabTest extends AppTest {

    @Test
    public void searchFiltersByTitleAndClearingRestores() throws Exception {
        addSong("Alpha", "Ann", "One", 1000);
        addSong("Beta", "Bob", "Two", 1000);
        addSong("Alphabet", "Cy", "Three", 1000);
        MainActivity activity = startMain();
        activity.findViewById(R.id.ib_song_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_song_search).getVisibility());
        EditText search = (EditText) activity.findViewById(R.id.actv_song_search_track);
        // The uppercase query ALPHA matches Alpha and Alphabet, so filtering ignores case; Beta is
        // dropped.
        search.setText("ALPHA");
        idle();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.tv_item_song_title).toString());
        assertEquals("Alphabet", text(list.getChildAt(1), R.id.tv_item_song_title).toString());

        // Clearing the text restores all three rows. Beta returns third, after Alpha and Alphabet,
        // so the full list is ordered by title here rather than by the order the songs were added.
        activity.findViewById(R.id.ib_song_clear_search_text).performClick();
        idle();
        assertEquals(3, layout(list).getChildCount());
        assertEquals("Beta", text(list.getChildAt(2), R.id.tv_item_song_title).toString());
    }

    @Test
    public void tappingASongPlaysItAndTappingAgainOpensThePlayer() throws Exception {
        addSong("Alpha", "Ann", "One", 60000);
        addSong("Beta", "Bob", "Two", 60000);
        MainActivity activity = startMain();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        // Tapping row 1 (Beta) starts that song and opens no other screen.
        list.getChildAt(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Beta", service.getCurrentSong().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_playing).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Tapping the row of the song already playing opens PlayerActivity instead, and the player
        // shows that song.
        layout(list).getChildAt(1).performClick();
        idle();
        Activity player = startNext(activity, PlayerActivity.class);
        assertEquals("Beta", text(player.getWindow().getDecorView(), R.id.tv_song_title).toString());
    }

    @Test
    public void addToPlaylistsSavesTheSongInEachTickedPlaylist() throws Exception {
        addSong("Alpha", "Ann", "One", 1000);
        MainActivity activity = startMain();
        // Add to playlists opens SongToPlaylistActivity, which shows the chosen song's title.
        menu(activity, 0).findViewById(R.id.pw_song_add_playlist).performClick();
        Activity picker = startNext(activity, SongToPlaylistActivity.class);
        assertEquals("Alpha", text(picker.getWindow().getDecorView(), R.id.tv_song_to_pl_selected).toString());

        // An empty name is refused with a toast and creates nothing, so only Road and Gym make up
        // the adapter's two rows.
        newPlaylist(picker, "");
        assertEquals(app.getString(R.string.msg_playlist_name_empty), ShadowToast.getTextOfLatestToast());
        newPlaylist(picker, "Road");
        newPlaylist(picker, "Gym");
        ListView playlists = (ListView) picker.findViewById(R.id.lv_song_to_pl_data);
        assertEquals(2, playlists.getAdapter().getCount());
        // Item clicks by position, with a null view, tick both playlists. Saving closes the picker
        // and stores Alpha once in each.
        playlists.performItemClick(null, 0, 0);
        playlists.performItemClick(null, 1, 1);
        picker.findViewById(R.id.ib_song_to_pl_save).performClick();
        idle();

        assertTrue(picker.isFinishing());
        for (String name : new String[]{"Road", "Gym"}) {
            List<Song> tracks = PlaylistStore.getInstance(app).getTracks(name);
            assertEquals(1, tracks.size());
            assertEquals("Alpha", tracks.get(0).getTitle());
        }
    }

    @Test
    public void addToFavoritesPutsTheSongInFavorites() throws Exception {
        // The stored favorite must keep the exact path that addSong returned, not just the title.
        String path = addSong("Alpha", "Ann", "One", 1000);
        MainActivity activity = startMain();
        menu(activity, 0).findViewById(R.id.pw_song_add_favorite).performClick();
        idle();
        List<Song> favorites = PlaylistStore.getInstance(app).getTracks("Favorites");
        assertEquals(1, favorites.size());
        assertEquals("Alpha", favorites.get(0).getTitle());
        assertEquals(path, favorites.get(0).getPath());
    }

    @Test
    public void renameRenamesTheFileListAndPlaylistsButRefusesASlash() throws Exception {
        String oldPath = addSong("Alpha", "Ann", "One", 1000);
        MainActivity activity = startMain();
        // The song is added to Favorites first so the rename can be checked to reach playlist
        // entries.
        menu(activity, 0).findViewById(R.id.pw_song_add_favorite).performClick();
        idle();

        menu(activity, 0).findViewById(R.id.pw_song_rename).performClick();
        // A name containing a slash is refused with a toast, and the file stays at its old path.
        answerDialog("Live/Demo");
        assertEquals(app.getString(R.string.msg_song_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(oldPath).exists());

        menu(activity, 0).findViewById(R.id.pw_song_rename).performClick();
        answerDialog("Omega");
        // The renamed file keeps its .mp3 extension in musicDir. The list row, the Favorites
        // entry's title and its path all follow the new name.
        File renamed = new File(musicDir, "Omega.mp3");
        assertFalse(new File(oldPath).exists());
        assertTrue(renamed.exists());
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        assertEquals("Omega", text(list.getChildAt(0), R.id.tv_item_song_title).toString());
        Song favorite = PlaylistStore.getInstance(app).getTracks("Favorites").get(0);
        assertEquals("Omega", favorite.getTitle());
        assertEquals(renamed.getPath(), favorite.getPath());
    }

    @Test
    public void deleteRemovesFileAndPlaylistEntriesButNotThePlayingOrAnUndeletableSong() throws Exception {
        String playing = addSong("Alpha", "Ann", "One", 60000);
        String other = addSong("Beta", "Bob", "Two", 60000);
        // Gamma's file is replaced by a non-empty directory at the same path, so deleting it fails
        // and the failure branch runs.
        File stuck = new File(addSong("Gamma", "Cid", "Three", 60000));
        stuck.delete();
        new File(stuck, "part").mkdirs();
        PlaylistStore.getInstance(app).createPlaylist("Mix");
        // Mix holds a different song also titled Beta, by Cy at another path. Deleting the real
        // Beta must leave it alone, so removal does not match by title alone.
        PlaylistStore.getInstance(app).addTracks(Arrays.asList(song("Beta", "Cy", "/m/beta.mp3")), "Mix");
        MainActivity activity = startMain();
        // Tapping row 0 plays Alpha. Deleting the playing song is refused with a toast, and its
        // file remains.
        layout((RecyclerView) activity.findViewById(R.id.rv_song)).getChildAt(0).performClick();
        idle();
        menu(activity, 0).findViewById(R.id.pw_song_delete).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_song_playing_song_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(playing).exists());

        // Beta is put in Favorites, then deleted after the confirmation. Its file and Favorites
        // entry go, while the look-alike entry in Mix stays.
        menu(activity, 1).findViewById(R.id.pw_song_add_favorite).performClick();
        idle();
        menu(activity, 1).findViewById(R.id.pw_song_delete).performClick();
        answerDialog(null);
        assertFalse(new File(other).exists());
        assertTrue(PlaylistStore.getInstance(app).getTracks("Favorites").isEmpty());
        assertEquals("Cy", PlaylistStore.getInstance(app).getTracks("Mix").get(0).getArtist());
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.tv_item_song_title).toString());

        // After Beta is gone, Gamma is row 1. Its delete fails, so its Favorites entry and its row
        // both remain.
        menu(activity, 1).findViewById(R.id.pw_song_add_favorite).performClick();
        idle();
        menu(activity, 1).findViewById(R.id.pw_song_delete).performClick();
        answerDialog(null);
        assertEquals(app.getString(R.string.msg_delete_song_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Gamma", PlaylistStore.getInstance(app).getTracks("Favorites").get(0).getTitle());
        assertEquals("Gamma", text(layout(list).getChildAt(1), R.id.tv_item_song_title).toString());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        layout((RecyclerView) activity.findViewById(R.id.rv_album)).getChildAt(0).performClick();
        idle();
        RecyclerView tracks = layout((RecyclerView) activity.findViewById(R.id.rv_album_detail));
        tracks.getChildAt(0).performClick();
        idle();
        layout(tracks).getChildAt(0).findViewById(R.id.ib_item_song_more).performClick();
        idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pw_song_delete).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_song_playing_song_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(playing).exists());
    }

    /** Taps the row's "more" button and returns the popup menu it opens. */
    private View menu(MainActivity activity, int row) {
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        list.getChildAt(row).findViewById(R.id.ib_item_song_more).performClick();
        idle();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static Activity startNext(Activity from, Class<? extends Activity> type) {
        // Consumes the next started intent, so consecutive calls see different intents. A wrong
        // target fails before the activity is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    private static void newPlaylist(Activity picker, String name) {
        // Opens the new-playlist dialog and answers it with the given name; an empty name leads to
        // the empty-name toast.
        picker.findViewById(R.id.btn_song_to_pl_add_playlist).performClick();
        answerDialog(name);
    }
}
