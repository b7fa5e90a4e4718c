package net.renbevo.player.music.service;

/**
 * Keep track of the current state of audio focus
 *
 */
public enum AudioFocusState {
    /**
     * Mirrors the AudioManager focus changes the service records in focusState.
     */
    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_GAIN;
}
