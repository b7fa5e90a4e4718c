package net.renbevo.player.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
    private long nextAlbumId = 1;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        musicDir = new File(app.getFilesDir(), "Music");
        musicDir.mkdirs();
        service = Robolectric.setupService(MusicServiceLocal.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));
    }

    /** A new process starts with no playlist database, session values, saved button place or tab flags. */
    @After
    public void resetProcess() throws Exception {
        clearStatic(PlaylistStore.class, "instance", null);
        clearStatic(SessionStore.class, "instance", null);
        clearStatic(MainActivity.class, "positionInitialized", false);
        clearStatic(PlaylistPagerFragment.class, "showDetail", false);
        clearStatic(PlaylistPagerFragment.class, "refreshPending", false);
        clearStatic(FavoriteFragment.class, "shouldReload", false);
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts an audio file of the given length on disk and in the MediaStore; returns its path. */
    protected String addSong(String name, String artist, String album, int durationMs) throws Exception {
        File file = new File(musicDir, name + ".mp3");
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, nextAlbumId++);
        values.put(MediaStore.Audio.Media.DURATION, String.valueOf(durationMs));
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    protected static Song song(String title, String artist, String path) {
        return new Song(0, title, artist, "", "1000", path);
    }

    protected MainActivity startMain() {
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
    protected static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
