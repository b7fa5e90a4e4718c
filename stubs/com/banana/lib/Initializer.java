// Stand-in for com.banana.lib, outside code that can't be had here: initialization does nothing.
package com.banana.lib;

import android.content.Context;

public final class Initializer {
    private Initializer() {
    }

    public static void init(Context context) {
    }
}
