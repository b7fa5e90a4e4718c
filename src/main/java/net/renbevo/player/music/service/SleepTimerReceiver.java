/*
 * Stops playback through the MusicServiceLocal given by setService whenever its broadcast arrives,
 * whatever the intent holds.
 */
package net.renbevo.player.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the sleep timer alarm set in {@link MusicServiceLocal#setSleepTimer(long)} and stops
 * playback.
 */
public class SleepTimerReceiver extends BroadcastReceiver {
    private MusicServiceLocal service;

    /**
     * Must be called before the alarm fires, since onReceive uses the service directly.
     */
    public void setService(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        service.stopPlayback();
    }
}
