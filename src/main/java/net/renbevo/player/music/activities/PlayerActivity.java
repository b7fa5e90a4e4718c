/*
 * Drives the full-screen player screen, which mirrors and controls playback owned by the bound
 * MusicServiceLocal. The binding made in onStart delivers the service to onServiceConnected, which
 * pulls the playlist, favorite, repeat, shuffle and song state into the views and starts a 250 ms
 * polling loop for position and seek bar. After that, service broadcasts feed onPlayerStateChanged
 * and updateSongInfo, which push icons, a SongFilter in SessionStore and pending song and playing
 * flags into the two-page SongPagerAdapter. Button handlers call the service directly and use
 * PlaylistStore for favorites and playlists, while banner and native ad views are kept in
 * UiConstants statics. Most handlers dereference musicService, so they rely on the connection
 * having arrived first.
 */
package net.renbevo.player.music.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.adapter.SongPagerAdapter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.FavoriteFragment;
import net.renbevo.player.music.playlist2.PlayingPlaylistFragment;
import net.renbevo.player.music.playlist2.PlaylistPagerFragment;
import net.renbevo.player.music.playlist2.SleepTimerDialog;
import net.renbevo.player.music.service.MusicServiceLocal;
import net.renbevo.player.music.service.PlayerState;
import net.renbevo.player.music.service.RepeatMode;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

public class PlayerActivity extends AppCompatActivity implements PlayingPlaylistFragment.PlaylistListener {

    /**
     * Pager position of the playlist page; onPageSelected compares against it to choose which
     * indicator dot is highlighted.
     */
    private final int firstIndex = 0;
    /**
     * Pager position of the player page, which is shown first; the adapter's pending song and
     * playing flag are always set for this index.
     */
    private final int secondIndex = 1;
    private Intent serviceIntent;
    private MusicServiceLocal musicService;
    /**
     * Created with the activity, so progressUpdater and the other delayed posts run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    private boolean isServiceBound = false;
    /**
     * False only between a PREPARING state and the next STARTED state; the play button and the end
     * of a seek-bar drag do nothing while it is false.
     */
    private boolean isPlayerReady = true;

    // UI controls
    private TextView songTitleText;
    private TextView songArtistText;
    private TextView positionText;
    private TextView durationText;
    private ImageButton playButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton favoriteButton;
    private ImageButton addToPlaylistButton;
    private SeekBar seekBar;
    private ViewPager playlistPager;
    private ProgressBar loadingBar;
    private ImageView playlistIndicator;
    private ImageView playerIndicator;
    private RelativeLayout backgroundLayout;
    private ViewGroup adsContainer;
    private RelativeLayout controlLayout;
    /**
     * Duration of the current song as parsed in updateSongInfo, or 0 when parsing throws; the seek
     * bar maps its 0 to 100 scale onto this value.
     */
    private int songDuration;
    /**
     * Counts banner reload attempts for this activity instance; reset in onCreate and capped at 5
     * in the banner's failure callback.
     */
    private int adRetryCount;

    // region Service
    /**
     * Connection to MusicServiceLocal; initializes the player UI once bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();

            // Each step below reads service state into the views; passing true to cycleRepeatMode
            // and toggleShuffle only restores their icons instead of changing the mode.
            refreshPlaylistAdapter();
            updateFavoriteIcon();
            cycleRepeatMode(true);
            toggleShuffle(true);

            // Must be true before scheduleProgressUpdate, because progressUpdater stops without
            // reposting when this flag is false.
            isServiceBound = true;
            updateSongInfo();
            // Pulls the current state once, since a state broadcast sent before registration or
            // before binding would otherwise be lost to this screen.
            PlayerState state = musicService.getPlayerState();
            onPlayerStateChanged(state);
            scheduleProgressUpdate();
            resetSeekBarBuffer();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isServiceBound = false;
            musicService = null;
        }
    };
    // endregion

    // region PlayerEngine

    /**
     * Periodically updates the position text and the seek bar while bound.
     */

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop lives only while bound: once onStop or a disconnect clears the flag, the
            // next run returns without reposting.
            if (isServiceBound && musicService != null) {
                int position = musicService.getCurrentPosition();
                // Positions under one second show the default text, e.g. 999 shows it while 61000
                // is passed to formatTime.
                if (position < 1000) {
                    positionText.setText(R.string.default_position);
                } else {
                    positionText.setText(MusicUtils.formatTime(position));
                }
                // The seek bar runs on a 0 to 100 scale, as onSongSelected sets it, so position is
                // turned into a share of songDuration.
                seekBar.setProgress(MusicUtils.computeProgress(position, songDuration));

                // Reposts itself, giving about four refreshes per second for as long as the guard
                // above holds.
                handler.postDelayed(this, 250);
            }
        }
    };
    // endregion

    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are tested independently and match the two actions registered in
            // onStart. Until the service is connected, or once it is lost, there is nothing to
            // show; onServiceConnected syncs the state when it arrives.
            if (musicService == null) {
                return;
            }
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                onPlayerStateChanged(state);
            }
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updateSongInfo();
            }
        }
    };

    /**
     * Builds the overflow popup for the current song; it reads musicService straight away, so it
     * needs the connection to be present.
     */
    private void showPlayerMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_player, popupMenu.getMenu());

        // Item 1 is made visible only when the playing source is not the Favorites list; otherwise
        // it keeps its visibility from the menu resource.
        if (!"Favorites".equals(musicService.getSourceName())) {
            popupMenu.getMenu().getItem(1).setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_add_to_playlist:
                        showPlaylistMenu(anchor);
                        return true;
                    case R.id.mi_add_to_favorite:
                        addToFavorites();
                        return true;
                    case R.id.mi_ringtone:
                        setAsRingtone(musicService.getCurrentSong());
                        return true;
                    case R.id.mi_effect:
                        openEqualizer();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Force the popup to show item icons via its internal helper
        try {
            // Reaches a private field of the support PopupMenu by name; if the field is missing or
            // of another type, the exception is swallowed and the menu shows without icons.
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception ignored) {
        }
        popupMenu.show();
    }

    /**
     * Records what is playing and whether it plays, then asks the playlist page to redraw from
     * that record.
     */
    private void logPlayback(SongPagerAdapter adapter, boolean isPlaying) {
        Song current = musicService.getCurrentSong();
        SongFilter filter = SongFilter.create
                (current.getTitle(), current.getArtist(), current.getPath(), musicService.getSourceName(), isPlaying);
        // Slot 2 of SessionStore holds the latest SongFilter and is overwritten on every state
        // change and song update.
        SessionStore.getInstance().put(2, filter);
        adapter.refreshFirstTab(firstIndex);
    }

    /**
     * Maps a service PlayerState onto the play icon, the loading spinner and the player page's
     * playing flag; states not listed in the switch leave the UI unchanged.
     */
    private void onPlayerStateChanged(PlayerState state) {
        SongPagerAdapter adapter = ((SongPagerAdapter) playlistPager.getAdapter());
        switch (state) {
            case IDLE:
            case INITIALIZED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                logPlayback(adapter, false);
                break;
            case PREPARING:
                // Blocks play/pause and seeking until STARTED arrives, so a second command cannot
                // reach a player that is still preparing.
                isPlayerReady = false;
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case STARTED:
                isPlayerReady = true;
                loadingBar.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_pause_max);
                adapter.setPendingPlaying(secondIndex, true);
                logPlayback(adapter, true);
                break;
            case PAUSED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                logPlayback(adapter, false);
                break;
            case STOPPED:
            case COMPLETED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                logPlayback(adapter, false);
                // A stop or completion can leave a different song current in the service, so the
                // title, duration and favorite icon are read again.
                updateSongInfo();
                break;
            case RELEASE:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                logPlayback(adapter, false);
                break;
            case ERROR:
                // Resets the service's player before the UI falls back to the idle look;
                // isPlayerReady is left as it was.
                musicService.clearPlayer();
                loadingBar.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                logPlayback(adapter, false);
                break;
        }
    }

    // region Playlist menu

    /**
     * Show playlist selection popup menu
     *
     * @param anchor view to anchor popup
     */
    private void showPlaylistMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        final Menu menu = popupMenu.getMenu();
        List<AlbumArt> playlists = PlaylistStore.getInstance(this).getPlaylists();

        // With no playlists a centered toast replaces the popup and no listener is attached.
        if (playlists.size() == 0) {
            Toast toast = Toast.makeText(this, R.string.msg_no_playlist, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            for (int i = 0, size = playlists.size(); i < size; i++) {
                AlbumArt playlist = playlists.get(i);
                menu.add(playlist.getName());
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The clicked item's title doubles as the playlist key, so the stored playlist
                    // names must match the menu titles exactly.
                    String key = item.getTitle().toString();
                    List<Song> playlist = new ArrayList<>();
                    playlist.add(musicService.getCurrentSong());
                    PlaylistStore.getInstance(PlayerActivity.this).addTracks(playlist, key);

                    Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_added_song_to_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Flags the playlist pager fragment to reload, so the new track count shows up
                    // when it is next displayed.
                    PlaylistPagerFragment.requestRefresh();
                    return true;
                }
            });
        }
    }

    // endregion

    // region Playback controls

    private void toggleShuffle(boolean restore) {
        // With restore true the icon is only synced to the service's shuffle flag; with false the
        // flag is flipped and the icon set to match.
        if (musicService != null) {
            boolean isShuffle = musicService.isShuffle();
            if (restore) {
                if (isShuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
            } else {
                if (isShuffle) {
                    musicService.setShuffle(false);
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                } else {
                    musicService.setShuffle(true);
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
            }
        }
    }

    /**
     * A stored Favorites track counts as a match only when title, artist and path are all equal; a
     * null song is never a favorite.
     */
    private boolean isFavorite(Song song) {
        if (song != null) {
            List<Song> playlist = PlaylistStore.getInstance(this).getTracks("Favorites");
            Song track;
            for (int i = 0, size = playlist.size(); i < size; i++) {
                track = playlist.get(i);
                if (song.getTitle().equals(track.getTitle())
                        && song.getArtist().equals(track.getArtist())
                        && song.getPath().equals(track.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeFromFavorites(Song currentSong) {
        // The store is asked to delete by title and playlist name only, unlike the three-field
        // match in isFavorite.
        PlaylistStore.getInstance(this).deleteTrack(currentSong.getTitle(), "Favorites");
        Toast toast = Toast.makeText(this, R.string.msg_removed_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        PlaylistPagerFragment.requestRefresh();
    }

    /**
     * Repeat cycles NONE to ALL to CURRENT and back to NONE on each press; restore only syncs the
     * icon to the service's mode.
     */
    private void cycleRepeatMode(boolean restore) {
        if (musicService != null) {
            RepeatMode repeatMode = musicService.getRepeatMode();

            // set default mode
            if (repeatMode == null) {
                repeatMode = RepeatMode.REPEAT_NONE;
                musicService.setRepeatMode(repeatMode);
            }

            // A null mode has already been replaced by REPEAT_NONE and written back, so exactly
            // one branch below always applies.
            if (restore) {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
            } else {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
            }
        }
    }
    // endregion

    // region UI updates

    private void setAsRingtone(Song song) {
        try {
            // Describes the song's file as a media row flagged as ringtone and music, but not as
            // notification or alarm.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, song.getPath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
            // Removes any existing row with the same file path first, so the inserted row carrying
            // these flags is the only one for that path.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{song.getPath()});
            Uri newUri = getContentResolver().insert(uri, values);
            // Points the system default ringtone at the new row; any exception thrown in this
            // block ends in the failure toast below.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

            Toast toast = Toast.makeText(this, "[" + song.getTitle() + "] " + getString(R.string.msg_set_as_ringtone), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, R.string.msg_set_as_ringtone_failed, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Re-sends the service's current playlist to the pager adapter; it does nothing while no
     * service is connected.
     */
    private void refreshPlaylistAdapter() {
        SongPagerAdapter adapter = ((SongPagerAdapter) playlistPager.getAdapter());
        if (musicService != null) {
            adapter.setSongs(musicService.getPlaylist());
        }
    }

    /**
     * Requires a connected service; reads the current song and shows the filled or outline heart
     * depending on isFavorite.
     */
    private void updateFavoriteIcon() {
        Song current = musicService.getCurrentSong();
        if (isFavorite(current)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2);
        }
    }

    private void updateSongInfo() {
        if (musicService != null) {
            Song currentSong = musicService.getCurrentSong();
            songTitleText.setText(currentSong.getTitle());
            songArtistText.setText(currentSong.getArtist());
            positionText.setText(R.string.default_position);
            try {
                // If the conversion throws, songDuration becomes 0, after which any seek-bar
                // percentage maps to position 0.
                songDuration = Integer.valueOf(currentSong.getDuration());
            } catch (Exception e) {
                songDuration = 0;
            }
            durationText.setText(MusicUtils.formatTime(songDuration));

            SongPagerAdapter adapter = ((SongPagerAdapter) playlistPager.getAdapter());
            // The pending song must be set before logPlayback and refreshSecondTab so the player
            // page redraws with the new song.
            adapter.setPendingSong(secondIndex, currentSong);
            updateFavoriteIcon();
            // The playing flag comes from the service at this moment, not from the last state
            // broadcast.
            logPlayback(adapter, musicService.isPlaying());

            adapter.refreshSecondTab(secondIndex);
        }
    }

    private void scheduleProgressUpdate() {
        // The first tick runs 250 ms later; the loop then keeps itself alive from inside
        // progressUpdater.
        handler.postDelayed(progressUpdater, 250L);
    }

    private void resetSeekBarBuffer() {
        // Fills the secondary track completely, which is the mark onProgressChanged compares
        // touches against.
        seekBar.setSecondaryProgress(100);
    }

    private void addToFavorites() {
        // Creates the Favorites playlist on first use, so addTracks always has a target.
        if (PlaylistStore.getInstance(this).getPlaylist("Favorites") == null) {
            PlaylistStore.getInstance(this).createPlaylist("Favorites");
        }

        List<Song> song = new ArrayList<>();
        song.add(musicService.getCurrentSong());
        PlaylistStore.getInstance(this).addTracks(song, "Favorites");

        Toast toast = Toast.makeText(this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Unlike the other changes, this flags FavoriteFragment for reload rather than the
        // playlist pager fragment.
        FavoriteFragment.markForReload();
    }

    private void openEqualizer() {
        try {
            // Asks the standard audio-effect control panel to adjust this player's audio session;
            // with no handler installed the start throws ActivityNotFoundException and the toast
            // below is shown.
            Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());
            // Request code 3 has no branch in onActivityResult, so the panel's result is ignored.
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    // endregion

    // region PlaylistListener

    @Override
    public void onSongSelected(Song song) {
        // Called by the playlist page when a row is tapped; the service switches and starts the
        // song before the views are refreshed.
        musicService.setCurrentSong(song);
        musicService.playCurrent();
        // Resets the bar to the start on a 0 to 100 scale; onProgressChanged and progressUpdater
        // both assume this maximum.
        seekBar.setProgress(0);
        seekBar.setMax(100);
        updateSongInfo();
        scheduleProgressUpdate();
        resetSeekBarBuffer();
    }

    /**
     * Wires both native ad views stored in UiConstants: each shows itself and raises its loaded
     * flag on success, and hides itself and clears the flag on failure.
     */
    public void setupAdListeners() {

        UiConstants.nativeAdArtists.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdArtists.setVisibility(View.VISIBLE);
                UiConstants.nativeAdArtistsLoaded = true;
                // The playlist page reloads its songs so it can lay out the newly loaded ad view.
                refreshPlayerFragment();
            }


            @Override
            public void onAdFailedToLoad(int errorCode) {
                UiConstants.nativeAdArtists.setVisibility(View.GONE);
                UiConstants.nativeAdArtistsLoaded = false;
            }
        });


        UiConstants.nativeAdFavorites.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdFavorites.setVisibility(View.VISIBLE);
                UiConstants.nativeAdFavoritesLoaded = true;
                refreshPlayerFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                UiConstants.nativeAdFavorites.setVisibility(View.GONE);
                UiConstants.nativeAdFavoritesLoaded = false;
            }
        });
    }

    public void refreshPlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Finds the pager's first fragment by a tag built from the pager id and position 0; the
        // lookup returns null before that page has been created.
        Fragment fragmentToRefresh = fragmentManager.findFragmentByTag("android:switcher:" + playlistPager.getId() + ":" + 0);
        if (fragmentToRefresh != null) { // could be null if not instantiated yet
            ((PlayingPlaylistFragment) fragmentToRefresh).reloadSongs();
        }
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the background chooser started by bgButton; a missing result intent leaves the
        // background unchanged.
        if (requestCode == 2 && data != null) {
            // Applies the chosen drawable to this screen only; onCreate reads its starting
            // background from the WALLPAPER_PREF preferences.
            int musicWallpaper = data.getIntExtra("SELECTED_WALLPAPER", R.drawable.bg1);
            backgroundLayout.setBackgroundResource(musicWallpaper);
        }
    }

    @Override
    public void onBackPressed() {
        // Same bookkeeping as the home button: advance playerCloseCount and set interstitialPending
        // before closing.
        UiConstants.playerCloseCount++;
        UiConstants.interstitialPending = true;
        finish();
    }

    /**
     * Handing null to super.onCreate means no saved fragment state is passed up, so the pager
     * pages are built fresh even after a recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // region Initialize UI controls
        super.onCreate(null);
        setContentView(R.layout.activity_player);

        controlLayout = (RelativeLayout) findViewById(R.id.rl_control_music);
        adsContainer = (ViewGroup) findViewById(R.id.ll_ads_container_empty_7);
        // Retries are counted per screen, so each new player screen gets its own five attempts.
        adRetryCount = 0;
        MusicUtils.setupAdContainer(adsContainer);

        // Starts with no bottom margin; a 65 dp gap for the banner is added only once a banner is
        // known to be loaded.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);

        // A banner loaded earlier is hidden, then after 400 ms the controls move up by 65 dp and
        // the container is shown again.
        if (UiConstants.adBannerLoaded) {
            adsContainer.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutParams.setMargins(0, 0, 0, MusicUtils.dpToPx(65, PlayerActivity.this));
                    adsContainer.setVisibility(View.VISIBLE);
                }
            }, 400);
        }

        // This listener replaces whatever listener the shared banner had, so its callbacks now
        // adjust this screen's layout.
        UiConstants.adBanner.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                // The margin is added only on the first successful load, because later loads find
                // the flag already set.
                if (!UiConstants.adBannerLoaded)
                    layoutParams.setMargins(0, 0, 0, MusicUtils.dpToPx(65, PlayerActivity.this));
                UiConstants.adBannerLoaded = true;
            }


            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);

                // Example: the initial failure sees count 0 and retries; after five retries the
                // count is 5, and the sixth failure hides the banner and drops the margin.
                if (adRetryCount < 5) {
                    UiConstants.adBanner.loadAd(UiConstants.adRequest);
                    adRetryCount++;
                } else {
                    UiConstants.adBanner.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    UiConstants.adBannerLoaded = false;
                }
            }
        });

        // Fresh native ad views replace any held in UiConstants, and each is tied to this
        // activity's context.
        UiConstants.nativeAdArtists = MusicUtils.createNativeAd(this);

        UiConstants.nativeAdFavorites = MusicUtils.createNativeAd(this);

        // Both stay hidden until their own onAdLoaded callback makes them visible.
        UiConstants.nativeAdArtists.setVisibility(View.GONE);
        UiConstants.nativeAdFavorites.setVisibility(View.GONE);

        // Listeners are attached right after creation, so no load result can arrive before they
        // exist.
        setupAdListeners();

        // Set background layout from shared prefs
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_app_bg);
        SharedPreferences bgPrefs = getSharedPreferences("net.renbevo.player.music.WALLPAPER_PREF", Context.MODE_PRIVATE);
        // Falls back to the default bg1 drawable when no wallpaper has been stored.
        int bgResource = bgPrefs.getInt("WALLPAPER_INDEX", R.drawable.bg1);
        backgroundLayout.setBackgroundResource(bgResource);

        // Get page indicators
        playlistIndicator = (ImageView) findViewById(R.id.iv_playlist_indicator);
        playerIndicator = (ImageView) findViewById(R.id.iv_player_indicator);
        // Page 1 is shown first, so its dot starts highlighted.
        playerIndicator.setImageResource(R.drawable.dot_orange);

        // Get playlist view pager
        playlistPager = (ViewPager) findViewById(R.id.vp_playlist);

        songTitleText = (TextView) findViewById(R.id.tv_song_title);
        // Selected state lets these labels scroll if the layout makes them marquee-ellipsized.
        songTitleText.setSelected(true);
        songArtistText = (TextView) findViewById(R.id.tv_song_artist);
        songArtistText.setSelected(true);
        positionText = (TextView) findViewById(R.id.tv_position);
        durationText = (TextView) findViewById(R.id.tv_duration);

        // Set adapter
        SongPagerAdapter adapter = new SongPagerAdapter(getSupportFragmentManager(), this);
        playlistPager.setAdapter(adapter);
        // Opens on the player page rather than the playlist page.
        playlistPager.setCurrentItem(secondIndex);
        playlistPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the dot of the selected page and dims the other one.
                if (position == firstIndex) {
                    playlistIndicator.setImageResource(R.drawable.dot_orange);
                    playerIndicator.setImageResource(R.drawable.dot_white);
                } else {
                    playerIndicator.setImageResource(R.drawable.dot_orange);
                    playlistIndicator.setImageResource(R.drawable.dot_white);
                }

                // Every page change re-pushes the service playlist, so the playlist page reflects
                // changes made while it was off screen.
                refreshPlaylistAdapter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Get control music
        ImageButton homeControl = (ImageButton) findViewById(R.id.ib_home);
        ImageButton bgButton = (ImageButton) findViewById(R.id.ib_bg);
        ImageButton timerButton = (ImageButton) findViewById(R.id.ib_timer);
        ImageButton moreControl = (ImageButton) findViewById(R.id.ib_more);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        loadingBar = (ProgressBar) findViewById(R.id.ib_progress);
        loadingBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);

        ImageButton prevButton = (ImageButton) findViewById(R.id.ib_prev);
        ImageButton nextButton = (ImageButton) findViewById(R.id.ib_next);
        shuffleButton = (ImageButton) findViewById(R.id.ib_shuffle);
        repeatButton = (ImageButton) findViewById(R.id.ib_repeat);
        favoriteButton = (ImageButton) findViewById(R.id.ib_favorite);
        addToPlaylistButton = (ImageButton) findViewById(R.id.ib_add_to_playlist);

        // Get seek bar
        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        seekBar.getThumb().setColorFilter(
                ContextCompat.getColor(this, R.color.colorToolbar), PorterDuff.Mode.SRC_IN);

        // endregion

        // region Add listeners
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user are handled; changes made by progressUpdater pass
                // through without effect.
                if (fromUser) {
                    // The touched value is applied again only while it is below the buffered mark,
                    // which resetSeekBarBuffer sets to the full 100.
                    if (progress < seekBar.getSecondaryProgress()) {
                        seekBar.setProgress(progress);
                    }
                    // Previews the time under the thumb; multiplying before dividing keeps
                    // precision, e.g. 200000 * 30 / 100 = 60000, whereas 30 / 100 in integers
                    // would be 0.
                    positionText.setText(MusicUtils.formatTime(songDuration * progress / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses the polling loop so it does not pull the thumb back while the user drags.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                // While preparing, the drag is not applied and polling is not restarted until
                // something else calls scheduleProgressUpdate.
                if (isPlayerReady) {
                    int duration = musicService.getDuration();
                    // Maps the 0 to 100 bar position onto the service's own duration, not onto
                    // songDuration.
                    int position = MusicUtils.computeSeekPosition(seekBar.getProgress(), duration);

                    musicService.seekTo(position);
                    scheduleProgressUpdate();
                }
            }
        });

        homeControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                // The same close bookkeeping as onBackPressed, done before finishing.
                UiConstants.playerCloseCount++;
                UiConstants.interstitialPending = true;
                finish();
            }
        });

        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                Intent i = new Intent(PlayerActivity.this, BgChooserActivity.class);
                // Request code 2 is what onActivityResult checks to apply the chosen background.
                startActivityForResult(i, 2);
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // The dialog reads and writes the sleep end time through the service, so it needs
                // the connection when it is opened.
                final SleepTimerDialog timer = new SleepTimerDialog();
                timer.setCallback(new SleepTimerDialog.TimerCallback() {
                    @Override
                    public long getEndTime() {
                        return musicService.getSleepTimer();
                    }

                    @Override
                    public void setEndTime(long endTime) {
                        musicService.setSleepTimer(endTime);
                    }
                });
                // Uses the framework fragment manager, not the support one that holds the pager
                // fragments.
                timer.show(getFragmentManager(), "Timer Dialog");
            }
        });

        moreControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showPlayerMenu(v);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // Toggles the current song's membership in Favorites and sets the heart icon
                // directly instead of waiting for updateFavoriteIcon.
                Song song = musicService.getCurrentSong();
                if (isFavorite(song)) {
                    removeFromFavorites(song);
                    favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                } else {
                    addToFavorites();
                    favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
                }
            }
        });

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showPlaylistMenu(v);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // Ignored while preparing; this handler leaves the icon alone, and
                // onPlayerStateChanged sets it when the new state is broadcast.
                if (isPlayerReady) {
                    if (musicService.isPlaying()) {
                        musicService.pause();
                    } else {
                        musicService.resume();
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                ((SongPagerAdapter) playlistPager.getAdapter()).setPendingPlaying(secondIndex, false);
                // The player page's playing flag is cleared before the switch, then updateSongInfo
                // reads the new current song straight away.
                musicService.previous();
                updateSongInfo();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                ((SongPagerAdapter) playlistPager.getAdapter()).setPendingPlaying(secondIndex, false);
                // Same sequence as the previous button, but moving to the next song.
                musicService.next();
                updateSongInfo();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // Passing false changes the mode rather than only restoring the icon.
                toggleShuffle(false);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // Each press moves one step through the NONE, ALL, CURRENT cycle.
                cycleRepeatMode(false);
            }
        });
        // endregion
    }

    // region Lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        // The intent is built once and reused for every bind.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later,
        // asynchronously.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered on each start and unregistered in onStop, so state broadcasts reach this
        // screen only while it is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        registerReceiver(playerStateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the polling loop before unbinding, so no queued tick runs against a service that
        // is being released.
        handler.removeCallbacks(progressUpdater);

        // Unbinds the binding made in onStart even when no connection has arrived yet or the
        // service was lost, and clears the flag here, because unbinding does not trigger
        // onServiceDisconnected.
        isServiceBound = false;
        unbindService(serviceConnection);
        // Matches the registration made in onStart.
        unregisterReceiver(playerStateReceiver);
    }
    // endregion
}
