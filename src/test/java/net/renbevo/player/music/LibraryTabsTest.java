/*
 * Drives the Albums, Artists and Favorites tabs of MainActivity against songs placed in the fake
 * MediaStore, and checks lists, detail screens, deletes and playback. Tabs are chosen by ViewPager
 * index: 1 Albums, 2 Artists, 3 Favorites. Deletes go through a popup menu and then a confirm
 * dialog answered with answerDialog(null). The checks cover both files on disk and the other tab's
 * list, so a delete must update both views. The favorites test leaves MainActivity for
 * PlaylistAddSongActivity and comes back through restart and resume, the path by which the tab has
 * to pick up new tracks.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;

import net.renbevo.player.music.activities.PlaylistAddSongActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Albums, Artists and Favorites tabs: listing, opening, deleting, adding and playing. */
public class LibraryTabsTest extends AppTest {

    /**
     * Although addSong gives each song its own album_id, the two "Red" songs are expected as a
     * single row. The albums are expected in name order, Blue before Red.
     */
    @Test
    public void albumsTabListsOpensAndDeletesAnAlbum() throws Exception {
        String one = addSong("One", "Ann", "Red", 1000);
        String two = addSong("Two", "Bob", "Red", 1000);
        String three = addSong("Three", "Ann", "Blue", 1000);
        MainActivity activity = startMain();
        openTab(activity, 1);

        RecyclerView albums = layout((RecyclerView) activity.findViewById(R.id.rv_album));
        assertEquals(2, albums.getChildCount());
        assertEquals("Blue", text(albums.getChildAt(0), R.id.tv_item_album_name).toString());
        assertEquals("Red", text(albums.getChildAt(1), R.id.tv_item_album_name).toString());
        // The Red row's info text is expected to be "Ann", the artist of its first song "One", not
        // "Bob".
        assertEquals("Ann", text(albums.getChildAt(1), R.id.tv_item_album_info).toString());

        albums.getChildAt(1).performClick();
        idle();
        assertEquals("Red", text(activity.findViewById(R.id.tb_album_detail), R.id.tv_album_detail_title).toString());
        RecyclerView tracks = layout((RecyclerView) activity.findViewById(R.id.rv_album_detail));
        assertEquals(2, tracks.getChildCount());
        assertEquals("One", text(tracks.getChildAt(0), R.id.tv_item_song_title).toString());
        assertEquals("Two", text(tracks.getChildAt(1), R.id.tv_item_song_title).toString());

        // The detail toolbar's more button opens a popup. Its first item is the album delete, and
        // the dialog is confirmed without typing.
        activity.findViewById(R.id.ib_album_detail_more).performClick();
        idle();
        clickPopupMenuItem(0);
        answerDialog(null);

        // Only files in the deleted album go: One and Two lived in Red, Three in Blue.
        assertFalse(new File(one).exists());
        assertFalse(new File(two).exists());
        assertTrue(new File(three).exists());
        assertEquals("Album deleted", ShadowToast.getTextOfLatestToast());
        albums = layout((RecyclerView) activity.findViewById(R.id.rv_album));
        assertEquals(1, albums.getChildCount());
        assertEquals("Blue", text(albums.getChildAt(0), R.id.tv_item_album_name).toString());
        // Bob's only song was in Red, so the Artists tab must also drop him, leaving Ann with
        // Three.
        openTab(activity, 2);
        RecyclerView artists = layout((RecyclerView) activity.findViewById(R.id.rv_artist));
        assertEquals(1, artists.getChildCount());
        assertEquals("Ann", text(artists.getChildAt(0), R.id.tv_item_artist_name).toString());
    }

    @Test
    public void artistsTabListsCountsOpensAndDeletesAnArtist() throws Exception {
        String one = addSong("One", "Ann", "Red", 1000);
        String two = addSong("Two", "Ann", "Blue", 1000);
        String three = addSong("Three", "Bob", "Red", 1000);
        MainActivity activity = startMain();
        openTab(activity, 2);

        RecyclerView artists = layout((RecyclerView) activity.findViewById(R.id.rv_artist));
        assertEquals(2, artists.getChildCount());
        assertEquals("Ann", text(artists.getChildAt(0), R.id.tv_item_artist_name).toString());
        // Ann has One in Red and Two in Blue, so her info reads 2 albums and 2 songs. Bob's single
        // song checks the singular wording.
        assertEquals("2 albums, 2 songs", text(artists.getChildAt(0), R.id.tv_item_artist_info).toString());
        assertEquals("1 album, 1 song", text(artists.getChildAt(1), R.id.tv_item_artist_info).toString());

        artists.getChildAt(0).performClick();
        idle();
        RecyclerView songs = layout((RecyclerView) activity.findViewById(R.id.rv_artist_detail));
        assertEquals(2, songs.getChildCount());
        assertEquals("One", text(songs.getChildAt(0), R.id.tv_item_song_title).toString());
        assertEquals("Two", text(songs.getChildAt(1), R.id.tv_item_song_title).toString());
        // Going back to the artist list is required, because the per-row more button lives only on
        // that list.
        activity.findViewById(R.id.ib_artist_detail_back).performClick();
        idle();

        artists = layout((RecyclerView) activity.findViewById(R.id.rv_artist));
        artists.getChildAt(0).findViewById(R.id.ib_item_artist_more).performClick();
        idle();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pw_artist_delete).performClick();
        answerDialog(null);

        assertFalse(new File(one).exists());
        assertFalse(new File(two).exists());
        assertTrue(new File(three).exists());
        assertEquals("Artist deleted", ShadowToast.getTextOfLatestToast());
        artists = layout((RecyclerView) activity.findViewById(R.id.rv_artist));
        assertEquals(1, artists.getChildCount());
        assertEquals("Bob", text(artists.getChildAt(0), R.id.tv_item_artist_name).toString());
        // After Ann's songs go, only Three is left, in Red, so Blue vanishes from Albums.
        openTab(activity, 1);
        RecyclerView albums = layout((RecyclerView) activity.findViewById(R.id.rv_album));
        assertEquals(1, albums.getChildCount());
        assertEquals("Red", text(albums.getChildAt(0), R.id.tv_item_album_name).toString());
    }

    @Test
    public void favoritesAreAddedRemovedAndPlayed() throws Exception {
        addSong("Alpha", "Ann", "Red", 1000);
        addSong("Beta", "Bob", "Red", 1000);
        String gamma = addSong("Gamma", "Cid", "Blue", 1000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        idle();
        openTab(activity, 3);

        activity.findViewById(R.id.ib_favorite_add).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pausing and stopping main mirrors leaving the screen. The restart and resume below are
        // what makes the Favorites tab show the saved tracks.
        main.pause().stop();
        Activity adder = Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup().get();
        idle();
        ListView choices = (ListView) adder.findViewById(R.id.lv_add_song);
        assertEquals(3, choices.getAdapter().getCount());
        // Beta is ticked twice, so it ends unchecked and only Alpha and Gamma are saved, in list
        // order.
        tick(choices, 0);
        tick(choices, 1);
        tick(choices, 2);
        tick(choices, 1);
        adder.findViewById(R.id.ib_add_song_save).performClick();
        idle();
        assertTrue(adder.isFinishing());
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        main.restart().resume();
        idle();

        RecyclerView favorites = layout((RecyclerView) activity.findViewById(R.id.rv_favorite));
        assertEquals(2, favorites.getChildCount());
        assertEquals("Alpha", text(favorites.getChildAt(0), R.id.tv_item_pl_detail_title).toString());
        assertEquals("Gamma", text(favorites.getChildAt(1), R.id.tv_item_pl_detail_title).toString());

        // Removing Alpha through its row popup leaves Gamma alone, at row 0.
        favorites.getChildAt(0).findViewById(R.id.ib_item_pl_detail_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pw_pl_detail_remove).performClick();
        idle();
        favorites = layout(favorites);
        assertEquals(1, favorites.getChildCount());
        assertEquals("Gamma", text(favorites.getChildAt(0), R.id.tv_item_pl_detail_title).toString());

        // Tapping a favorite plays that file and names "Favorites" as the playback source.
        favorites.getChildAt(0).performClick();
        idle();
        assertEquals(gamma, service.getCurrentSong().getPath());
        assertEquals("Favorites", service.getSourceName());
    }

    private static void openTab(MainActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        idle();
    }

    /**
     * Builds a real row view from the adapter and passes the position as the item id too, so any
     * click listener that uses either value receives it.
     */
    private static void tick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Picks by position rather than by id, unlike clickMenuItem. AbsListView covers whichever list
     * type the popup uses.
     */
    private void clickPopupMenuItem(int position) {
        AbsListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), AbsListView.class);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }
}
