/*
 * Binds a mixed list of Song rows and NativeExpressAdView entries for one playlist into a
 * RecyclerView, with a FavoriteFragment as listener. getItemViewType asks MusicUtils which kind
 * each entry is: type 1 gets an ad container and any other type gets a song row. Each song row
 * loads its art, text and duration, then checks itself against the SongFilter and source held in
 * SessionStore to show a playing indicator. The row's more button opens a popup whose remove
 * action deletes the track from PlaylistStore and edits the shared items list in place. It then
 * either asks the fragment to reload or rebinds the whole adapter.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.FavoriteFragment;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

public class PlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private FavoriteFragment listener;
    /**
     * Held by reference, so removals made by the remove action also change the caller's list. Each
     * entry must be a Song or a NativeExpressAdView, matching what MusicUtils.getItemType reports
     * for its position.
     */
    private List<Object> items;
    /**
     * Matched against the filter's source name for the playing icon, and passed to PlaylistStore
     * and MusicQuery when a track is removed.
     */
    private String playlistId;
    /**
     * Only the most recently opened more menu is kept, so opening another one can dismiss it
     * first.
     */
    private PopupWindow popupWindow;

    public PlaylistDetailAdapter(Context context, FavoriteFragment listener,
                                 List<Object> items, String playlistId) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.playlistId = playlistId;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type picks the holder in onCreateViewHolder and the cast in
        // onBindViewHolder, so both switches must agree with it.
        return MusicUtils.getItemType(items, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            // The inflated ad layout is only a container; the ad view itself is added into it at
            // bind time.
            case 1:
                View adView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout, parent, false);
                holder = new AdViewHolder(adView);
                break;
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist_detail, parent, false);
                holder = new SongViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                ViewGroup layout = (ViewGroup) ((AdViewHolder) holder).itemView;
                // A recycled container may still hold an earlier ad, so it is emptied before the
                // current one is added.
                layout.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // A view can have only one parent and addView throws if it already has one, so an
                // ad last shown in another recycled row is detached from that row first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                layout.addView(adView);
                break;
            default:
                final SongViewHolder itemHolder = (SongViewHolder) holder;
                final Song song = (Song) items.get(position);

                // A bitmap already held by the song is used directly; otherwise Glide loads the
                // art and shows the default song image while loading and when loading fails.
                if (song.getBitmap() == null) {
                    Glide.with(context)
                            .load(song.getArt())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(itemHolder.avatar);
                } else {
                    itemHolder.avatar.setImageBitmap(song.getBitmap());
                }

                itemHolder.title.setText(song.getTitle());
                itemHolder.artist.setText(song.getArtist());
                itemHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));

                //playing...
                SongFilter filter = (SongFilter) SessionStore.getInstance().get(2);
                // Key 2 must hold a SongFilter and key 1 an Integer; a null under key 1 throws on
                // unboxing. Because the && chain stops at the first false, the filter is only
                // dereferenced when the source is 3.
                int eventFrom = (int) SessionStore.getInstance().get(1);
                // Source 3 is the one this adapter matches; the queue adapter uses 4. The song's
                // path is compared with the filter's path. The song's title, artist and
                // path must be non-null for these equals calls.
                if (eventFrom == 3 &&
                        song.getTitle().equals(filter.getTitle()) &&
                        song.getArtist().equals(filter.getArtist()) &&
                        song.getPath().equals(filter.getPath()) &&
                        playlistId.equals(filter.getSourceName())) {
                    itemHolder.playingIcon.setVisibility(View.VISIBLE);
                    // A playing filter gets the animated playing icon; otherwise the static
                    // inactive drawable is shown.
                    if (filter.isPlaying()) {
                        itemHolder.playingIcon.setContentDescription("Gif");
                        // The GIF is disk-cached from its source, and dontAnimate skips Glide's
                        // fade so the icon appears at once when rows rebind.
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .fitCenter()
                                .dontAnimate()
                                .into(itemHolder.playingIcon);
                    } else {
                        itemHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // GONE is required because a recycled holder may still show the icon from a
                    // row that was playing.
                    itemHolder.playingIcon.setVisibility(View.GONE);
                }

                //more menu
                itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(UiConstants.fadeAnimation);
                        // The position is the one captured at this bind; after a removal,
                        // notifyDataSetChanged rebinds rows so each listener gets its current
                        // position.
                        showMoreMenu(v, song, position);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void showMoreMenu(View view, final Song song, final int position) {
        // Dismissing the previous popup keeps at most one more menu on screen.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Outside touches dismiss the popup; PopupWindow needs a background drawable to handle
        // them, and a transparent one leaves the layout's own look.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView upArrow = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView downArrow = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);

        int location[] = new int[2];
        // Screen coordinates are needed because showAtLocation places the popup relative to the
        // whole window, not to the row.
        view.getLocationOnScreen(location);

        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + view.getWidth();
        anchorRect.bottom = anchorRect.top + view.getHeight();

        // The cast requires the context to be a MainActivity, or it throws ClassCastException;
        // heightPixels is used below to measure an offset from the screen bottom.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int arrowHeight = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // With too little room above the button, the menu opens below it with the up arrow;
        // otherwise it opens above with the down arrow. Example: a threshold of 200 and a button
        // height of 48 with top 150 gives 150 < 248, so it opens below.
        if (anchorRect.top < (threshold + view.getHeight())) {
            downArrow.setVisibility(View.GONE);
            upArrow.setVisibility(View.VISIBLE);

            // With TOP gravity, y counts down from the screen top, so subtracting the arrow height
            // makes the arrow overlap the button's bottom edge. Example: bottom 198 and arrow 10
            // give y = 188. x is measured in from the right edge.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
                    view.getWidth() / 2, anchorRect.bottom - arrowHeight);
        } else {
            downArrow.setVisibility(View.VISIBLE);
            upArrow.setVisibility(View.GONE);

            // With BOTTOM gravity, y counts up from the screen bottom. Example: screen height
            // 1920, button top 1000 and arrow 10 give y = 910, putting the popup's bottom at 1010,
            // just over the button's top.
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT,
                    view.getWidth() / 2, metrics.heightPixels - anchorRect.top - arrowHeight);
        }

        LinearLayout removeButton = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                // The track currently matched under source 3 for this playlist is not removed; a
                // centred toast explains this and the list stays untouched.
                boolean isPlayingSong = MusicQuery.matchesSelection(song.getTitle(), song.getArtist(),
                        song.getPath(), playlistId,
                        3);
                if (isPlayingSong) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    PlaylistStore store = PlaylistStore.getInstance(context);
                    // The track is deleted by title and playlist id only, not by artist or path.
                    store.deleteTrack(song.getTitle(), playlistId);

                    items.remove(position);

                    // With nothing left, or with a single leftover entry that is discarded first,
                    // the fragment reloads its songs. Otherwise MusicUtils.rearrangeItems adjusts
                    // the remaining entries and the whole list is rebound, which also refreshes
                    // the positions captured by click listeners.
                    if (items.size() == 0) {
                        listener.reloadSongs();
                    } else if (items.size() == 1) {
                        items.remove(0);
                        listener.reloadSongs();
                    } else {
                        MusicUtils.rearrangeItems(items);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Holds only the container, whose content is replaced on every bind.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Looks up the row's views once per holder, so binding never searches the layout again.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
        ImageButton moreButton;

        public SongViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.iv_item_pl_detail_avatar);
            title = (TextView) v.findViewById(R.id.tv_item_pl_detail_title);
            artist = (TextView) v.findViewById(R.id.tv_item_pl_detail_artist);
            duration = (TextView) v.findViewById(R.id.tv_item_pl_detail_duration);
            playingIcon = (ImageView) v.findViewById(R.id.iv_item_pl_detail_playing);
            moreButton = (ImageButton) v.findViewById(R.id.ib_item_pl_detail_more);
        }
    }
}
