package net.renbevo.player.music.service;

/**
 * Media key commands sent from clients to control the media player
 *
 */
public enum MediaKeyCommand {
    /**
     * Read from the MEDIA_KEY_EVENT_ALM extra in onStartCommand.
     */
    CMDSTOP,
    CMDTOGGLEPAUSE,
    CMDNEXT,
    CMDPREVIOUS,
    CMDPAUSE,
    CMDPLAY
}
