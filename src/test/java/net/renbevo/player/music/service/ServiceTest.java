/*
 * Drives the inherited service through direct calls, its foreground notification's buttons,
 * media-button intents and the audio-focus listener, then reads back its current song and
 * PlayerState. play writes count songs that last 1000 ms, gives them to the service as the
 * playlist and starts the one at index start. It keeps the list in songs so assertPlaying can
 * compare by identity. clock advances main-looper time, which is how a song reaches completion:
 * 1001 ms passes just beyond one song's end.
 */
package net.renbevo.player.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.AppTest;
import net.renbevo.player.music.R;
import net.renbevo.player.music.model.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The music service: notification buttons, media keys, song completion under repeat and shuffle,
 * audio focus, next/previous at the list edges and the duration by player state.
 */
public class ServiceTest extends AppTest {
    /**
     * Set by play; assertPlaying compares against these exact objects, not equal copies.
     */
    private List<Song> songs;

    private void play(int count, int start) throws Exception {
        songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each song is written as a file by addSong and wrapped by song with that path; titles
            // run S0, S1 and so on.
            songs.add(song("S" + i, "Ann", addSong("S" + i, "Ann", "One", 1000)));
        }
        service.setPlaylist(songs);
        service.setCurrentSong(songs.get(start));
        service.playCurrent();
        idle();
    }

    private static void clock(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(int index) {
        assertSame(songs.get(index), service.getCurrentSong());
        // Requires STARTED as well as the right song, so a paused or completed player fails.
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    private void tap(View notification, int id) {
        notification.findViewById(id).performClick();
        idle();
    }

    @Test
    public void notificationButtonsControlPlayback() throws Exception {
        play(3, 1);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its buttons
        // can be clicked; tap idles after each click.
        View buttons = shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app));
        // The play button toggles: the first tap pauses song 1 and the second resumes it.
        tap(buttons, R.id.notify_btn_play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        tap(buttons, R.id.notify_btn_play);
        assertPlaying(1);
        tap(buttons, R.id.notify_btn_next);
        assertPlaying(2);
        // From song 2, two taps of previous step down to song 0.
        tap(buttons, R.id.notify_btn_prev);
        tap(buttons, R.id.notify_btn_prev);
        assertPlaying(0);
        // Close must release the player, leave the foreground and remove the notification.
        tap(buttons, R.id.notif_btn_close_notif);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void mediaNextKeyMovesToTheNextSongAndStopAfterReleaseIsIgnored() throws Exception {
        play(2, 0);
        // Clears earlier start requests so that getNextStartedService returns the one the receiver
        // sends.
        shadowOf(app).clearStartedServices();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // The receiver turns the key event into a service start request, and the test passes that
        // intent to onStartCommand itself.
        new MediaButtonIntentReceiver().onReceive(app, key);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        assertPlaying(1);

        // After stopPlayback, the same intent carrying a STOP key must leave the state at RELEASE.
        service.stopPlayback();
        key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        new MediaButtonIntentReceiver().onReceive(app, key);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        // Under the initial repeat mode, each completion moves to the next song. After the last
        // song the player stays on song 2 as COMPLETED instead of wrapping.
        play(3, 0);
        clock(1001);
        assertPlaying(1);
        clock(1001);
        assertPlaying(2);
        clock(1001);
        assertSame(songs.get(2), service.getCurrentSong());
        assertEquals(PlayerState.COMPLETED, service.getPlayerState());

        // REPEAT_ALL wraps from song 2 back to song 0.
        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        service.playCurrent();
        clock(1001);
        assertPlaying(0);

        // REPEAT_CURRENT replays song 0, and it still does so after shuffle is switched on.
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        clock(1001);
        assertPlaying(0);

        service.setShuffle(true);
        clock(1001);
        assertPlaying(0);

        // With no repeat and shuffle on, completion picks a song other than 0 and keeps playing.
        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        clock(1001);
        assertTrue(service.getCurrentSong() != songs.get(0));
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void audioFocusLossPausesAndOnlyTransientLossResumes() throws Exception {
        play(1, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one from the last focus request that the shadow AudioManager
        // recorded.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A permanent loss pauses playback, and a later gain does not resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());

        service.resume();
        // A transient loss pauses playback, and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousAtTheEdges() throws Exception {
        // On the last of two songs with no repeat, next shows the last-song toast and keeps song 1
        // playing.
        play(2, 1);
        service.next();
        idle();
        assertEquals(app.getString(R.string.msg_last_song), ShadowToast.getTextOfLatestToast());
        assertPlaying(1);

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        // With REPEAT_ALL, next wraps to song 0 and previous wraps back to song 1.
        service.next();
        idle();
        assertPlaying(0);
        service.previous();
        idle();
        assertPlaying(1);
    }

    @Test
    public void durationIsKnownOnlyWhilePrepared() throws Exception {
        // The duration is 0 before any song has been prepared.
        assertEquals(0, service.getDuration());
        play(1, 0);
        assertEquals(1000, service.getDuration());
        // Right after playCurrent and before idle, the duration reads 0 again, so it is reported
        // only once preparation has run. After stopPlayback it is 0 once more.
        service.playCurrent();
        assertEquals(0, service.getDuration());
        idle();
        service.stopPlayback();
        assertEquals(0, service.getDuration());
    }
}
