/*
 * Names the four broadcast action strings that notification buttons send and ActionReceiver
 * matches.
 */
package net.renbevo.player.music.service;

public enum NotificationAction {
    ACTION_CLOSE("stop"),
    ACTION_PLAY_PAUSE("play_pause"),
    ACTION_NEXT("next"),
    ACTION_PREVIOUS("previous"),
    ;

    public final String action;

    NotificationAction(final String action) {
        this.action = action;
    }
}
