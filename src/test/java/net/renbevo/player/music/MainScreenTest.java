/*
 * Checks MainActivity's first state: five custom tabs, each with a title and an icon, the selected
 * tab's title tinted with colorToolbar, one bound service connection, and the Songs tab either
 * listing MediaStore songs or showing its empty text.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void launchShowsFiveTabsAndBindsTheService() {
        MainActivity activity = startMain();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        String[] titles = {"Songs", "Albums", "Artists", "Favorites", "Playlists"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(titles[i], text(tab, R.id.tv_tab_title).toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.iv_tab_icon)).getDrawable());
        }
        // The Albums title must change from another color to colorToolbar once page 1 is selected,
        // which shows that the tint follows the ViewPager page.
        int selectedColor = activity.getResources().getColor(R.color.colorToolbar);
        View albums = tabs.getTabAt(1).getCustomView();
        assertTrue(selectedColor != ((TextView) albums.findViewById(R.id.tv_tab_title)).getCurrentTextColor());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals(selectedColor, ((TextView) albums.findViewById(R.id.tv_tab_title)).getCurrentTextColor());
        // Only MainActivity has bound at this point, so exactly one connection is expected.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * "alpha" is expected last: capitals are expected to sort before lowercase letters, so the
     * order is Beta, Gamma, alpha.
     */
    @Test
    public void songsTabListsTheDeviceSongsByTitle() throws Exception {
        addSong("Beta", "Ann", "One", 1000);
        addSong("alpha", "Bob", "Two", 1000);
        addSong("Gamma", "Ann", "One", 1000);
        MainActivity activity = startMain();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.rv_song));
        assertEquals(3, list.getChildCount());
        assertEquals("Beta", text(list.getChildAt(0), R.id.tv_item_song_title).toString());
        assertEquals("Gamma", text(list.getChildAt(1), R.id.tv_item_song_title).toString());
        assertEquals("alpha", text(list.getChildAt(2), R.id.tv_item_song_title).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_song_no_song).getVisibility());
    }

    /**
     * With no addSong calls, the MediaStore is empty and the empty-state text must be shown.
     */
    @Test
    public void songsTabWithNoSongsShowsTheEmptyState() {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_song_no_song).getVisibility());
    }
}
