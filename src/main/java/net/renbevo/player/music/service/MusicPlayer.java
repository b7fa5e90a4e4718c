/*
 * Wraps the platform media player so each lifecycle step records a PlayerState and, for most
 * steps, pushes it to the owning service's notification, broadcast and remote-control updates.
 * Playback runs as setDataSource, then prepare or prepareAsync, after which the prepared callback
 * starts playing at once. On completion the player asks the service to advance, unless an error
 * came first. The service reads the state through getState to decide toggling and duration.
 */
package net.renbevo.player.music.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The media player that plays a {@link net.renbevo.player.music.model.Song}
 *
 */
public class MusicPlayer extends MediaPlayer {
    private MusicServiceLocal service;
    private PlayerState state;

    public MusicPlayer(MusicServiceLocal service) {
        this.service = service;
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        super.setWakeMode(this.service, PowerManager.PARTIAL_WAKE_LOCK);
        super.setAudioStreamType(AudioManager.STREAM_MUSIC);

        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                state = PlayerState.PREPARED;
                notifyStateChanged();

                start();
            }
        });

        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                // After an error the platform also reports completion, so skipping onSongCompleted
                // here keeps a failed track from advancing the playlist.
                if (state != PlayerState.ERROR)
                    MusicPlayer.this.service.onSongCompleted();
                state = PlayerState.COMPLETED;
                notifyStateChanged();
            }

        });

        super.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = PlayerState.ERROR;
                notifyStateChanged();

                // Returning false lets the platform go on to call the completion listener, which
                // then sees ERROR.
                return false;
            }
        });

        state = PlayerState.IDLE;
    }

    /**
     * Fans each state out to three service hooks in a fixed order: notification, then broadcast,
     * then remote control.
     */
    private void notifyStateChanged() {
        service.updateForegroundState(state);
        service.broadcastPlayerState(state);
        service.updateRemoteState(state);
    }

    public PlayerState getState() {
        return state;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();

        state = PlayerState.PAUSED;
        notifyStateChanged();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        // No notify here; the prepared listener is what moves the state on and starts playback.
        state = PlayerState.PREPARING;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        state = PlayerState.PREPARING;
        notifyStateChanged();
    }

    @Override
    public void release() {
        super.release();
        state = PlayerState.RELEASE;
        notifyStateChanged();
    }

    @Override
    public void reset() {
        super.reset();
        // Reset goes back to IDLE silently; playCurrent follows it straight away with
        // setDataSource, which does notify.
        state = PlayerState.IDLE;
    }

    @Override
    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        state = PlayerState.INITIALIZED;
        notifyStateChanged();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        state = PlayerState.STARTED;
        notifyStateChanged();
    }

    @Override
    public void stop() {
        super.stop();
        state = PlayerState.STOPPED;
        notifyStateChanged();
    }

} // End MusicPlayer class
