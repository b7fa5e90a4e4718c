/*
 * Binds the songs and NativeExpressAdView entries of one playlist into a RecyclerView for a
 * PlaylistDetailFragment. It works like PlaylistDetailAdapter, but it matches playback under
 * source 4 and asks the fragment for reloadSongsAsync after removals. Views are created by the
 * type from MusicUtils.getItemType. Song rows show a playing icon when the SessionStore filter
 * points at this song and playlist. The more menu's remove action updates PlaylistStore and the
 * shared items list before a reload or a full rebind.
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
import net.renbevo.player.music.playlist2.PlaylistDetailFragment;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

public class PlaylistDetailQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Shared with the caller by reference; removals here are visible to it. Entries must be Song
     * or NativeExpressAdView objects, matching what getItemType reports at each position.
     */
    private List<Object> items;
    private PlaylistDetailFragment listener;
    /**
     * Used both for the playing-icon match against the filter's source name and as the playlist
     * key when deleting a track.
     */
    private String playlistId;

    /**
     * Tracks the open more menu so a new one can close the old one first.
     */
    private PopupWindow popupWindow;

    public PlaylistDetailQueueAdapter(Context context, PlaylistDetailFragment listener,
                                      List<Object> items, String playlistId) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.playlistId = playlistId;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder both switch on this value, so their cases must
        // stay consistent with MusicUtils.getItemType.
        return MusicUtils.getItemType(items, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            // Type 1 rows are plain containers; the ad view is put into them in onBindViewHolder.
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
                // Clears any ad a recycled container held from an earlier position.
                layout.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // addView throws if the ad still has a parent, which happens when it was last
                // bound into a different holder, so it is detached first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                layout.addView(adView);
                break;
            default:
                final SongViewHolder itemHolder = (SongViewHolder) holder;
                final Song song = (Song) items.get(position);

                // The song's own bitmap wins; without one, Glide loads the art with the default
                // image as placeholder and as error fallback.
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
                // SessionStore must hold an Integer under key 1, since unboxing a null throws, and
                // a SongFilter under key 2. The filter is only dereferenced once the source check
                // passes.
                int eventFrom = (int) SessionStore.getInstance().get(1);
                // Source 4 is the one this adapter matches. The path is compared with the filter's
                // path, and the song's title, artist and path must be non-null.
                if (eventFrom == 4 &&
                        song.getTitle().equals(filter.getTitle()) &&
                        song.getArtist().equals(filter.getArtist()) &&
                        song.getPath().equals(filter.getPath()) &&
                        playlistId.equals(filter.getSourceName())) {
                    itemHolder.playingIcon.setVisibility(View.VISIBLE);
                    // A playing filter shows the animated icon; otherwise the static inactive
                    // drawable is used.
                    if (filter.isPlaying()) {
                        itemHolder.playingIcon.setContentDescription("Gif");
                        // The raw GIF is cached from its source on disk, and dontAnimate stops
                        // Glide's fade when rows rebind.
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
                    // Without hiding the icon here, a recycled holder could keep the icon of a
                    // previously playing row.
                    itemHolder.playingIcon.setVisibility(View.GONE);
                }

                //more menu
                itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(UiConstants.fadeAnimation);
                        // Uses the position captured at bind time; a full rebind after a removal
                        // gives each row's listener its new position.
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
        // At most one more menu is kept open at a time.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // PopupWindow only receives outside touches when it has a background, so a transparent
        // drawable enables tap-outside dismissal without changing the layout's look.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView upArrow = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView downArrow = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);

        int location[] = new int[2];
        // showAtLocation places the popup in window coordinates, so the button's on-screen
        // position is needed rather than its position inside the row.
        view.getLocationOnScreen(location);

        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + view.getWidth();
        anchorRect.bottom = anchorRect.top + view.getHeight();

        // Works only when the context is a MainActivity, or the cast throws; the screen height is
        // needed for the bottom-anchored placement below.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int arrowHeight = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // The menu opens below the button with the up arrow when the button's top is less than
        // threshold plus button height from the screen top; otherwise it opens above with the down
        // arrow. Example: threshold 200, height 48, top 150 gives 150 < 248, so it opens below.
        if (anchorRect.top < (threshold + view.getHeight())) {
            downArrow.setVisibility(View.GONE);
            upArrow.setVisibility(View.VISIBLE);

            // y counts from the screen top, and the arrow height is subtracted so the arrow
            // reaches up over the button. Example: bottom 198 minus a 10 pixel arrow gives 188. x
            // counts from the right edge.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
                    view.getWidth() / 2, anchorRect.bottom - arrowHeight);
        } else {
            downArrow.setVisibility(View.VISIBLE);
            upArrow.setVisibility(View.GONE);

            // y counts from the screen bottom. Example: screen 1920, top 1000, arrow 10 gives 910,
            // so the popup's bottom sits at 1010, just over the button.
            popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT,
                    view.getWidth() / 2, metrics.heightPixels - anchorRect.top - arrowHeight);
        }

        LinearLayout removeButton = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                // Under source 4, a track that matches the current selection for this playlist is
                // kept and a centred toast explains why.
                boolean isPlayingSong = MusicQuery.matchesSelection(song.getTitle(), song.getArtist(),
                        song.getPath(), playlistId,
                        4);
                if (isPlayingSong) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    PlaylistStore store = PlaylistStore.getInstance(context);
                    // Deletion is keyed by title and playlist id only; artist and path are not
                    // passed.
                    store.deleteTrack(song.getTitle(), playlistId);

                    // The list is changed in place first, so the size checks below see the
                    // remaining count.
                    items.remove(position);

                    // An empty list, or a single leftover entry that is removed first, makes the
                    // fragment reload asynchronously. Otherwise rearrangeItems adjusts the entries
                    // and notifyDataSetChanged rebinds every row with fresh positions.
                    if (items.size() == 0) {
                        listener.reloadSongsAsync();
                    } else if (items.size() == 1) {
                        items.remove(0);
                        listener.reloadSongsAsync();
                    } else {
                        MusicUtils.rearrangeItems(items);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Only a container whose child is swapped on every bind.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Resolves each row's views once, when the holder is created.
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
