/*
 * Process-wide static state for the screens: tab data in three index-aligned arrays, one shared
 * fade animation and ad request, the ad views that lists and screens reuse, and flags for loaded
 * ads and the pending interstitial. These are plain statics, so they last as long as the process
 * and start null, zero or false.
 */
package net.renbevo.player.music.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import net.renbevo.player.music.R;

/**
 * Values and views shared by the screens of one process.
 */
public class UiConstants {
    /** Titles of the five main tabs, in tab order. */
    public static final String[] tabTitles = {"Songs", "Albums", "Artists", "Favorites", "Playlists"};
    /**
     * Aligned with tabTitles: entry i is the unselected icon of tab i.
     */
    public static final int[] tabIcons = {
            R.drawable.ic_tab_songs,
            R.drawable.ic_tab_albums,
            R.drawable.ic_tab_artists,
            R.drawable.ic_tab_favorites,
            R.drawable.ic_tab_playlists
    };
    /**
     * The icon of tab i when it is selected, aligned with tabIcons.
     */
    public static final int[] selectedTabIcons = {
            R.drawable.ic_tab_songs_sel,
            R.drawable.ic_tab_albums_sel,
            R.drawable.ic_tab_artists_sel,
            R.drawable.ic_tab_favorites_sel,
            R.drawable.ic_tab_playlists_sel
    };

    /** A short dim and back, played on a tapped button. */
    public static final Animation fadeAnimation = new AlphaAnimation(1F, 0.4F);

    static {
        // The duration is set once, when the class loads; every user shares this one Animation
        // object.
        fadeAnimation.setDuration(150);
    }

    /**
     * Built once and reused by every loadAd call in MusicUtils.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();
    /** The banner that PlayerActivity shows; MainActivity creates it. */
    public static AdView adBanner;
    /**
     * These views start null; nothing in this class assigns them.
     */
    public static NativeExpressAdView nativeAdPlayer;
    public static NativeExpressAdView nativeAdQueue;
    /** The ad that MusicUtils.insertAds puts into lists. */
    public static NativeExpressAdView nativeAdSongs;
    public static NativeExpressAdView nativeAdAlbums;
    public static NativeExpressAdView nativeAdArtists;
    public static NativeExpressAdView nativeAdFavorites;
    public static NativeExpressAdView nativeAdPlaylists;

    /** Counts closings of the player; MainActivity shows the interstitial at multiples of 5. */
    public static int playerCloseCount;
    /** Set when the player closes, cleared once MainActivity has handled the interstitial. */
    public static boolean interstitialPending;

    // Each flag below is true while the named ad has loaded.
    /** MusicUtils.insertAds adds nativeAdSongs to lists only then. */
    public static boolean nativeAdSongsLoaded;
    public static boolean nativeAdAlbumsLoaded;
    public static boolean nativeAdPlaylistsLoaded;
    public static boolean adBannerLoaded;
    public static boolean nativeAdArtistsLoaded;
    public static boolean nativeAdFavoritesLoaded;
}
