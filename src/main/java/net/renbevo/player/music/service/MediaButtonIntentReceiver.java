/*
 * Turns a media button broadcast into a start command for MusicServiceLocal. The key event is read
 * from the intent, filtered, mapped to a MediaKeyCommand and sent under the service action with
 * the command as an extra. Keys without a mapping send nothing.
 */
package net.renbevo.player.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media button broadcasts and hands each key press to {@link MusicServiceLocal} as a
 * {@link MediaKeyCommand}. Only the key down is handled, so one press sends one command.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Anything other than an ACTION_DOWN under ACTION_MEDIA_BUTTON is dropped, so the
        // ACTION_UP of the same press starts nothing.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        MediaKeyCommand cmd;
        switch (event.getKeyCode()) {
            // The headset hook is treated like play/pause, so a single-button headset toggles
            // playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                cmd = MediaKeyCommand.CMDTOGGLEPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                cmd = MediaKeyCommand.CMDPLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                cmd = MediaKeyCommand.CMDPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                cmd = MediaKeyCommand.CMDNEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                cmd = MediaKeyCommand.CMDPREVIOUS;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                cmd = MediaKeyCommand.CMDSTOP;
                break;
            // Fast forward, rewind and every other key code return here without starting the
            // service.
            default:
                return;
        }
        // Explicit intent to the service class; startService creates the service if it is not
        // running and then delivers the command.
        Intent command = new Intent(context, MusicServiceLocal.class);
        command.setAction("ACTION_MEDIA_KEY_EVENT_ALM");
        command.putExtra("MEDIA_KEY_EVENT_ALM", cmd);
        context.startService(command);
    }
}
