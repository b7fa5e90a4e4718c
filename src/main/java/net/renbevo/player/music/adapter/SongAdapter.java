/*
 * Lists songs mixed with ad views for one tab, each song row with a more button whose popup offers
 * add to a playlist, add to Favorites, rename and delete. Rename and delete are refused when
 * matchesSelection reports the song as the current selection for this sourceType. After a file
 * rename or a successful delete, the change is pushed to MusicQuery, and for a delete also to
 * SessionStore slot 0 and the playlists; refreshTab then marks pages in MainActivity. Binding
 * reads SessionStore slots 1 and 2 to show a playing indicator on the row that matches.
 */
package net.renbevo.player.music.adapter;

import static net.renbevo.player.music.util.SongFileManager.deleteSong;
import static net.renbevo.player.music.util.MusicQuery.matchesSelection;
import static net.renbevo.player.music.ui.UiConstants.fadeAnimation;
import static net.renbevo.player.music.ui.MusicUtils.formatDuration;
import static net.renbevo.player.music.ui.MusicUtils.getItemType;
import static net.renbevo.player.music.ui.MusicUtils.setKeyboardVisible;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.SongToPlaylistActivity;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.util.SongFileManager;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.model.Song;

/**
 * Adapter over songs mixed with ad views for one source tab. sourceType picks the MainActivity
 * pages refreshTab marks, and is compared with SessionStore slot 1 to place the now-playing
 * indicator.
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference as passed in; confirmDeleteSong removes from it, which changes the
     * caller's list too.
     */
    private List<Object> songs;
    private Context context;
    private PopupWindow morePopup;
    /**
     * Compared with SessionStore slot 1 when binding, passed to matchesSelection, and mapped to
     * pages by refreshTab.
     */
    private int sourceType;

    public SongAdapter(Context context, List<Object> songs, int sourceType) {
        this.songs = songs;
        this.context = context;
        this.sourceType = sourceType;
    }

    /**
     * For sourceType 0, 1 or 2, marks that page loaded and the other pages pending, using the same
     * index for both calls; any other value does nothing.
     */
    private void refreshTab() {
        if (sourceType == 0) {
            ((MainActivity)context).markPageLoaded(0);
            ((MainActivity)context).markOtherPagesPending(0);
        }
        else if (sourceType == 1) {
            ((MainActivity)context).markPageLoaded(1);
            ((MainActivity)context).markOtherPagesPending(1);
        }
        else if (sourceType == 2) {
            ((MainActivity)context).markPageLoaded(2);
            ((MainActivity)context).markOtherPagesPending(2);
        }
    }

    private void showPopup(View v, final Song song, final int position) {
        if (morePopup != null)
            morePopup.dismiss();

        // Inflated with a null root, so the window's WRAP_CONTENT size decides the popup's size.
        View popupView = LayoutInflater.from(this.context).inflate(R.layout.popup_more_song, null);
        morePopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView ivUp = (ImageView) popupView.findViewById(R.id.pw_song_arrow_up);
        ImageView ivDown = (ImageView) popupView.findViewById(R.id.pw_song_arrow_down);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + v.getWidth();
        anchorRect.bottom = anchorRect.top + v.getHeight();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Four times the one-item dimension, where the playlist popup uses two; this popup wires
        // four entries.
        int TRESHOLD = (int) this.context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item) * 4;
        int ARROW_SIZE = (int) this.context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Example: a 60px dimension gives 240; a 48px button at top 250 gives 250 < 288, so the
        // popup opens below with the up arrow.
        if (anchorRect.top < (TRESHOLD + v.getHeight())) {
            ivDown.setVisibility(View.GONE);
            ivUp.setVisibility(View.VISIBLE);
            morePopup.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, (v.getWidth() / 2), anchorRect.bottom - ARROW_SIZE);
        } else {
            ivDown.setVisibility(View.VISIBLE);
            ivUp.setVisibility(View.GONE);
            // With BOTTOM gravity, y counts up from the screen bottom, so heightPixels minus the
            // button's top, minus ARROW_SIZE, makes the arrow overlap the button's top.
            morePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, (v.getWidth() / 2), displaymetrics.heightPixels - anchorRect.top - ARROW_SIZE);
        }

        LinearLayout ll_addplaylist = (LinearLayout) popupView.findViewById(R.id.pw_song_add_playlist);
        ll_addplaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                morePopup.dismiss();
                Intent intent = new Intent(context, SongToPlaylistActivity.class);
                // A new Song built from id, title, artist, album, duration and path is sent under
                // SELECTED_SONG, not the bound object.
                intent.putExtra("SELECTED_SONG", new Song(song.getId(), song.getTitle(),
                        song.getArtist(), song.getAlbum(), song.getDuration(), song.getPath()));
                context.startActivity(intent);
            }
        });

        LinearLayout ll_addfav = (LinearLayout) popupView.findViewById(R.id.pw_song_add_favorite);
        ll_addfav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                morePopup.dismiss();
                addToFavorites(song);
            }
        });

        LinearLayout ll_rename = (LinearLayout) popupView.findViewById(R.id.pw_song_rename);
        ll_rename.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                morePopup.dismiss();
                // Cannot rename song if it is playing
                if (matchesSelection(song.getTitle(), song.getArtist(), song.getPath(), "", sourceType)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    renameSong(song);
                }
            }
        });

        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.pw_song_delete);
        ll_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                morePopup.dismiss();
                // Cannot delete song if it is playing
                if (matchesSelection(song.getTitle(), song.getArtist(), song.getPath(), "", sourceType)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    confirmDeleteSong(song, position);
                }
            }
        });
    }

    /**
     * Creates the Favorites playlist if the store has none, then adds the song as a one-item list;
     * the toast is centered.
     */
    private void addToFavorites(Song song) {
        if (PlaylistStore.getInstance(context).getPlaylist("Favorites") == null) {
            PlaylistStore.getInstance(context).createPlaylist("Favorites");
        }
        List<Song> songs = new ArrayList<>();
        songs.add(song);
        // Save to favorites playlist
        PlaylistStore.getInstance(context).addTracks(songs, "Favorites");
        Toast toast = Toast.makeText(context, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        ((MainActivity)context).markPageLoaded(3);
    }

    /**
     * The SessionStore slot 0 list, the playlists and this adapter's list are updated only when the
     * file was deleted. The result also chooses the toast.
     */
    private void confirmDeleteSong(final Song song, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setMessage(R.string.confirm_delete_song)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Returns whether the file was deleted; nothing else changes when it
                        // returns false.
                        boolean success = deleteSong(context, song);
                        if (success) {
                            // Update and save updated songs
                            List<Song> allSongs = (List<Song>) SessionStore.getInstance().get(0);
                            MusicQuery.removeSong(song, allSongs);
                            SessionStore.getInstance().put(0, allSongs);
                            // Playlist cleanup keys on the song's title and artist.
                            MusicQuery.removeFromPlaylists(context, song);
                            // Removed by the position captured at bind; every row is then rebound
                            // because later positions shift and each listener holds its own.
                            songs.remove(position);
                            notifyDataSetChanged();
                            // Update and reload other tabs
                            refreshTab();
                        }
                        // The toast is chosen by the same result that guarded the updates above.
                        if (success)
                            Toast.makeText(context, R.string.msg_delete_song_ok, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, R.string.msg_delete_song_failed, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                }).create();
        dialog.show();
    }

    // Return true if new name for song already exists
    private boolean isSongNameTaken(String newName) {
        // Compares exactly and case-sensitively with titles in this adapter's list only; ad
        // entries fail the cast and the catch skips them.
        boolean taken = false;
        for (int i = 0; i < songs.size(); i++) {
            try {
                Song song = (Song)songs.get(i);
                if (newName.equals(song.getTitle())) {
                    taken = true;
                    break;
                }
            } catch (Exception ignored) {}
        }
        return taken;
    }

    /**
     * Opens a dialog whose edit box starts with the song's title. The keyboard is forced open
     * here, hidden by both buttons, and setKeyboardVisible runs on dismiss.
     */
    private void renameSong(final Song song) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_song);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(song.getTitle());
        input.setSingleLine();
        // Padding values are raw pixels, not dp.
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(input);
        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String newName = input.getText().toString();
                // The checks run in order: empty, then invalid characters, then a title already in
                // the list, each refused with its own centered toast.
                if (!newName.isEmpty()) {
                    // Name must not contain ? : " * | / \ < >
                    if (!isValidName(newName)) {
                        Toast toast = Toast.makeText(context, R.string.msg_song_name_invalid, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (!isSongNameTaken(newName)) {
                        // Captured before the file rename, so updateSong receives the earlier
                        // title and artist along with the song object.
                        String oldTitle = song.getTitle();
                        String oldArtist = song.getArtist();
                        boolean success = SongFileManager.renameSong(context, song, newName);
                        if (success)
                            Toast.makeText(context, R.string.msg_rename_song_ok, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, R.string.msg_rename_song_failed, Toast.LENGTH_SHORT).show();
                        // Update and reload tabs
                        MusicQuery.updateSong(context, oldTitle, oldArtist, song);
                        refreshTab();
                    } else {
                        Toast toast = Toast.makeText(context, R.string.msg_song_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Runs after every save outcome, including the refusals.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialogInterface.cancel();
            }
        });
        // Runs after save, cancel or back, so setKeyboardVisible with false is applied however the
        // dialog closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                setKeyboardVisible((MainActivity)context, false);
            }
        });
        builder.show();
    }

    /**
     * Returns false at the first character found in the set; for example "a/b" fails at index 1.
     * An empty string returns true, though the caller refuses it earlier.
     */
    private boolean isValidName(String name) {
        boolean valid = true;
        for (int i = 0; i < name.length(); i++) {
            if ("?:\"*|/\\<>".indexOf(name.charAt(i)) > -1) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    @Override
    public int getItemCount() {
        // Counts ad entries as well as songs.
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means an ad entry; any other value is bound and created as a song row.
        return getItemType(songs, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adHolder = (AdViewHolder) holder;
                ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                // A recycled card may hold an earlier ad view, so it is emptied first.
                adCardView.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) this.songs.get(position);
                // A view can have only one parent and addView throws if it already has one, so the
                // ad is detached from any earlier card first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adCardView.addView(adView);
                break;
            default:
                SongViewHolder songHolder = (SongViewHolder) holder;
                final Song song = (Song) songs.get(position);
                // Without a bitmap, Glide loads getArt with the default image as both placeholder
                // and error image.
                if (song.getBitmap() == null) {
                    Glide.with(context)
                            .load(song.getArt())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(songHolder.artView);
                } else {
                    songHolder.artView.setImageBitmap(song.getBitmap());
                }

                songHolder.titleView.setText(song.getTitle());
                songHolder.artistView.setText(song.getArtist());
                songHolder.durationView.setText(formatDuration(song.getDuration()));

                // Slot 2 holds the current selection; slot 1 must hold an Integer, since the cast
                // below unboxes it.
                SongFilter nowPlaying = (SongFilter) SessionStore.getInstance().get(2);
                // The indicator shows only when the selection came from this tab and title, artist
                // and path all match exactly.
                if ((int) SessionStore.getInstance().get(1) == sourceType
                        && song.getTitle().equals(nowPlaying.getTitle())
                        && song.getArtist().equals(nowPlaying.getArtist())
                        && song.getPath().equals(nowPlaying.getPath())) {
                    songHolder.playingView.setVisibility(View.VISIBLE);
                    // Playback shows the animated icon. Otherwise the static inactive icon
                    // is shown.
                    if (nowPlaying.isPlaying()) {
                        // Set before the animated load, so the view is labelled Gif only in the
                        // playing case.
                        songHolder.playingView.setContentDescription("Gif");
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .fitCenter()
                                .dontAnimate()
                                .into(songHolder.playingView);
                    } else {
                        songHolder.playingView.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // Hidden explicitly so a recycled holder does not keep an indicator from
                    // another song.
                    songHolder.playingView.setVisibility(View.GONE);
                }

                // Set again on each bind so the listener captures this row's song and position.
                songHolder.moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(fadeAnimation);
                        showPopup(v, song, position);
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 1 gets the ad card layout; every other type gets the song row.
        switch (viewType) {
            case 1:
                View adLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout, parent, false);
                holder = new AdViewHolder(adLayoutView);
                break;
            default:
                View songLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_song, parent, false);
                holder = new SongViewHolder(songLayoutView);
                break;
        }

        return holder;
    }

    /**
     * Looks up the row's six views once per inflated layout so binding does not search for them
     * again.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView playingView;
        ImageButton moreButton;

        public SongViewHolder(View itemView) {
            super(itemView);
            artView = (ImageView) itemView.findViewById(R.id.iv_item_song_avatar);
            titleView = (TextView) itemView.findViewById(R.id.tv_item_song_title);
            artistView = (TextView) itemView.findViewById(R.id.tv_item_song_artist);
            durationView = (TextView) itemView.findViewById(R.id.tv_item_song_duration);
            playingView = (ImageView) itemView.findViewById(R.id.iv_item_song_playing);
            moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_song_more);
        }
    }

    /**
     * No fields of its own; onBindViewHolder fills itemView with the ad view.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
