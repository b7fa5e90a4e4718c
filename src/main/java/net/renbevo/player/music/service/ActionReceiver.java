/*
 * Turns the four notification button broadcasts into calls on the playback service it was built
 * with. Previous and next also call notifySongChanged so listeners refresh; play/pause and close
 * do not.
 */
package net.renbevo.player.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages sent from a client to the media player via the Notification
 * created in {@link MusicServiceLocal}
 *
 */
public class ActionReceiver extends BroadcastReceiver {
    private MusicServiceLocal service;

    ActionReceiver(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action.equals(NotificationAction.ACTION_PLAY_PAUSE.action)) {
            service.togglePlayPause();
        } else if (action.equals(NotificationAction.ACTION_PREVIOUS.action)) {
            service.previous();
            service.notifySongChanged();
        } else if (action.equals(NotificationAction.ACTION_NEXT.action)) {
            service.next();
            service.notifySongChanged();
        } else if (action.equals(NotificationAction.ACTION_CLOSE.action)) {
            // Close goes through stopPlayback, which releases the player and removes the
            // notification instead of only stopping.
            service.stopPlayback();
        }
    }
}
