/*
 * Tests PlayerActivity while it shares the bound MusicServiceLocal with MainActivity. openPlayer
 * adds three songs of known length, starts the first from the Songs list and then opens the
 * player, so every test begins with Alpha playing. Each check compares the screen (title, times,
 * button icons) with the service state after a click and an idle. The tests cover the sleep timer
 * through AlarmManager and the ringtone through the fake MediaStore and Settings.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.service.PlayerState;
import net.renbevo.player.music.service.RepeatMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen (PlayerActivity with its pager pages): transport controls and seeking,
 * shuffle/repeat/favorite and the queue page, the more menu (ringtone, effects) and the sleep timer.
 */
public class PlayerTest extends AppTest {

    /**
     * The Songs list sorts by title to Alpha (200000 ms), Beta (100000 ms), Gamma (300000 ms), so
     * row 0 starts Alpha and the queue follows that order.
     */
    private PlayerActivity openPlayer() throws Exception {
        addSong("Alpha", "Ann", "One", 200000);
        addSong("Beta", "Bob", "Two", 100000);
        addSong("Gamma", "Cid", "One", 300000);
        MainActivity main = startMain();
        layout((RecyclerView) main.findViewById(R.id.rv_song)).getChildAt(0).performClick();
        idle();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        return player;
    }

    /**
     * Returns the drawable resource id the button's image was built from, so icons can be compared
     * by resource.
     */
    private static int icon(View root, int id) {
        return shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static List<String> favorites(Context context) {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaylistStore.getInstance(context).getTracks("Favorites")) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void transportControlsPlayPauseSkipAndSeek() throws Exception {
        View screen = openPlayer().getWindow().getDecorView();
        assertEquals("Alpha", text(screen, R.id.tv_song_title).toString());
        // 200000 ms is 200 s, or 3 min 20 s, shown as "03:20".
        assertEquals("03:20", text(screen, R.id.tv_duration).toString());
        assertEquals(R.drawable.ic_pause_max, icon(screen, R.id.ib_play));

        click(screen, R.id.ib_play);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_max, icon(screen, R.id.ib_play));
        click(screen, R.id.ib_play);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause_max, icon(screen, R.id.ib_play));

        // Next moves from queue slot 0 to Beta, whose 100000 ms reads "01:40". Playback must keep
        // going after the skip.
        click(screen, R.id.ib_next);
        assertEquals("Beta", service.getCurrentSong().getTitle());
        assertEquals("Beta", text(screen, R.id.tv_song_title).toString());
        assertEquals("01:40", text(screen, R.id.tv_duration).toString());
        assertTrue(service.isPlaying());
        assertEquals(100000, service.getDuration());
        click(screen, R.id.ib_prev);
        assertEquals("Alpha", text(screen, R.id.tv_song_title).toString());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The expectations treat progress as a percent of the duration: 50 of Alpha's 200000 ms
        // gives 100000 ms, shown as "01:40" while dragging. The actual seek happens only on stop
        // tracking.
        bar.setProgress(50);
        drag.onProgressChanged(bar, 50, true);
        assertEquals("01:40", text(screen, R.id.tv_position).toString());
        drag.onStopTrackingTouch(bar);
        idle();
        assertEquals(100000, service.getCurrentPosition());
    }

    @Test
    public void shuffleRepeatFavoriteAndQueueChoice() throws Exception {
        PlayerActivity player = openPlayer();
        View screen = player.getWindow().getDecorView();

        click(screen, R.id.ib_shuffle);
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, icon(screen, R.id.ib_shuffle));
        click(screen, R.id.ib_shuffle);
        assertFalse(service.isShuffle());
        assertEquals(R.drawable.ic_no_shuffter, icon(screen, R.id.ib_shuffle));

        assertEquals(R.drawable.ic_no_repeat, icon(screen, R.id.ib_repeat));
        // Each click moves the repeat mode one step, from NONE through ALL and CURRENT back to
        // NONE, and the icon must follow every step.
        RepeatMode[] modes = {RepeatMode.REPEAT_ALL, RepeatMode.REPEAT_CURRENT, RepeatMode.REPEAT_NONE};
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_no_repeat};
        for (int i = 0; i < modes.length; i++) {
            click(screen, R.id.ib_repeat);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], icon(screen, R.id.ib_repeat));
        }

        // The favorite button toggles the current song in the store's "Favorites" list, so a
        // second click leaves it empty.
        click(screen, R.id.ib_favorite);
        assertEquals(Collections.singletonList("Alpha"), favorites(player));
        assertEquals(R.drawable.ic_favorite_2_active, icon(screen, R.id.ib_favorite));
        click(screen, R.id.ib_favorite);
        assertTrue(favorites(player).isEmpty());
        assertEquals(R.drawable.ic_favorite_2, icon(screen, R.id.ib_favorite));

        ((ViewPager) screen.findViewById(R.id.vp_playlist)).setCurrentItem(0);
        idle();
        ListView queue = layout((ListView) screen.findViewById(R.id.lv_playlist));
        assertEquals(3, queue.getChildCount());
        View row = queue.getChildAt(2);
        assertEquals("Gamma", text(row, R.id.tv_item_song_title).toString());
        queue.performItemClick(row, 2, queue.getItemIdAtPosition(2));
        idle();
        assertEquals("Gamma", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(300000, service.getDuration());
        assertEquals("Gamma", text(screen, R.id.tv_song_title).toString());
    }

    private void chooseMenuItem(View screen, int itemId) {
        click(screen, R.id.ib_more);
        clickMenuItem(itemId);
    }

    @Test
    public void menuSetsTheSongAsRingtoneAndEffectsWithoutPanelToasts() throws Exception {
        View screen = openPlayer().getWindow().getDecorView();
        String path = service.getCurrentSong().getPath();

        chooseMenuItem(screen, R.id.mi_ringtone);
        assertEquals("[Alpha] " + app.getString(R.string.msg_set_as_ringtone), ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI must also be stored under the "ringtone" system setting. The query on
        // that URI reaches MediaProvider's single audio table, so the row is looked up by file
        // path.
        assertEquals(ringtone.toString(), Settings.System.getString(app.getContentResolver(), "ringtone"));
        try (Cursor rows = app.getContentResolver().query(ringtone,
                new String[]{"_id", "is_ringtone", "title"}, "_data=?", new String[]{path}, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(ContentUris.parseId(ringtone), rows.getLong(0));
            assertEquals(1, rows.getInt(1));
            assertEquals("Alpha", rows.getString(2));
        }

        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which drives the effects item to its unsupported toast.
        shadowOf(app).checkActivities(true);
        chooseMenuItem(screen, R.id.mi_effect);
        assertEquals(app.getString(R.string.msg_no_support_sound_effect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screensSkipStateBroadcastsWhileTheServiceIsLost() throws Exception {
        openPlayer();
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // Both MainActivity and PlayerActivity have bound, so there are two connections. Each is
        // told that the service is gone.
        assertEquals(2, connections.size());
        for (ServiceConnection connection : connections) {
            connection.onServiceDisconnected(null);
        }
        // After disconnection these broadcasts, a pause state and a skip, must not reach the
        // service through either screen, so playback keeps going.
        app.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE_ALM").putExtra("PLAYER_STATE_ALM", PlayerState.PAUSED));
        app.sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void sleepTimerStopsPlaybackAtItsEndAndSwitchingOffCancelsIt() throws Exception {
        PlayerActivity player = openPlayer();
        View screen = player.getWindow().getDecorView();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        click(screen, R.id.ib_timer);
        View dialog = ((DialogFragment) player.getFragmentManager().findFragmentByTag("Timer Dialog"))
                .getDialog().getWindow().getDecorView();
        SeekBar minutes = (SeekBar) dialog.findViewById(R.id.sb_timer);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(minutes).getOnSeekBarChangeListener();

        drag.onStartTrackingTouch(minutes);
        // A progress of 5 is read as five minutes: the alarm is due at now plus 5 × 60000 ms.
        minutes.setProgress(5);
        drag.onStopTrackingTouch(minutes);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60000, alarm.triggerAtTime);

        // Switching the timer off must cancel the alarm, zero the service's sleep timer and hide
        // the minutes panel.
        click(dialog, R.id.sw_duration);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, service.getSleepTimer());
        assertEquals(View.GONE, dialog.findViewById(R.id.rl_timer).getVisibility());

        click(dialog, R.id.sw_duration);
        drag.onStartTrackingTouch(minutes);
        minutes.setProgress(1);
        drag.onStopTrackingTouch(minutes);
        // Advancing the clock by a minute does not deliver the alarm, so playback continues until
        // the test sends the alarm's PendingIntent itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(service.isPlaying());
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime());
        // Sending the alarm must stop playback, release the player (RELEASE state) and return the
        // play button to its play icon.
        alarm.operation.send();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(screen, R.id.ib_play));
    }
}
