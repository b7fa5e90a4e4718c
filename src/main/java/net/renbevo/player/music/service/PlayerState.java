package net.renbevo.player.music.service;

/**
 * Keep track of the current state of the player
 *
 */
public enum PlayerState {
    /**
     * RELEASE is also reported whenever the service holds no player.
     */
    IDLE,
    RELEASE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    COMPLETED
}
