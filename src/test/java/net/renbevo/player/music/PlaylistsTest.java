/*
 * Drives the Playlists tab of MainActivity through Robolectric and checks both the rows on screen
 * and PlaylistStore after each action. Each test seeds PlaylistStore directly, builds MainActivity
 * and switches the pager to the Playlists page through openPlaylistsTab. It then acts through
 * clicks on buttons, popup windows and dialogs. Dialogs are answered through the two-argument
 * answerDialog, which first checks the prefilled text and then passes the typed text to the
 * inherited one-argument answerDialog. Both tests create a Favorites playlist up front, so the
 * assertions also cover how the screen treats that name.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renbevo.player.music.activities.PlaylistAddSongActivity;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.playlist.PlaylistStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Playlists tab: the playlist list with its dialogs, and the playlist detail screen. */
public class PlaylistsTest extends AppTest {

    @Test
    public void createRenameAndDeletePlaylistWhileFavoritesIsNotOffered() {
        // Favorites is created before the activity starts, yet the tab still shows its no-playlist
        // text and later lists only user playlists. Favorites stays in the store but never gets a
        // row.
        PlaylistStore store = PlaylistStore.getInstance(app);
        store.createPlaylist("Favorites");
        MainActivity activity = openPlaylistsTab(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_playlist_no_playlist).getVisibility());

        // A new playlist's dialog must open with an empty name; typing Road creates the playlist
        // and shows the create toast.
        activity.findViewById(R.id.ib_playlist_add_new_playlist).performClick();
        answerDialog("", "Road");
        assertEquals(app.getString(R.string.msg_playlist_create_ok), ShadowToast.getTextOfLatestToast());
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_playlist));
        assertEquals(1, list.getChildCount());
        assertEquals("Road", text(list.getChildAt(0), R.id.tv_playlist_name).toString());
        // An empty playlist's info line reads exactly "0 song".
        assertEquals("0 song", text(list.getChildAt(0), R.id.tv_playlist_info).toString());

        // Rename is reached through the row's more button and its popup, and the dialog must open
        // prefilled with the current name.
        popupItem(list.getChildAt(0).findViewById(R.id.ib_item_playlist_more), R.id.pw_playlist_rename);
        answerDialog("Road", "Trip");
        layout(list);
        assertEquals("Trip", text(list.getChildAt(0), R.id.tv_playlist_name).toString());
        // The rename must drop the old key as well as add the new one, or both names would
        // resolve.
        assertNull(store.getPlaylist("Road"));
        assertNotNull(store.getPlaylist("Trip"));

        popupItem(list.getChildAt(0).findViewById(R.id.ib_item_playlist_more), R.id.pw_playlist_delete);
        // null skips the prefill check because the delete confirmation has no name field; the
        // typed null is handled by the inherited answerDialog.
        answerDialog(null, null);
        assertEquals(app.getString(R.string.msg_delete_playlist_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, layout(list).getChildCount());
        assertNull(store.getPlaylist("Trip"));
        // Deleting Trip must leave Favorites in the store. The empty-state text returns because no
        // listed playlist remains.
        assertNotNull(store.getPlaylist("Favorites"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_playlist_no_playlist).getVisibility());
    }

    @Test
    public void playlistDetailAddsRemovesShufflesAndSavesACopy() throws Exception {
        addSong("Alpha", "Ann", "One", 60000);
        addSong("Beta", "Bob", "Two", 60000);
        addSong("Gamma", "Cid", "Three", 60000);
        PlaylistStore store = PlaylistStore.getInstance(app);
        store.createPlaylist("Mix");
        store.createPlaylist("Favorites");
        // The controller is kept so MainActivity can be paused and stopped while the picker is in
        // front, then restarted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = openPlaylistsTab(main);
        // Row 0 is Mix, since Favorites gets no row, as the first test shows.
        layout((RecyclerView) activity.findViewById(R.id.rv_playlist)).getChildAt(0).performClick();
        idle();
        assertEquals("Mix", text(activity.getWindow().getDecorView(), R.id.tv_pl_detail_title).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_pl_detail_no_song).getVisibility());

        activity.findViewById(R.id.ib_pl_detail_add).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistAddSongActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused and stopped to mimic going to the background while
        // PlaylistAddSongActivity runs. The restart and resume further down come before the detail
        // list is read again.
        main.pause().stop();
        PlaylistAddSongActivity picker = Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup().get();
        idle();
        ListView choices = (ListView) picker.findViewById(R.id.lv_add_song);
        layout(choices);
        // Ticking rows 0 to 2 selects every song. The later assertion shows that the picker lists
        // them as Alpha, Beta, Gamma.
        for (int i = 0; i < 3; i++) {
            choices.performItemClick(choices.getChildAt(i), i, i);
        }
        picker.findViewById(R.id.ib_add_song_save).performClick();
        assertEquals(app.getString(R.string.msg_add_song_to_playlist_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        main.restart().resume();
        idle();
        RecyclerView songs = layout((RecyclerView) activity.findViewById(R.id.rv_pl_detail));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rowTitles(songs));

        // Removing row 1 (Beta) must update both the visible list and the tracks stored for Mix.
        popupItem(songs.getChildAt(1).findViewById(R.id.ib_item_pl_detail_more), R.id.pw_pl_detail_remove);
        assertEquals(Arrays.asList("Alpha", "Gamma"), rowTitles(layout(songs)));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(store.getTracks("Mix")));

        // Shuffle all must start playback of Mix with shuffle on. The current song is only checked
        // to be one of Mix's tracks, because shuffle chooses it.
        moreMenuItem(activity, R.id.menu_shuffle_all);
        assertTrue(service.isShuffle());
        assertTrue(service.isPlaying());
        assertEquals("Mix", service.getSourceName());
        assertTrue(titles(store.getTracks("Mix")).contains(service.getCurrentSong().getTitle()));

        moreMenuItem(activity, R.id.menu_save_as);
        // Save as opens prefilled with "Copy of Mix". Typing the existing name Favorites is
        // refused with a toast, and Favorites stays empty.
        answerDialog("Copy of Mix", "Favorites");
        assertEquals(app.getString(R.string.msg_playlist_name_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(store.getTracks("Favorites").isEmpty());

        moreMenuItem(activity, R.id.menu_save_as);
        // A null answer keeps the prefilled text, so the copy is stored under "Copy of Mix" with
        // the two remaining tracks.
        answerDialog("Copy of Mix", null);
        assertEquals(app.getString(R.string.msg_playlist_copy_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(store.getTracks("Copy of Mix")));
    }

    /**
     * Selects page 4 of the pager, the Playlists tab, idling the looper before and after so posted
     * main-thread work has run.
     */
    private MainActivity openPlaylistsTab(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        idle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        return activity;
    }

    /** Checks the prefilled name (if given), then answers the dialog with the typed one. */
    private static void answerDialog(String shown, String typed) {
        if (shown != null) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(shown, find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        }
        answerDialog(typed);
    }

    /**
     * Clicks a row's more button, asserts that the latest popup is showing, clicks the item inside
     * it and idles so the action's posted work finishes before the caller checks results.
     */
    private void popupItem(View moreButton, int itemId) {
        moreButton.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(itemId).performClick();
        idle();
    }

    /**
     * The detail screen's more button opens a menu, and its item is then clicked through the
     * inherited clickMenuItem.
     */
    private void moreMenuItem(MainActivity activity, int itemId) {
        activity.findViewById(R.id.ib_pl_detail_more).performClick();
        idle();
        clickMenuItem(itemId);
    }

    /**
     * Reads the titles of the currently attached child rows in screen order, so the list must be
     * laid out first.
     */
    private static List<String> rowTitles(RecyclerView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(text(list.getChildAt(i), R.id.tv_item_pl_detail_title).toString());
        }
        return result;
    }

    /**
     * Maps tracks to their titles so that store contents compare against plain string lists.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> result = new ArrayList<>();
        for (Song song : songs) {
            result.add(song.getTitle());
        }
        return result;
    }
}
