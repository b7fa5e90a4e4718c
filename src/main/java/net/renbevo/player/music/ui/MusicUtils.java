/*
 * Static helpers for the screens. The list helpers work on List<Object> lists that mix data
 * entries with the shared native ad view: insertAds places the ad, rearrangeItems puts it back
 * after a removal, and getItemType tells ad rows from data rows. The sort helpers cast every
 * entry, so they need a list without the ad. The time helpers convert between milliseconds,
 * "mm:ss" text and seek bar percentages.
 */
package net.renbevo.player.music.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.renbevo.player.music.model.AlbumEntry;
import net.renbevo.player.music.model.Song;

/**
 * Helpers shared by the screens: keyboard, ad placement in lists, sorting and formatting.
 */
public class MusicUtils {
    /**
     * Shows the soft keyboard for the activity's focused view, or hides it from the activity's
     * window. Hiding also closes a keyboard that a dialog forced open.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // Without a focused view, the decor view still gives a window token to hide the keyboard
        // from.
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        if (visible) {
            inputManager.showSoftInput(view, 0);
        } else {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @return 1 for an ad entry (NativeExpressAdView), 0 for any other entry
     */
    public static int getItemType(List<Object> items, int position) {
        // Anything that is not a NativeExpressAdView, such as a Song or an AlbumEntry, counts as a
        // data row.
        return items.get(position) instanceof NativeExpressAdView ? 1 : 0;
    }

    /**
     * Once the list ad has loaded (UiConstants.nativeAdSongsLoaded), puts UiConstants.nativeAdSongs
     * after the third entry of a non-empty list, or at the end of a shorter one.
     */
    public static void insertAds(List<Object> items) {
        if (UiConstants.nativeAdSongsLoaded && items.size() > 0) {
            // A list of 10 gets the ad at index 3; a list of 2 gets it at index 2, the end. Each
            // call adds the same view object, so two calls put it in twice; rearrangeItems removes
            // it first.
            items.add(Math.min(3, items.size()), UiConstants.nativeAdSongs);
        }
    }

    /**
     * Takes the ad entries out, then places the ad again as insertAds does. Used after an entry
     * was removed, so the ad keeps its place.
     */
    public static void rearrangeItems(List<Object> items) {
        // Removing through the iterator lets the list shrink while it is walked without a
        // ConcurrentModificationException.
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof NativeExpressAdView) {
                iterator.remove();
            }
        }
        insertAds(items);
    }

    /**
     * Sorts a list of Song entries by title, ignoring case.
     */
    public static void sortSongs(List<Object> songs) {
        Collections.sort(songs, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Every entry is cast to Song, so the ad must be out of the list when this runs,
                // or a ClassCastException is thrown.
                return ((Song) o1).getTitle().compareToIgnoreCase(((Song) o2).getTitle());
            }
        });
    }

    /**
     * Sorts a list of AlbumEntry entries by name, ignoring case.
     */
    public static void sortAlbums(List<Object> albums) {
        Collections.sort(albums, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Same rule for AlbumEntry: the cast needs a list without the ad.
                return ((AlbumEntry) o1).getName().compareToIgnoreCase(((AlbumEntry) o2).getName());
            }
        });
    }

    /**
     * Empties the container and puts a new native ad in it, which starts loading.
     */
    public static void loadAds(ViewGroup container) {
        // Clearing first keeps one ad per container across repeated calls.
        container.removeAllViews();
        container.addView(createNativeAd(container.getContext()));
    }

    /**
     * Moves the shared banner (UiConstants.adBanner) into the container, out of the one that held
     * it before.
     */
    public static void setupAdContainer(ViewGroup container) {
        AdView banner = UiConstants.adBanner;
        // A view can have only one parent, and addView throws IllegalStateException when it
        // already has one, so the banner is detached first.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.addView(banner);
    }

    /**
     * @return a new native ad view that has started loading UiConstants.adRequest
     */
    public static NativeExpressAdView createNativeAd(Context context) {
        NativeExpressAdView adView = new NativeExpressAdView(context);
        // The one shared adRequest is reused for every load.
        adView.loadAd(UiConstants.adRequest);
        return adView;
    }

    /**
     * @return a new banner view that has started loading UiConstants.adRequest
     */
    public static AdView createBannerAd(Context context) {
        AdView adView = new AdView(context);
        adView.loadAd(UiConstants.adRequest);
        return adView;
    }

    /**
     * @return ms as minutes and seconds, "mm:ss": 205000 gives "03:25"
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05". Locale.US keeps ASCII
        // digits whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * formatTime for a duration given as text; text that is not a number counts as 0.
     */
    public static String formatDuration(String ms) {
        int value;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing duration
            // shows as "00:00" too.
            value = Integer.parseInt(ms);
        } catch (NumberFormatException e) {
            value = 0;
        }
        return formatTime(value);
    }

    /**
     * @return position as a percentage of duration, 0 when duration is 0
     */
    public static int computeProgress(int position, int duration) {
        if (duration == 0) {
            return 0;
        }
        // The long product keeps position * 100 from overflowing int, which would happen past
        // 21474836 ms, about six minutes. Example: 60000 of 240000 gives 6000000 / 240000 = 25.
        return (int) ((long) position * 100 / duration);
    }

    /**
     * @return the position in ms at progress percent of duration
     */
    public static int computeSeekPosition(int progress, int duration) {
        // Inverse of computeProgress: 25 percent of 240000 gives 60000, with the long product
        // again avoiding overflow.
        return (int) ((long) duration * progress / 100);
    }

    public static int dpToPx(int dp, Context context) {
        // Rounded, not truncated: 16 dp at density 2.625 is 42 px, and at density 1.5 it is 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return {width, height} of the display in pixels
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * @return the system status bar height in pixels, 0 when the system does not define one
     */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the resource name is unknown, which gives the 0 result.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * @return the file name without folder and extension: "/music/Song.mp3" gives "Song"
     */
    public static String titleFromPath(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path is kept.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that only starts with a dot: ".nomedia" stays ".nomedia".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
