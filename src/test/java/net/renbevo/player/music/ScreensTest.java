/*
 * Runs several screens under Robolectric and checks what they send to other activities, write to
 * preferences or show. The background test follows a round trip for a result: PlayerActivity
 * starts BgChooserActivity, the chooser's result intent is handed back with receiveResult, and a
 * fresh PlayerActivity must show the same background. The settings rows are checked by the intents
 * they start, with a text/plain send handler registered in the package manager so the share row
 * has a target. The helpers start playback of one song, read the drawable resource behind the app
 * background, and inject raw touch events.
 */
package net.renbevo.player.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import net.renbevo.player.music.activities.BgChooserActivity;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Background chooser, settings rows, the main screen's exit dialog and the now-playing button. */
public class ScreensTest extends AppTest {

    @Test
    public void chosenBackgroundIsReturnedShownAndRemembered() throws Exception {
        // Playback is started first so PlayerActivity has a current song to show.
        playFirstSong();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
        player.findViewById(R.id.ib_bg).performClick();
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(BgChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, request.intent).setup().get();
        // After two taps of next, the chooser's selection is expected to be bg3, which the result
        // extra must carry.
        chooser.findViewById(R.id.iv_next_bg).performClick();
        chooser.findViewById(R.id.iv_next_bg).performClick();
        idle();
        chooser.findViewById(R.id.btn_set_bg).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(R.drawable.bg3, result.getIntExtra("SELECTED_WALLPAPER", 0));

        // The test delivers the chooser's result to the player itself, and the player must apply
        // the background at once.
        shadowOf(player).receiveResult(request.intent, shadowOf(chooser).getResultCode(), result);
        assertEquals(R.drawable.bg3, backgroundOf(player));
        // A new PlayerActivity instance shows bg3 too, so the choice outlives the activity that
        // received it.
        PlayerActivity next = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(R.drawable.bg3, backgroundOf(next));
    }

    @Test
    public void settingsRowsSendTheirIntentsAndTheVersionShows() {
        // A resolvable ACTION_SEND text/plain handler is registered so the share row has a target.
        // The share intent must then be aimed at that handler's package.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 1.0", text(settings.getWindow().getDecorView(), R.id.tv_settings_version).toString());

        // Feedback opens a chooser that wraps a SENDTO intent with a mailto URI.
        settings.findViewById(R.id.ll_settings_feedback).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Rate and more apps each open a market: URI directly with ACTION_VIEW rather than through
        // a chooser.
        settings.findViewById(R.id.ll_settings_rate).performClick();
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=net.renbevo.player.music", rate.getDataString());

        settings.findViewById(R.id.ll_settings_moreapp).performClick();
        Intent more = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://developer?id=Example+Studio", more.getDataString());

        // The share chooser wraps an ACTION_SEND intent set to the registered package, whose text
        // carries the app's store id.
        settings.findViewById(R.id.ll_settings_share).performClick();
        chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.renbevo.player.music"));
    }

    @Test
    public void backShowsTheExitDialogUntilNeverShowAgainIsTicked() {
        MainActivity main = startMain();
        // The first back press shows the exit dialog instead of finishing.
        main.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());

        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // With the box ticked, the next back press finishes at once and builds no new dialog, so
        // the latest dialog is still the old instance.
        main.onBackPressed();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void draggingThePlayingButtonStoresItsPlaceAndATapOpensThePlayer() throws Exception {
        MainActivity main = playFirstSong();
        View fab = main.findViewById(R.id.fab_playing);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Drains the intent started by the song tap so the later null check sees only intents from
        // the touches.
        shadowOf(main).getNextStartedActivity();

        // The touch starts 10 px inside the button's top-left corner and drags by -60 in x and -80
        // in y.
        float x = fab.getX() + 10, y = fab.getY() + 10;
        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        touch(fab, MotionEvent.ACTION_MOVE, x - 60, y - 80);
        touch(fab, MotionEvent.ACTION_UP, x - 60, y - 80);
        // After the drag, the button's final x and y must equal the floats saved under FAB_X and
        // FAB_Y. The -1 defaults make a missing save fail.
        SharedPreferences prefs = app.getSharedPreferences("net.renbevo.player.music.FAB_PREF", Context.MODE_PRIVATE);
        assertEquals(fab.getX(), prefs.getFloat("FAB_X", -1), 0);
        assertEquals(fab.getY(), prefs.getFloat("FAB_Y", -1), 0);
        // The button must end more than 1 px from its starting x, and a drag must not open the
        // player.
        assertNotEquals(x - 10, fab.getX(), 1);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A down and up at the same point counts as a tap and starts PlayerActivity.
        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        touch(fab, MotionEvent.ACTION_UP, x, y);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    private MainActivity playFirstSong() throws Exception {
        addSong("Song", "Ann", "One", 60000);
        MainActivity main = startMain();
        // Tapping the first row starts playback, and MainActivity is returned for tests that use
        // its views.
        RecyclerView list = layout((RecyclerView) main.findViewById(R.id.rv_song));
        list.getChildAt(0).performClick();
        idle();
        return main;
    }

    private static int backgroundOf(Activity activity) {
        // Reads the resource id that Robolectric recorded for the drawable on rl_app_bg, so
        // backgrounds compare as R.drawable ids.
        return shadowOf(activity.findViewById(R.id.rl_app_bg).getBackground()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0. The event is
        // recycled after dispatch because it came from MotionEvent.obtain.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
