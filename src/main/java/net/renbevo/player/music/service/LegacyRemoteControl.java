/*
 * Keeps remote control state in plain fields: the flags and the state are overwritten by their
 * setters. Metadata changes only through an Editor taken from editMetadata, which replaces the
 * whole Bundle on apply.
 */
package net.renbevo.player.music.service;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Holds the remote control state on SDK levels before ICE_CREAM_SANDWICH, which have no
 * RemoteControlClient: the media button intent, transport flags, playback state and metadata.
 */
public class LegacyRemoteControl {
    private final PendingIntent mediaButtonIntent;
    private int transportControlFlags;
    private int playbackState;
    /**
     * Starts as an empty Bundle, so an editor opened without clear never copies null.
     */
    private Bundle metadata = new Bundle();

    public LegacyRemoteControl(PendingIntent mediaButtonIntent) {
        this.mediaButtonIntent = mediaButtonIntent;
    }

    public void setTransportControlFlags(int flags) {
        transportControlFlags = flags;
    }

    public void setPlaybackState(int state) {
        playbackState = state;
    }

    /**
     * With clear set, the editor starts empty; otherwise it starts from the current metadata.
     * Nothing changes until {@link Editor#apply()}.
     */
    public Editor editMetadata(boolean clear) {
        return new Editor(clear ? new Bundle() : new Bundle(metadata));
    }

    public class Editor {
        private final Bundle values;

        private Editor(Bundle values) {
            this.values = values;
        }

        public Editor putString(int key, String value) {
            // Keys are stored as the decimal text of the int, so key 7 lands under "7".
            values.putString(String.valueOf(key), value);
            return this;
        }

        public Editor putLong(int key, long value) {
            values.putLong(String.valueOf(key), value);
            return this;
        }

        public void apply() {
            // Installs this editor's own Bundle rather than a copy. Of two editors opened
            // together, only the last one applied survives. A put on this editor after apply also
            // changes the metadata.
            metadata = values;
        }
    }
}
