/*
 * Process-wide map from small integer keys to untyped values, created on the first getInstance
 * call and kept for the life of the process. Readers cast each value to the type listed for its
 * key.
 */
package net.renbevo.player.music.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared between the screens of one process, by number:
 * 0 all songs on the device (List&lt;Song&gt;), 1 the source of the playing song (Integer: 0 songs,
 * 1 album, 2 artist, 3 favorites, 4 playlist), 2 the playing song (SongFilter), 3 the Songs tab
 * queue (List&lt;Song&gt;).
 */
public class SessionStore {
    private static SessionStore instance = null;
    private final Map<Integer, Object> values = new HashMap<>();

    private SessionStore() {
    }

    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public void put(int key, Object value) {
        // Putting null stores null, which get reports the same way as an unset key.
        values.put(key, value);
    }

    /**
     * @return the value stored under key, or null if none is
     */
    public Object get(int key) {
        return values.get(key);
    }
}
