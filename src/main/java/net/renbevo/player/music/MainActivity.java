/*
 * Hosts the main screen: a five-page tabbed pager of library fragments, a draggable floating
 * button that opens the player, and banner, interstitial and native ads. Between onStart and
 * onStop it binds to the local music service and listens for the service's state broadcasts. Each
 * state change swaps the button's icon, writes the current song and index into SessionStore keys 2
 * and 1, and asks the pager adapter to resume the visible tab. Fragments call back into
 * startPlayback, markPageLoaded and refreshPageFragments. The button's dragged position is saved
 * in preferences and restored on the next onCreate.
 */
package net.renbevo.player.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.banana.lib.BackHandler;
import com.banana.lib.Initializer;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.adapter.MainPagerAdapter;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;
import net.renbevo.player.music.playlist2.ArtistContainerFragment;
import net.renbevo.player.music.playlist2.SongFragment;
import net.renbevo.player.music.service.MusicServiceLocal;
import net.renbevo.player.music.service.PlayerState;

public class MainActivity extends AppCompatActivity {
    /**
     * Set once this instance has placed the button, so the default bottom offset at the end of
     * onCreate is added once to each new layout. A saved position also sets it, which skips that
     * offset.
     */
    private boolean positionInitialized = false;
    /**
     * The handler that the process had before this activity set its own, kept once per process.
     */
    private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Set in onServiceConnected and cleared on disconnect. startPlayback, startPlaybackNow,
     * updatePlayerInfo and the ERROR path use it without a null check, so they must only run while
     * the service is connected.
     */
    private MusicServiceLocal musicService;
    /**
     * Built on the first onStart and reused for every later bind.
     */
    private Intent serviceIntent;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton playingFab;
    /**
     * One flag per pager page, created for the five pages in onCreate. markPageLoaded sets one
     * flag and markOtherPagesPending sets all the others. The adapter's refreshDirtyTabs reads the
     * whole array on each page change.
     */
    private boolean[] pageLoaded;
    private InterstitialAd interstitialAd;
    /**
     * Counts interstitial reloads after failed loads since the last reset. Reloading stops once it
     * reaches 3.
     */
    private int interstitialRetries;
    private AdView bannerAd;
    /**
     * Counts banner reloads after failed loads. Once it reaches 5, the banner stays hidden and
     * bannerVisible is cleared.
     */
    private int bannerRetries;
    /**
     * Set once a loaded banner has been shown. onResume re-shows the banner only while this is
     * true.
     */
    private boolean bannerVisible;
    /**
     * Set at the end of onCreate so the first onResume after creation does not schedule a banner
     * re-show. That onResume clears it again.
     */
    private boolean skipNextResume;
    /**
     * Holds the exit dialog's container, which hosts the shared queue native ad while the dialog
     * is open.
     */
    private LinearLayout adsContainer;

    /**
     * Receives the binder from MusicServiceLocal. If the service already has a current song, the
     * button is shown and the UI catches up with the service's state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process binder that MusicServiceLocal returns.
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();
            if (musicService != null) {
                serviceBound = true;
                // With no current song, the button stays hidden as set in onCreate.
                if (musicService.getCurrentSong() != null) {
                    syncWithService();
                    updatePlayerInfo(musicService.isPlaying());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until onStop unbinds it, and the service reconnects when it runs
            // again.
            serviceBound = false;
            musicService = null;
        }
    };
    /**
     * Set true on connect and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Handles the service's two broadcast actions. It is registered in onStart and unregistered in
     * onStop, so it only runs while the activity is started.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // musicService is null until the binding completes and after the service is lost.
            if (musicService == null) {
                return;
            }
            // An intent carries a single action, so at most one of these two checks matches.
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                onPlayerStateChanged(state);
            }
            // On a track change only the stored song info is refreshed; the play icon is left as
            // it is.
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updatePlayerInfo(musicService.isPlaying());
            }
        }
    };

    /**
     * Fills a tab's custom view with its title, plus the icon and text color for its selection
     * state. Given a null view, it inflates a new one; this is how initTabs builds the tabs.
     * position indexes the three UiConstants arrays, so it must be below their length.
     */
    private void updateTabView(View tabView, int position, boolean isSelected) {
        if (tabView == null) {
            tabView = getLayoutInflater().inflate(R.layout.title_tab_layout, null);
        }
        ImageView imageView = (ImageView) tabView.findViewById(R.id.iv_tab_icon);
        TextView textView = (TextView) tabView.findViewById(R.id.tv_tab_title);
        textView.setText(UiConstants.tabTitles[position]);
        if (isSelected) {
            imageView.setImageResource(UiConstants.selectedTabIcons[position]);
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorToolbar));
        } else {
            imageView.setImageResource(UiConstants.tabIcons[position]);
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarInactive));
        }
        // Setting the custom view attaches the newly inflated view on the first call. Later calls
        // pass back the view that is already attached.
        tabLayout.getTabAt(position).setCustomView(tabView);
    }

    /**
     * Maps each service state to the button's icon and the stored playing flag. Only STARTED shows
     * the animated icon and passes true; every other listed state shows the inactive icon and
     * passes false.
     */
    private void onPlayerStateChanged(PlayerState state) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
                updatePlayIcon(false);
                updatePlayerInfo(false);
                break;
            case STARTED:
                updatePlayIcon(true);
                updatePlayerInfo(true);
                break;
            case PAUSED:
                updatePlayIcon(false);
                updatePlayerInfo(false);
                break;
            case STOPPED:
            case COMPLETED:
                updatePlayIcon(false);
                updatePlayerInfo(false);
                break;
            case RELEASE:
                updatePlayIcon(false);
                updatePlayerInfo(false);
                break;
            case ERROR:
                // Runs before the two updates below, so they read the service after its player is
                // cleared.
                musicService.clearPlayer();
                updatePlayIcon(false);
                updatePlayerInfo(false);
                break;
        }
    }

    /**
     * Changes the button's layout params in place. Without a saved position, it only raises the
     * button by one smart-banner height. With a saved position, it anchors the button to the
     * top-start corner and adds the rounded coordinates to the current margins, with y lifted by
     * 50. For example, saved (300.4, 800.6) gives leftMargin += 300 and topMargin += 751. Because
     * the margins are added, a second call on the same layout shifts the button again.
     */
    private void positionFab(boolean fromPref, float x, float y) {
        CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) playingFab.getLayoutParams();
        if (!fromPref) {
            param.bottomMargin += AdSize.SMART_BANNER.getHeightInPixels(this);
        } else {
            param.gravity = Gravity.START | Gravity.TOP;
            param.topMargin += Math.round(y) - 50;
            param.leftMargin += Math.round(x);
        }
        playingFab.setLayoutParams(param);
    }

    /**
     * Publishes the current song to SessionStore. Key 2 gets a SongFilter with the title, artist,
     * path, source name and the given playing flag; key 1 gets the playlist index. The adapter
     * then resumes the visible tab. Nothing happens when the service has no current song.
     */
    private void updatePlayerInfo(boolean updateState) {
        if (musicService.getCurrentSong() != null) {
            Song song = musicService.getCurrentSong();
            SessionStore.getInstance().put(2, SongFilter.create(song.getTitle(), song.getArtist(), song.getPath(), musicService.getSourceName(), updateState));
            SessionStore.getInstance().put(1, musicService.getSongIndex());
            ((MainPagerAdapter) viewPager.getAdapter()).resumeTab(viewPager.getCurrentItem());
        }
    }

    /**
     * The playing state loads the animated GIF through Glide with source caching. Otherwise a
     * static drawable replaces it. The content description is only set in the playing branch.
     */
    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playingFab.setContentDescription("Gif");
            Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(playingFab);
        } else {
            playingFab.setImageResource(R.drawable.playing_icon_inactive);
        }
    }

    /**
     * Runs Initializer.init on a new background thread so onCreate is not held up. Exceptions
     * inside the thread are printed and dropped; the outer try covers a failure to start the
     * thread.
     */
    private void startLibraryInit() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Initializer.init(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit confirmation with a "never show again" box. Each toggle of the box writes
     * EXIT_APP_SEL, which onBackPressed reads to skip this dialog next time.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        adsContainer = (LinearLayout) view.findViewById(R.id.ll_ads_container_exit);
        // A view can have only one parent, so the shared native ad is moved into this dialog here
        // and detached again on dismiss.
        adsContainer.addView(UiConstants.nativeAdQueue);
        CheckBox used = (CheckBox) view.findViewById(R.id.cb_never_show_again);
        used.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor usedPref = getSharedPreferences("net.renbevo.player.music.EXIT_APP_PREF", Context.MODE_PRIVATE).edit();
                usedPref.putBoolean("EXIT_APP_SEL", isChecked);
                usedPref.apply();
            }
        });
        builder.setView(view);

        // Yes finishes the activity; the dismiss listener still detaches the ad.
        builder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Runs however the dialog closes, including the No button's cancel. This frees the ad view
        // to be added again the next time the dialog opens.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (UiConstants.nativeAdQueue.getParent() != null) {
                    ((ViewGroup) UiConstants.nativeAdQueue.getParent()).removeView(UiConstants.nativeAdQueue);
                }
            }
        });
        builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Page 0 starts selected, matching the pager's first item. The count of five matches
     * pageLoaded and must match the adapter and the UiConstants arrays.
     */
    private void initTabs() {
        updateTabView(null, 0, true);
        updateTabView(null, 1, false);
        updateTabView(null, 2, false);
        updateTabView(null, 3, false);
        updateTabView(null, 4, false);
    }

    /**
     * Shows the button and replays the service's current state through onPlayerStateChanged, so
     * the icon and stored song info catch up after binding.
     */
    private void syncWithService() {
        if (playingFab.getVisibility() != View.VISIBLE) {
            playingFab.setVisibility(View.VISIBLE);
        }
        onPlayerStateChanged(musicService.getPlayerState());
    }

    /**
     * Called by fragments when a song is picked. It queries the songs for label through MusicQuery
     * as the new playlist and sets the current song, source and index. It then publishes the info,
     * using the playing flag read before playCurrent runs, and starts playback.
     */
    public void startPlayback(Song item, String label, int index) {
        playingFab.setVisibility(View.VISIBLE);
        // bringToFront keeps the button drawn above the pager content.
        playingFab.bringToFront();
        List<Song> songs = MusicQuery.querySongs(this, label);
        musicService.setPlaylist(songs);
        musicService.setCurrentSong(item);
        musicService.setSourceName(label);
        musicService.setSongIndex(index);
        updatePlayerInfo(musicService.isPlaying());
        musicService.playCurrent();
    }

    /**
     * Flags the page as loaded and has the adapter refresh tabs according to the whole array.
     */
    public void markPageLoaded(int page) {
        MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
        pageLoaded[page] = true;
        adapter.refreshDirtyTabs(pageLoaded);
    }

    /**
     * Turns shuffle on before startPlayback, so the new playlist is set while shuffle is already
     * active.
     */
    public void startPlaybackNow(Song item, String label, int index) {
        musicService.setShuffle(true);
        startPlayback(item, label, index);
    }

    /**
     * Sets every flag except the page's own. For example, page 1 of five sets indices 0, 2, 3 and
     * 4. The flags take effect at the next refreshDirtyTabs, from markPageLoaded or a page change.
     */
    public void markOtherPagesPending(int page) {
        for (int i = 0; i < pageLoaded.length; i++) {
            if (i != page) {
                pageLoaded[i] = true;
            }
        }
    }

    /**
     * Attaches listeners to the shared native ad views. On load, each listener shows its view; on
     * failure, it hides it. The songs, albums and playlists ads also set or clear their loaded
     * flags, and the songs and albums ads reload the song and artist pages when they arrive. This
     * must run after the native views are created, as in onCreate.
     */
    public void setupAdListeners() {
        UiConstants.nativeAdQueue.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdQueue.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                UiConstants.nativeAdQueue.setVisibility(View.GONE);
            }
        });
        UiConstants.nativeAdSongs.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdSongs.setVisibility(View.VISIBLE);
                UiConstants.nativeAdSongsLoaded = true;
                refreshPageFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdSongs.setVisibility(View.GONE);
                UiConstants.nativeAdSongsLoaded = false;
            }
        });
        UiConstants.nativeAdAlbums.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdAlbums.setVisibility(View.VISIBLE);
                UiConstants.nativeAdAlbumsLoaded = true;
                refreshPageFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdAlbums.setVisibility(View.GONE);
                UiConstants.nativeAdAlbumsLoaded = false;
            }
        });
        UiConstants.nativeAdPlaylists.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdPlaylists.setVisibility(View.VISIBLE);
                UiConstants.nativeAdPlaylistsLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdPlaylists.setVisibility(View.GONE);
                UiConstants.nativeAdPlaylistsLoaded = false;
            }
        });
        // Replaces any earlier UiConstants.adBanner. Only its loaded flag is tracked here.
        UiConstants.adBanner = MusicUtils.createBannerAd(this);
        UiConstants.adBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                UiConstants.adBannerLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                UiConstants.adBannerLoaded = false;
            }
        });
    }

    public void refreshPageFragments() {
        // Fragments created by the pager are tagged "android:switcher:<pagerId>:<position>"
        Fragment songFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        // Positions 0 and 2 are cast to SongFragment and ArtistContainerFragment, so the adapter
        // must keep those types at those positions.
        Fragment artistFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":2");
        // A page the pager has not created yet has no fragment and is skipped.
        if (songFragment != null) {
            ((SongFragment) songFragment).reloadSongs();
        }
        if (artistFragment != null) {
            ((ArtistContainerFragment) artistFragment).refreshAll();
        }
    }

    @Override
    public void onBackPressed() {
        // BackHandler.handle gets the first chance. If it returns false, the saved EXIT_APP_SEL
        // choice decides between the dialog and finishing at once.
        if (!BackHandler.handle(this, 1, "", getString(R.string.app_name))) {
            if (!getSharedPreferences("net.renbevo.player.music.EXIT_APP_PREF", Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false)) {
                showExitDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the fragment manager from restoring old
        // fragments, so the pager builds its pages anew after recreation.
        super.onCreate(null);
        setContentView(R.layout.root_layout);
        // Replaces the process-wide default handler each time an activity is created. The new
        // handler logs the crash, then hands it to the handler kept in systemHandler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2], e.getLocalizedMessage(), e);
                // The process's own handler then reports the crash and ends the app.
                if (systemHandler != null) {
                    systemHandler.uncaughtException(t, e);
                }
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 with five pages keeps every page's fragment alive once created, so the tag
        // lookups in refreshPageFragments can find them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // setupWithViewPager creates the tabs from the adapter, so it must come before initTabs,
        // whose getTabAt calls need the tabs to exist.
        tabLayout.setupWithViewPager(viewPager);
        initTabs();
        pageLoaded = new boolean[5];
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every tab is redrawn so only the selected one shows the selected icon and color.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tabView = tabLayout.getTabAt(i).getCustomView();
                    updateTabView(tabView, i, position == i);
                }
                // Any exception from the adapter calls is printed, and the rest of the handler
                // still runs.
                try {
                    MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
                    adapter.refreshDirtyTabs(pageLoaded);
                    adapter.pauseTab(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The service may not be bound yet when the first page changes happen.
                if (musicService != null) {
                    updatePlayerInfo(musicService.isPlaying());
                }
                MusicUtils.setKeyboardVisible(MainActivity.this, false);
            }
        });
        playingFab = (FloatingActionButton) findViewById(R.id.fab_playing);
        // The default of 999999 means nothing is saved. The position is restored only when both
        // coordinates differ from it, and saveFabPos always writes both together.
        SharedPreferences prefs = getSharedPreferences("net.renbevo.player.music.FAB_PREF", Context.MODE_PRIVATE);
        float prefx = prefs.getFloat("FAB_X", 999999.0F);
        float prefy = prefs.getFloat("FAB_Y", 999999.0F);
        if (prefx != 999999.0F && prefy != 999999.0F) {
            positionInitialized = true;
            positionFab(true, prefx, prefy);
        }
        // The button is hidden until a song exists; syncWithService or startPlayback shows it.
        playingFab.setVisibility(View.GONE);
        playingFab.setOnTouchListener(new View.OnTouchListener() {
            // 0 while not dragged, 2 once the button has been moved
            int mode;
            float dX;
            float dY;
            float downX;
            float downY;

            private void saveFabPos(float x, float y) {
                SharedPreferences.Editor prefs = getSharedPreferences("net.renbevo.player.music.FAB_PREF", Context.MODE_PRIVATE).edit();
                prefs.putFloat("FAB_X", x);
                prefs.putFloat("FAB_Y", y);
                prefs.apply();
            }

            // Clamps x to [2, screenWidth - fab_size] and y to [statusBarHeight, screenHeight -
            // (fab_size + AdSize.SMART_BANNER.getHeightInPixels(...) + tab_height)]. With width 1080 and fab_size 168, x is
            // limited to 2..912.
            private void snapToEdges(View view) {
                int[] xy = MusicUtils.getScreenSize(MainActivity.this);
                int AppbarHeight = (int) getResources().getDimension(R.dimen.tab_height);
                int margin = (int) getResources().getDimension(R.dimen.fab_size);
                int statusBarHeight = MusicUtils.getStatusBarHeight(MainActivity.this);
                if (view.getX() < 2)
                    view.setX(2);
                else if (view.getX() > xy[0] - margin)
                    view.setX(xy[0] - margin);
                if (view.getY() < statusBarHeight)
                    view.setY(statusBarHeight);
                else {
                    int maxOffset = margin + (AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this) + AppbarHeight);
                    if (view.getY() > xy[1] - maxOffset)
                        view.setY(xy[1] - maxOffset);
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A touch that ends within 5 pixels of its start, after snapping, counts as a tap
                // and opens PlayerActivity. Any other release saves the snapped position.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = view.getX();
                        downY = view.getY();
                        // dX and dY hold the offset between the view and the finger in raw screen
                        // coordinates, so a move keeps the same grab point on the button.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + dY);
                        view.setX(event.getRawX() + dX);
                        mode = 2;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Snapping happens before the tap test and the save, so a saved position
                        // is always inside the bounds. For example, a press at x 400 released at
                        // 402 is a tap; released at 420, it is saved.
                        snapToEdges(view);
                        if (Math.abs(view.getX() - downX) < 5.0F && Math.abs(view.getY() - downY) < 5.0F) {
                            Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                            startActivity(intent);
                            MusicUtils.setKeyboardVisible(MainActivity.this, false);
                        } else {
                            // These view coordinates are what positionFab later adds to the
                            // margins on the next launch.
                            saveFabPos(view.getX(), view.getY());
                        }
                        // After any move event, the up event is returned unconsumed; a touch with
                        // no move returns true.
                        if (mode != 0) {
                            return false;
                        }
                        break;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
                return true;
            }
        });

        // Resets the shared session keys to an empty song and index -1 before any song is
        // reported.
        SessionStore.getInstance().put(2, SongFilter.create("", "", "", "", false));
        SessionStore.getInstance().put(1, -1);
        startLibraryInit();
        // Loads the playing GIF once into a separate image view, using the same source disk cache
        // that updatePlayIcon uses.
        ImageView iconCache = (ImageView) findViewById(R.id.iv_playing_icon_cache);
        Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().dontAnimate().into(iconCache);
        skipNextResume = true;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is retried at most 3 times. The counter resets in onAdClosed(), which also
                // requests a new load, and on every onStart.
                if (interstitialRetries < 3) {
                    interstitialAd.loadAd(UiConstants.adRequest);
                    interstitialRetries++;
                }
            }

            @Override
            public void onAdClosed() {
                interstitialRetries = 0;
                interstitialAd.loadAd(UiConstants.adRequest);
            }
        });
        interstitialAd.loadAd(UiConstants.adRequest);
        // The banner starts hidden; its listener shows it 2500 ms after a successful load.
        bannerAd = (AdView) findViewById(R.id.adView3);
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(UiConstants.adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // This Handler is created on the main thread, so the delayed runnable changes the
                // view on that thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                        bannerVisible = true;
                    }
                }, 2500);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                bannerAd.setVisibility(View.GONE);
                if (bannerRetries < 5) {
                    bannerAd.loadAd(UiConstants.adRequest);
                    bannerRetries++;
                } else {
                    bannerVisible = false;
                }
            }
        });
        // Only without a saved position is the default banner-height lift applied, and only once
        // per layout.
        if (!positionInitialized) {
            positionFab(false, -1, -1); //Initiate to default location
            positionInitialized = true;
        }

        // Each onCreate creates fresh shared native ad views, replacing the earlier ones.
        // setupAdListeners then attaches their listeners.
        UiConstants.nativeAdPlayer = MusicUtils.createNativeAd(this);
        UiConstants.nativeAdQueue = MusicUtils.createNativeAd(this);
        UiConstants.nativeAdSongs = MusicUtils.createNativeAd(this);
        UiConstants.nativeAdAlbums = MusicUtils.createNativeAd(this);
        UiConstants.nativeAdPlaylists = MusicUtils.createNativeAd(this);
        UiConstants.nativeAdQueue.setVisibility(View.GONE);
        UiConstants.nativeAdQueue.setVisibility(View.GONE);
        UiConstants.nativeAdSongs.setVisibility(View.GONE);
        UiConstants.nativeAdAlbums.setVisibility(View.GONE);
        UiConstants.nativeAdPlaylists.setVisibility(View.GONE);
        setupAdListeners();
        // Resets the values that onResume tests before it shows an interstitial.
        UiConstants.playerCloseCount = -1;
        UiConstants.interstitialPending = false;
    }

    @Override
    protected void onPause() {
        MusicUtils.setKeyboardVisible(MainActivity.this, false);
        super.onPause();
        // Hides the banner 1000 ms after pausing. onResume shows it again after 2000 ms if a
        // banner was shown before.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                bannerAd.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial is handled only when interstitialPending is set and playerCloseCount is
        // a multiple of 5. In Java, -1 % 5 is -1, so the -1 set in onCreate never matches.
        if (UiConstants.interstitialPending && (UiConstants.playerCloseCount % 5) == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                interstitialAd.loadAd(UiConstants.adRequest);
            }
            // interstitialPending is cleared whichever branch ran, so the next attempt needs the
            // flag to be set again.
            UiConstants.interstitialPending = false;
        }
        // The else branch also runs when the banner is not visible, clearing skipNextResume in
        // either case.
        if (!skipNextResume && bannerVisible) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            }, 2000);
        } else {
            skipNextResume = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. Each onStart binds again,
        // matching the unbind in onStop.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        registerReceiver(stateReceiver, intentFilter);
        // Each start gives the interstitial three fresh reload attempts.
        interstitialRetries = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding made in onStart is undone even before a connection arrives.
        serviceBound = false;
        unbindService(serviceConnection);
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(stateReceiver);
    }
}
