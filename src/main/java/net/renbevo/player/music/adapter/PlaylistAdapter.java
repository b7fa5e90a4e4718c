/*
 * Shows playlists in a RecyclerView, mixed with ad views, branching on the type getItemType
 * reports for each position. Each playlist row's more button opens a popup placed above or below
 * the button; its rename and delete entries first ask isPlaylistPlaying whether a track of that
 * playlist matches the current selection, and refuse with a toast if so. Rename and delete run
 * through dialogs that write to PlaylistStore and then change the shared playlists list in place.
 * Only one popup is kept in morePopup, so opening another dismisses the previous one.
 */
package net.renbevo.player.music.adapter;

import static net.renbevo.player.music.util.MusicQuery.matchesSelection;
import static net.renbevo.player.music.ui.UiConstants.fadeAnimation;
import static net.renbevo.player.music.ui.MusicUtils.getItemType;
import static net.renbevo.player.music.ui.MusicUtils.setKeyboardVisible;
import static net.renbevo.player.music.ui.MusicUtils.rearrangeItems;

import android.content.Context;
import android.content.DialogInterface;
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

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.PlaylistFragment;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;

/**
 * Adapter over a mixed list of AlbumArt rows and NativeExpressAdView entries, told apart by
 * getItemType, where 1 means ad. Row actions open a popup, and a delete may hand the
 * rebuild back to the fragment through reloadPlaylists.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference as passed to the constructor, so the removals in confirmDeletePlaylist
     * change the caller's list too; entries are either AlbumArt or NativeExpressAdView.
     */
    private List<Object> playlists;
    /**
     * The popup last shown, kept so the next showPopup can dismiss it and the entry click handlers
     * can close it.
     */
    private PopupWindow morePopup;
    /**
     * Asked to rebuild the list when a delete leaves zero or one entries.
     */
    private PlaylistFragment listener;

    public PlaylistAdapter(Context context, PlaylistFragment listener, List<Object> playlists) {
        this.playlists = playlists;
        this.context = context;
        this.listener = listener;
    }

    private void showPopup(View v, final AlbumArt playlist, final int position) {
        // Dismissing the earlier popup first keeps at most one open at a time.
        if (morePopup != null)
            morePopup.dismiss();

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_playlist, null);
        // Inflated with a null root, so the window's WRAP_CONTENT size in both directions decides
        // the popup's size.
        morePopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        morePopup.setOutsideTouchable(true);
        // A background drawable is set, transparent so only the inflated layout is drawn.
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView ivUp = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_up);
        ImageView ivDown = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_down);
        int[] location = new int[2];
        // Screen coordinates, not coordinates within the list, because showAtLocation positions
        // relative to the whole window.
        v.getLocationOnScreen(location);
        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + v.getWidth();
        anchorRect.bottom = anchorRect.top + v.getHeight();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Threshold is twice the one-item dimension, in pixels after getDimension converts it.
        int TRESHOLD = (int) this.context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item) * 2;
        int ARROW_SIZE = (int) this.context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Too close to the top means the popup opens below the button with the up arrow. For
        // example, with a threshold dimension of 60px the threshold is 120; a 48px button at top
        // 100 gives 100 < 168, so below; at top 400 it opens above.
        if (anchorRect.top < (TRESHOLD + v.getHeight())) {
            ivDown.setVisibility(View.GONE);
            ivUp.setVisibility(View.VISIBLE);
            // With TOP|RIGHT gravity, x counts from the right edge, half the button width in, and
            // y puts the popup's top ARROW_SIZE above the button's bottom so the arrow overlaps
            // it.
            morePopup.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, (v.getWidth() / 2), anchorRect.bottom - ARROW_SIZE);
        } else {
            ivDown.setVisibility(View.VISIBLE);
            ivUp.setVisibility(View.GONE);
            // With BOTTOM gravity, y counts up from the screen bottom: heightPixels minus the
            // button's top lines the popup's bottom up with the button's top. Example: height
            // 1920, top 1000, arrow 20 gives y = 900.
            morePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, (v.getWidth() / 2), displaymetrics.heightPixels - anchorRect.top - ARROW_SIZE);
        }

        LinearLayout ll_rename = (LinearLayout) popupView.findViewById(R.id.pw_playlist_rename);
        ll_rename.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                // The popup closes before the check, so it is gone whether the action goes ahead
                // or a toast is shown.
                morePopup.dismiss();
                // Cannot rename playlist if it is playing
                if (isPlaylistPlaying(playlist.getName())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    renamePlaylist(playlist, position);
                }
            }
        });

        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.pw_playlist_delete);
        ll_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                // Closed before the playing check, as with rename.
                morePopup.dismiss();
                // Cannot delete playlist if it is playing
                if (isPlaylistPlaying(playlist.getName())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    confirmDeletePlaylist(playlist, position);
                }
            }
        });
    }

    /**
     * Opens a dialog whose edit box starts with the current name. The soft keyboard is forced open
     * here, hidden again by both buttons, and setKeyboardVisible runs on dismiss.
     */
    private void renamePlaylist(final AlbumArt playlist, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_playlist);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(playlist.getName());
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
                // An empty name is refused with a toast; there is no trimming, so a name of only
                // spaces passes.
                if (!newName.isEmpty()) {
                    // Only the exact text Favorites is changed, to favorites, and that lowercased
                    // name is then what is checked and stored.
                    if (newName.equals("Favorites"))
                        newName = newName.toLowerCase();
                    // Checks only names in the adapter's list, case-sensitively, not the store
                    // itself.
                    if (!playlistNameExists(newName)) {
                        // The store is renamed under the old name first, then the row's model,
                        // then only this row is rebound.
                        PlaylistStore.getInstance(context).renamePlaylist(playlist.getName(), newName);
                        playlist.setName(newName);
                        notifyItemChanged(position);
                    } else {
                        Toast toast = Toast.makeText(context, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(context, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Runs after every save outcome, including both refusals.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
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
     * Loads the playlist's tracks from the store and returns true at the first track
     * matchesSelection accepts with source 4 and this playlist's name; an empty playlist gives
     * false.
     */
    private boolean isPlaylistPlaying(String playlistName) {
        boolean isPlaying = false;
        List<Song> songs = PlaylistStore.getInstance(context).getTracks(playlistName);
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (matchesSelection(song.getTitle(), song.getArtist(), song.getPath(), playlistName, 4)) {
                isPlaying = true;
                break;
            }
        }
        return isPlaying;
    }

    private void confirmDeletePlaylist(final AlbumArt playlist, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setMessage(R.string.confirm_delete_playlist)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String playlistName = playlist.getName();
                        // A playlist named exactly Favorites is never deleted; a centered toast is
                        // shown instead.
                        if (!"Favorites".equals(playlistName)) {
                            // Deleted from the store before the row leaves the list; position is
                            // the index captured when the row was bound.
                            PlaylistStore.getInstance(context).deletePlaylist(playlistName);
                            playlists.remove(position);
                            // After the removal: an empty list makes the fragment reload. With one
                            // entry left, that entry is cleared too and the fragment reloads.
                            // Otherwise rearrangeItems runs and every row is rebound.
                            if (playlists.size() == 0) {
                                listener.reloadPlaylists();
                            } else if (playlists.size() == 1) {
                                playlists.remove(0);
                                listener.reloadPlaylists();
                            } else {
                                // Every row is rebound, not just the removed one, because later
                                // positions shift and each click listener holds the position from
                                // its own bind.
                                rearrangeItems(playlists);
                                notifyDataSetChanged();
                            }
                            // Success toast uses the default placement; the refusal toasts are
                            // centered.
                            Toast.makeText(context, R.string.msg_delete_playlist_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast toast = Toast.makeText(context, R.string.msg_cannot_delete_default_playlist, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    // No does nothing; the dialog closes on its own.
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Exact, case-sensitive match on names in the adapter's list; the loop stops at the first
     * match.
     */
    private boolean playlistNameExists(String newName) {
        boolean exists = false;
        // Entries that are not AlbumArt, such as ad views, throw on the cast and are skipped by
        // the catch.
        for (int i = 0; i < playlists.size(); i++) {
            try {
                AlbumArt playlist = (AlbumArt)playlists.get(i);
                if (newName.equals(playlist.getName())) {
                    exists = true;
                    break;
                }
            } catch (Exception ignored) {}
        }
        return exists;
    }

    @Override
    public int getItemCount() {
        // Counts ad entries as well as playlists.
        return playlists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means an ad entry; any other value is bound and created as a playlist row.
        return getItemType(playlists, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adHolder = (AdViewHolder) holder;
                ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                // A recycled card may still hold an earlier ad view, so it is emptied first.
                adCardView.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) this.playlists.get(position);
                // A view can have only one parent and addView throws if it already has one, so the
                // ad is detached from any earlier card first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adCardView.addView(adView);
                break;
            default:
                PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
                final AlbumArt playlist = (AlbumArt) playlists.get(position);
                // Without a bitmap, Glide loads getData with the default image as both placeholder
                // and error image.
                if (playlist.getBitmap() == null) {
                    Glide.with(context)
                            .load(playlist.getData())
                            .placeholder(R.drawable.ic_img_playlist_default)
                            .error(R.drawable.ic_img_playlist_default)
                            .into(playlistHolder.artView);
                } else {
                    playlistHolder.artView.setImageBitmap(playlist.getBitmap());
                }

                playlistHolder.nameView.setText(playlist.getName());

                // The track count is read from the store on every bind.
                int countSongs = PlaylistStore.getInstance(context).countTracks(playlist.getName());
                String info = countSongs + " ";
                // Counts of 0 or 1 take the singular string: 0 gives "0 " plus info_song_one, 3
                // gives "3 " plus info_song_multi.
                info = countSongs <= 1 ? info + context.getResources().getString(R.string.info_song_one) :
                        info + context.getResources().getString(R.string.info_song_multi);
                playlistHolder.infoView.setText(info);

                // Set again on each bind so the listener captures this row's playlist and
                // position.
                playlistHolder.moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(fadeAnimation);
                        showPopup(v, playlist, position);
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 1 gets the ad card layout; every other type gets the playlist row.
        switch (viewType) {
            case 1:
                View adLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout, parent, false);
                holder = new AdViewHolder(adLayoutView);
                break;
            default:
                View playlistLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist, parent, false);
                holder = new PlaylistViewHolder(playlistLayoutView);
                break;
        }

        return holder;
    }

    /**
     * Looks up the row's views once per inflated layout so binding does not search for them again.
     */
    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView nameView;
        TextView infoView;
        ImageButton moreButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            artView = (ImageView) itemView.findViewById(R.id.iv_playlist_art);
            nameView = (TextView) itemView.findViewById(R.id.tv_playlist_name);
            infoView = (TextView) itemView.findViewById(R.id.tv_playlist_info);
            moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_playlist_more);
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
