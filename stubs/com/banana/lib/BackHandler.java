// Stand-in for com.banana.lib, outside code that can't be had here: it never takes the back
// press, so the app's own exit dialog runs.
package com.banana.lib;

import android.app.Activity;

public final class BackHandler {
    private BackHandler() {
    }

    public static boolean handle(Activity activity, int mode, String text, String appName) {
        return false;
    }
}
