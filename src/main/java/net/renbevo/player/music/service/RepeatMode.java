/*
 * Repeat settings that next, previous and onSongCompleted consult when choosing a track.
 */
package net.renbevo.player.music.service;

public enum RepeatMode {
    REPEAT_NONE,
    REPEAT_ALL,
    REPEAT_CURRENT
}
