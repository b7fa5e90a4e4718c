/*
 * Boots the app under Robolectric and prints the main screen's tab titles and Songs tab rows to
 * standard output. Storage permissions are granted, and a created MusicServiceLocal's binder is
 * registered for binds to its component. Both steps happen before the launcher activity is built,
 * because setup runs the activity's lifecycle immediately. The launcher class is taken from the
 * package manager's launch intent instead of being named in code.
 */
package net.renbevo.player.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.renbevo.player.music.service.MusicServiceLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the manifest's launcher activity, lets the main looper idle
 * and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its setup finds read and write storage
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host starts the service that the main screen binds.
        MusicServiceLocal service = Robolectric.setupService(MusicServiceLocal.class);
        // Any bind to the MusicServiceLocal component receives this instance's binder, so the
        // activity talks to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The unchecked cast treats the class named by the launch intent as an Activity subclass.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs posted main-thread work so that the lists are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab uses a custom view, and its tv_tab_title holds the title that is printed.
            titles.append(" [").append(text(tabs.getTabAt(i).getCustomView(), R.id.tv_tab_title)).append(']');
        }
        System.out.println(titles);

        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.rv_song);
        System.out.println("Songs tab:");
        // Only child rows that are attached print.
        for (int i = 0; i < songs.getChildCount(); i++) {
            System.out.println("  " + text(songs.getChildAt(i), R.id.tv_item_song_title));
        }
        TextView empty = (TextView) activity.findViewById(R.id.tv_song_no_song);
        // The empty-state text prints only when it is visible.
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + empty.getText());
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
