/*
 * Runs local music playback as a bound and started service. It keeps a playlist and a current
 * song, owns one MusicPlayer, and picks the next track from the shuffle and repeat settings.
 * Notification buttons arrive through ActionReceiver, media keys through onStartCommand and focus
 * changes through focusListener, and these lead into playCurrent, next, previous, pause, resume,
 * stop or stopPlayback. MusicPlayer calls back with the states it reaches, and the service mirrors
 * them into a foreground notification, a broadcast and the lock-screen remote control. Clients
 * must set the playlist and current song before playback starts.
 */
package net.renbevo.player.music.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Random;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.BitmapUtils;

/**
 * local player service
 */
public class MusicServiceLocal extends Service {

    /**
     * Playlist and current song are set by clients; next, previous and onSongCompleted find
     * currentSong's position by value through indexOf rather than reading songIndex.
     */
    private List<Song> playlist;
    private Song currentSong;
    /**
     * songIndex is only stored and returned for clients; no navigation code here reads it.
     */
    private int songIndex;
    private Notification notification;
    private ActionReceiver controlReceiver;
    private String sourceName;
    private MusicPlayer player;
    /**
     * Records whether the notification exists; stopPlayback clears it so the next state change
     * builds a fresh one.
     */
    private boolean notificationShown = false;
    private Random random;

    private boolean shuffle;
    private RepeatMode repeatMode;
    private IBinder binder;
    /**
     * Trigger time handed to AlarmManager as an elapsed-realtime value; 0 means no timer is set.
     */
    private long timerMillis;
    private SleepTimerReceiver sleepTimerReceiver;
    private AlarmManager alarmManager;
    private AudioManager audioManager;
    private RemoteControlClient remoteClient;
    private LegacyRemoteControl remoteCompat;

    /**
     * Registers MediaButtonIntentReceiver for hardware media keys and wraps the same broadcast in
     * a PendingIntent, which the remote control fires for lock-screen transport buttons.
     */
    private void setupRemoteControl() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Build the PendingIntent for the remote control client
        ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(eventReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(eventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

        // Create and register the remote control client
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteClient = new RemoteControlClient(mediaPendingIntent);
            audioManager.registerRemoteControlClient(remoteClient);
            // Both branches advertise the same six buttons: play, pause, play/pause, stop, next
            // and previous.
            remoteClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        } else {
            remoteCompat = new LegacyRemoteControl(mediaPendingIntent);
            remoteCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        }
    }

    /**
     * Matches on title, artist and path together, so a different object for the same song still
     * matches. Returns the first hit, or -1 when currentSong is not in the list.
     */
    private int indexOf(Song song, List<Song> songList) {
        int index = -1;
        for (int j = 0; j < songList.size(); j++) {
            Song s = songList.get(j);
            if (song.getTitle().equals(s.getTitle()) && song.getArtist().equals(s.getArtist()) && song.getPath().equals(s.getPath())) {
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * Fills the notification layout with title, artist and the song's embedded art scaled to
     * thumbnail size. The default image is used when there is no art or decoding returns null.
     */
    private void updateNotificationViews(final Song song, final RemoteViews remoteViews) {
        byte[] image = song.getArt();

        if (image != null) {
            // The same value for width and height asks for a square sample at the thumbnail
            // dimension.
            int dimen = (int) getResources().getDimension(R.dimen.dp_thumbnail_image_size);
            Bitmap bm = BitmapUtils.decodeSampledBitmap(image, dimen, dimen);

            if (bm != null) {
                remoteViews.setImageViewBitmap(R.id.app_icon, bm);
            } else {
                remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
            }
        } else {
            remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
        }

        remoteViews.setTextViewText(R.id.notify_song_name, song.getTitle());
        remoteViews.setTextViewText(R.id.notify_artist, song.getArtist());
    }

    /**
     * Maps player states to the two lock-screen states. PREPARING and STARTED show playing and
     * refresh the metadata; PREPARED, ERROR and RELEASE match no case and leave the last state as
     * it was.
     */
    private void updateRemoteClientState(final PlayerState state) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case PREPARING:
            case STARTED:
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                // Update the remote controls
                RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
                editor.apply();

                break;
        }
    }

    /**
     * Mirrors updateRemoteClientState for LegacyRemoteControl on releases before Ice Cream
     * Sandwich.
     */
    private void updateLegacyRemoteState(final PlayerState state) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                remoteCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            case PREPARING:
            case STARTED:
                remoteCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                LegacyRemoteControl.Editor editor = remoteCompat.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
                editor.apply();

                break;
        }
    }

    /**
     * Listens for the four notification button actions; onDestroy unregisters it, so it lives as
     * long as the service.
     */
    private void registerControlReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(NotificationAction.ACTION_CLOSE.action);
        iFilter.addAction(NotificationAction.ACTION_PLAY_PAUSE.action);
        iFilter.addAction(NotificationAction.ACTION_NEXT.action);
        iFilter.addAction(NotificationAction.ACTION_PREVIOUS.action);
        controlReceiver = new ActionReceiver(this);
        registerReceiver(controlReceiver, iFilter);
    }

    /**
     * Builds the notification once; updateForegroundState then edits its contentView in place and
     * posts it again.
     */
    private void createNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_remoteview);

        Intent iPlayPause = new Intent(NotificationAction.ACTION_PLAY_PAUSE.action);
        // The four button intents share request code 0 but differ in action, so they remain
        // distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes any existing one.
        PendingIntent pIPlayPause = PendingIntent.getBroadcast(this, 0, iPlayPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_play, pIPlayPause);

        Intent iPrevious = new Intent(NotificationAction.ACTION_PREVIOUS.action);
        PendingIntent pIPrevious = PendingIntent.getBroadcast(this, 0, iPrevious,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_prev, pIPrevious);

        Intent iNext = new Intent(NotificationAction.ACTION_NEXT.action);
        PendingIntent pINext = PendingIntent.getBroadcast(this, 0, iNext,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_next, pINext);

        Intent iClose = new Intent(NotificationAction.ACTION_CLOSE.action);
        PendingIntent pIClose = PendingIntent.getBroadcast(this, 0, iClose,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notif_btn_close_notif, pIClose);

        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification body opens MainActivity, reusing an instance already on top
        // instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext(), 99, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon_small_transparent);
        } else {
            builder.setSmallIcon(R.mipmap.app_icon_small);
        }
        // Ongoing and no auto-cancel keep the notification from being swiped away or cleared by a
        // tap; the custom RemoteViews supplies the visible layout.
        builder.setContentIntent(pendingIntent).setTicker(currentSong.getTitle()).setOngoing(true)
                .setContent(remoteViews)
                .setContentTitle(currentSong.getTitle())
                .setAutoCancel(false)
                .setContentText(currentSong.getArtist());

        notification = builder.build();
        // Art, title and artist are written into the layout after build(); later updates reach it
        // through notification.contentView.
        updateNotificationViews(currentSong, remoteViews);
    }

    public List<Song> getPlaylist() {
        return playlist;
    }

    public void setSongIndex(int curIndex) {
        songIndex = curIndex;
    }

    /**
     * Zero cancels the timer. Otherwise the receiver is registered on first use, and an alarm
     * fires ACTION_SET_TIMER_ALM at the given time for SleepTimerReceiver to handle.
     */
    public void setSleepTimer(long timer) {
        timerMillis = timer;

        if (timer == 0) {
            cancelSleepTimer();
            return;
        }

        if (sleepTimerReceiver == null) {
            // Register receiver for the sleep timer alarm
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ACTION_SET_TIMER_ALM");
            sleepTimerReceiver = new SleepTimerReceiver();
            sleepTimerReceiver.setService(this);
            registerReceiver(sleepTimerReceiver, iFilter);
        }

        Intent stopServiceIntent = new Intent("ACTION_SET_TIMER_ALM");
        PendingIntent stopServicePendingIntent = PendingIntent.getBroadcast(this,
                0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP reads the value as an absolute time since boot, not a delay: for
        // 30 minutes a caller passes SystemClock.elapsedRealtime() plus 1,800,000. Setting again
        // with an equal PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerMillis, stopServicePendingIntent);
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setPlaylist(List<Song> playlist) {
        this.playlist = playlist;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    /**
     * Called by MusicPlayer on each notified state. It creates the notification lazily, shows the
     * pause icon while STARTED and the play icon for PREPARING, PAUSED, STOPPED and COMPLETED,
     * then posts it again with startForeground. RELEASE does nothing here; stopPlayback removes
     * the notification itself.
     */
    public void updateForegroundState(final PlayerState state) {
        if (state != PlayerState.RELEASE) {
            if (!notificationShown) {
                createNotification();
                notificationShown = true;
            }

            switch (state) {
                case IDLE:
                case INITIALIZED:
                    // INITIALIZED follows setDataSource for a new track, so art, title and artist
                    // are refreshed from currentSong.
                    updateNotificationViews(currentSong, notification.contentView);
                    break;
                case PREPARING:
                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                    break;
            case STARTED:
                notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_pause_min);
                break;
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                break;
            }

            // The fixed id means each call updates the same notification rather than adding
            // another.
            startForeground(1111, notification);
        }
    }

    public void setRepeatMode(final RepeatMode mode) {
        repeatMode = mode;
    }

    public void setShuffle(boolean flag) {
        shuffle = flag;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * The state travels as a Serializable extra under PLAYER_STATE_ALM; enums are Serializable, so
     * receivers read it back with getSerializableExtra.
     */
    public void broadcastPlayerState(final PlayerState state) {
        Intent i = new Intent("ACTION_PLAYER_CHANGE_STATE_ALM");
        i.putExtra("PLAYER_STATE_ALM", state);
        sendBroadcast(i);
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Send state of the media player to the remote control client
     */
    public void updateRemoteState(final PlayerState state) {
        // The same split as in setupRemoteControl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) updateRemoteClientState(state);
        else updateLegacyRemoteState(state);
    }

    public int getSongIndex() {
        return songIndex;
    }

    public void clearPlayer() {
        player = null;
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * Returns 0 in states where the platform player has no valid duration: before prepare
     * completes, after an error, or after release. For example, during PREPARING it returns 0.
     * Otherwise it returns the track length in milliseconds.
     */
    public int getDuration() {
        PlayerState state = getPlayerState();

        int duration;
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case RELEASE:
            case ERROR:
                duration = 0;
                break;
            default:
                duration = player.getDuration();
                break;
        }
        return duration;
    }

    /**
     * A null player reports RELEASE, so getDuration and togglePlayPause handle a released player
     * through their state switches.
     */
    public PlayerState getPlayerState() {
        return player == null ? PlayerState.RELEASE : player.getState();
    }

    public boolean isPlaying() {

        return player != null && player.isPlaying();
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Asks for focus again unless it is held, then restarts the existing player. If stopPlayback
     * has released the player, playCurrent builds and loads a new one. focusState starts null, so
     * the first call always requests focus.
     */
    public void resume() {
        if (focusState != AudioFocusState.AUDIOFOCUS_GAIN) audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (player == null) {
            playCurrent();
        } else {
            player.start();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        // After stopPlayback there is no player left to stop.
        if (player != null) {
            player.stop();
        }
    }

    public class LocalBinder extends Binder {
        public MusicServiceLocal getService() {
            return MusicServiceLocal.this;
        }
    }

    /**
     * Recreates the player if stopPlayback had released it, so a client binding again finds one
     * ready.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (player == null) player = new MusicPlayer(this);
        return binder;
    }

    @Override
    public void onCreate() {
        // create the service
        super.onCreate();

        // Binder, first player, notification receiver and media-button routing are set up once per
        // service instance.
        binder = new LocalBinder();
        player = new MusicPlayer(this);
        registerControlReceiver();

        random = new Random();

        setupRemoteControl();
    }

    @Override
    public void onDestroy() {
        // Releases the player, unregisters the receivers and the sleep alarm, drops the
        // notification, gives up focus and detaches media-button routing.
        if (player != null) {
            player.release();
            player = null;
        }
        unregisterReceiver(controlReceiver);
        cancelSleepTimer();
        stopForeground(true);
        audioManager.abandonAudioFocus(focusListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) audioManager.unregisterRemoteControlClient(remoteClient);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {
        if (intent != null) {
            if ("ACTION_MEDIA_KEY_EVENT_ALM".equals(intent.getAction())) {
                MediaKeyCommand cmd = (MediaKeyCommand) intent
                        .getSerializableExtra("MEDIA_KEY_EVENT_ALM");
                switch (cmd) {
                    case CMDPLAY:
                        // CMDPLAY reloads the current song from its start through playCurrent
                        // rather than resuming.
                        playCurrent();
                        break;
                    case CMDNEXT:
                        next();
                        break;
                    case CMDPAUSE:
                        pause();
                        break;
                    case CMDPREVIOUS:
                        previous();
                        break;
                    case CMDSTOP:
                        stop();
                        break;
                    case CMDTOGGLEPAUSE:
                        togglePlayPause();
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called; a later bind goes through onBind again.
        return false;
    }

    /**
     * Starts currentSong from the beginning. It requests focus if needed, resets or creates the
     * player, then calls setDataSource and prepare; the prepared listener in MusicPlayer then
     * starts playback. A missing file shows a toast and leaves the player reset in IDLE.
     */
    public void playCurrent() {
        if (focusState != AudioFocusState.AUDIOFOCUS_GAIN) audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (player == null) {
            player = new MusicPlayer(this);
        } else {
            player.reset();
        }
        try {
            String path = currentSong.getPath();
            if (new File(path).exists()) {
                player.setDataSource(path);
                player.prepare();
            } else {
                Toast msg = Toast.makeText(this, R.string.msg_song_not_exist,
                        Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }
        } catch (Exception e) {
            // Any exception from loading is printed and swallowed, leaving the player in whatever
            // state it reached.
            e.printStackTrace();
        }
    }

    /**
     * Moves on from currentSong's position found by indexOf. Shuffle plays a random other song;
     * otherwise the following song plays, or under REPEAT_ALL playback wraps to the first. On the
     * last song without repeat a toast appears. With three songs at index 2 and REPEAT_ALL, index
     * 0 plays.
     */
    public void next() {
        int index = indexOf(currentSong, playlist);

        if (shuffle) {
            int newSong = index;
            // With a single song the loop could never end, so it is skipped and that song replays;
            // with more songs it redraws until a different index comes up.
            if (playlist.size() > 1) {
                while (newSong == index) {
                    newSong = random.nextInt(playlist.size());
                }
            }
            currentSong = playlist.get(newSong);
            playCurrent();
        } else if (index < playlist.size() - 1) {
            currentSong = playlist.get(index + 1);
            playCurrent();
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            currentSong = playlist.get(0);
            playCurrent();
        } else {
            Toast msg = Toast.makeText(getApplicationContext(), R.string.msg_last_song,
                    Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }
    }

    /**
     * Mirror of next: it plays index minus one and wraps to the last song under REPEAT_ALL. At the
     * first song without repeat it shows a toast.
     */
    public void previous() {
        int index = indexOf(currentSong, playlist);

        if (shuffle) {
            int newSong = index;
            if (playlist.size() > 1) {
                while (newSong == index) {
                    newSong = random.nextInt(playlist.size());
                }
            }
            currentSong = playlist.get(newSong);
            playCurrent();
        } else if (index > 0) {
            currentSong = playlist.get(index - 1);
            playCurrent();
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            currentSong = playlist.get(playlist.size() - 1);
            playCurrent();
        } else {
            Toast msg = Toast.makeText(getApplicationContext(), R.string.msg_first_song,
                    Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }
    }

    /**
     * Picks what plays after a track ends on its own. REPEAT_CURRENT replays the track and shuffle
     * draws another song; otherwise next() advances. At the end of the list REPEAT_NONE stops and
     * REPEAT_ALL goes to index 0.
     */
    public void onSongCompleted() {
        int index = indexOf(currentSong, playlist);

        // A repeat mode never set by a client counts as REPEAT_NONE; without this, the switch on a
        // null enum would throw.
        if (repeatMode == null) repeatMode = RepeatMode.REPEAT_NONE;

        if (shuffle) {
            if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                playCurrent();
            } else {
                int newSong = index;
                if (playlist.size() > 1) {
                    while (newSong == index) {
                        newSong = random.nextInt(playlist.size());
                    }
                }
                currentSong = playlist.get(newSong);
                playCurrent();
            }
        } else {
            switch (repeatMode) {
                case REPEAT_NONE:
                    // The guard keeps next() from showing its last-song toast when playback simply
                    // ends.
                    if (index < playlist.size() - 1) next();
                    break;
                case REPEAT_ALL:
                    if (index < playlist.size() - 1) next();
                    else {
                        currentSong = playlist.get(0);
                        playCurrent();
                    }
                    break;
                case REPEAT_CURRENT:
                    playCurrent();
                    break;
            }
        }
    }

    /**
     * Cancel the sleep timer, clear the notification and release the media player
     */
    public void stopPlayback() {
        cancelSleepTimer();

        // Removes the notification and marks it gone, so the next state change rebuilds it with
        // current data.
        stopForeground(true);
        notificationShown = false;

        if (player != null) {
            player.release();
            // With the player null, getPlayerState reports RELEASE; resume or playCurrent create a
            // new player.
            player = null;
        }
    }

    /**
     * Chooses the action from the player's state. STARTED pauses; PAUSED and COMPLETED resume;
     * INITIALIZED and STOPPED reload through playCurrent. PREPARING, PREPARED, IDLE, ERROR and
     * RELEASE do nothing, so a notification tap after close has no effect.
     */
    public void togglePlayPause() {
        PlayerState state = getPlayerState();

        switch (state) {
            case INITIALIZED:
            case STOPPED:
                playCurrent();
                break;
            case STARTED:
                pause();
                break;
            case PAUSED:
            case COMPLETED:
                resume();
                break;
        }
    }

    /**
     * Tells UI listeners that the track changed from outside their own controls, such as the
     * notification buttons.
     */
    public void notifySongChanged() {
        Intent i = new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        sendBroadcast(i);
    }

    public long getSleepTimer() {
        return timerMillis;
    }

    /**
     * FLAG_NO_CREATE returns only an existing matching PendingIntent, or null, so nothing is
     * created just to cancel it. The receiver is unregistered and nulled so that setSleepTimer
     * registers it afresh next time.
     */
    public void cancelSleepTimer() {
        timerMillis = 0;
        if (sleepTimerReceiver != null) {
            // This intent must match the one in setSleepTimer by action and request code, or the
            // lookup returns null and the alarm stays set.
            Intent stopServiceIntent = new Intent();
            stopServiceIntent.setAction("ACTION_SET_TIMER_ALM");

            PendingIntent stopServicePendingIntent = PendingIntent.getBroadcast(this,
                    0, stopServiceIntent,
                    PendingIntent.FLAG_NO_CREATE);

            if (stopServicePendingIntent != null) {
                stopServicePendingIntent.cancel();

                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(stopServicePendingIntent);
            }

            unregisterReceiver(sleepTimerReceiver);
            sleepTimerReceiver = null;
        }
    }

    // ****************** MUSIC FOCUS HANDLER **********************//
    private boolean pausedByFocus = false;
    /**
     * Starts null, so playCurrent and resume request focus on their first call.
     */
    private AudioFocusState focusState;
    /**
     * Only a transient loss sets pausedByFocus, so regaining focus resumes playback paused by,
     * say, a call, but not after a permanent loss or a user pause. Ducking only records the state.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerState state = getPlayerState();

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // regain audio focus
                    if (pausedByFocus) resume();
                    pausedByFocus = false;
                    focusState = AudioFocusState.AUDIOFOCUS_GAIN;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // lose audio focus
                    focusState = AudioFocusState.AUDIOFOCUS_LOSS;
                    // A permanent loss pauses without setting pausedByFocus, so a later gain
                    // leaves playback paused.
                    if (isPlaying()) pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // lose audio focus but can still play
                    focusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // temporary lose audio focus
                    focusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT;
                    if (isPlaying()) {
                        pausedByFocus = true;
                        pause();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
