/*
 * Fakes the device around the app so the screen tests can run on Robolectric. setUpHost runs
 * before each test and grants storage permissions. It registers MediaProvider under the "media"
 * authority, creates a music folder, starts one MusicServiceLocal and routes every bind to that
 * instance, so tests can check `service` directly. Tests then add songs with addSong before
 * starting a screen, because screens read the MediaStore when they load. Static singletons and
 * flags outlive a test in the same JVM, so resetProcess clears them afterwards. The remaining
 * helpers lay out views, search view trees and answer dialogs and popup menus.
 */
package net.renbevo.player.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.FavoriteFragment;
import net.renbevo.player.music.playlist2.PlaylistPagerFragment;
import net.renbevo.player.music.service.MusicServiceLocal;
import net.renbevo.player.music.util.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's parts for the tests: the storage permission, a MediaStore, audio files that the
 * media player can decode, the music service bound by the screens, and a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected MusicServiceLocal service;
    protected File musicDir;
    /**
     * Each addSong call takes the next id, so three calls store album_id 1, 2 and 3 even when the
     * album names match.
     */
    private long nextAlbumId = 1;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets the screens' permission checks pass without a
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before any activity or service starts, so their first MediaStore queries
        // reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        musicDir = new File(app.getFilesDir(), "Music");
        // mkdirs must run before addSong, which calls createNewFile and needs the folder to exist.
        musicDir.mkdirs();
        service = Robolectric.setupService(MusicServiceLocal.class);
        // Any bindService call for MusicServiceLocal receives this instance's binder, so screens
        // and tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));
    }

    /** A new process starts with no playlist database, session values or tab flags. */
    @After
    public void resetProcess() throws Exception {
        clearStatic(PlaylistStore.class, "instance", null);
        clearStatic(SessionStore.class, "instance", null);
        clearStatic(PlaylistPagerFragment.class, "showDetail", false);
        clearStatic(PlaylistPagerFragment.class, "refreshPending", false);
        clearStatic(FavoriteFragment.class, "shouldReload", false);
    }

    /**
     * getDeclaredField finds only fields declared in that exact class, and it throws if a field is
     * renamed. setAccessible allows private fields, and the null target means the field is static.
     */
    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts an audio file of the given length on disk and in the MediaStore; returns its path. */
    protected String addSong(String name, String artist, String album, int durationMs) throws Exception {
        File file = new File(musicDir, name + ".mp3");
        // The file stays empty. ShadowMediaPlayer.addMediaInfo below makes the player treat this
        // path as audio of durationMs, with no preparation delay.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, nextAlbumId++);
        // Stored as a string to match the TEXT duration column in MediaProvider.
        values.put(MediaStore.Audio.Media.DURATION, String.valueOf(durationMs));
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /**
     * Builds a Song that exists only in memory, for store tests that need just a title, artist and
     * path; fixed values fill the other constructor arguments.
     */
    protected static Song song(String title, String artist, String path) {
        return new Song(0, title, artist, "", "1000", path);
    }

    protected MainActivity startMain() {
        // setup() runs create, start and resume. The idle afterwards runs posted work, such as
        // service connection callbacks and list loads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    /** Lays out the list, so its rows exist as child views. */
    protected static <T extends View> T layout(T list) {
        // An exact 1080x1920 size lets a RecyclerView or ListView create a child row for every
        // item that fits. The short test lists all fit, so getChildAt(i) matches item i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The first view of the given type in the tree, depth first, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Searches children in order and returns the first match, so with several fields the
        // earliest one in the tree gets the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text (if any) into the latest dialog's field and presses its positive button. */
    protected static AlertDialog answerDialog(String typed) {
        // Assumes the latest dialog is a support AlertDialog. Passing null skips typing, for
        // confirm-only dialogs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (typed != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so that handlers posted by the button, such as deletes, toasts and list reloads,
        // finish before the test asserts.
        idle();
        return dialog;
    }

    /** Clicks the item with this id in the latest popup menu's list. */
    protected void clickMenuItem(int itemId) {
        // Matches items by id rather than by position. If no id matches, it fails with an
        // AssertionError instead of clicking.
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("menu item missing");
    }
}
