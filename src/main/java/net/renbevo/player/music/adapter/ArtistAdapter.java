/*
 * Shows artists in a RecyclerView mixed with native ads, giving each row album and song counts and
 * a popup whose delete action removes the artist's song files. The counts are computed on each
 * bind by querying MusicQuery for the artist's songs. Deleting goes from the popup, through a
 * check that no song of the artist passes MusicQuery.matchesSelection, to a confirmation dialog.
 * The dialog deletes the files, trims the song list in SessionStore slot 0, removes the row,
 * notifies MainActivity and prunes playlists. The context must be a MainActivity, because popup
 * placement and the delete path cast it.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.util.SongFileManager;
import net.renbevo.player.music.model.ArtistEntry;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List<Object> items;
	/**
	 * The one popup this adapter shows; opening a new one dismisses the old one first.
	 */
	private PopupWindow popup;
	
    static class ArtistViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView info;
        ImageButton moreButton;

        public ArtistViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_item_artist_art);
            name = (TextView) view.findViewById(R.id.tv_item_artist_name);
            info = (TextView) view.findViewById(R.id.tv_item_artist_info);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_artist_more);
        }
    }
    
    protected static class AdViewHolder extends RecyclerView.ViewHolder
    {
    	public AdViewHolder(View view) {
    		super(view);
    	}
    }
	
	public ArtistAdapter(Context context, List<Object> items) {
		this.items = items;
		this.context = context;
	}
	
	/**
	 * Counts distinct album names among the artist's songs by keeping the first occurrence of each
	 * in a list; songs from albums A, A and B give 2. Each call runs a fresh query.
	 */
	private int countAlbums(String artist) {
		List<String> albums = new ArrayList<String>();
		List<Song> temp_songs = MusicQuery.findByArtist(artist);
		Song song;
		
		for (int i = 0; i < temp_songs.size(); i++) {
			song = temp_songs.get(i);
			if (!albums.contains(song.getAlbum())) {
				albums.add(song.getAlbum());
			}
		}
		
		return albums.size();
	}
	
	private int countSongs(String artist) {
		return MusicQuery.findByArtist(artist).size();
	}
	
	private void showArtistPopup(View anchor, final ArtistEntry artist, final int index) {
		// The field is overwritten below, so dismissing first keeps at most one artist popup on
		// screen.
		if (popup != null) {
			popup.dismiss();
		}
		View popup_artist_layout = LayoutInflater.from(context).inflate(R.layout.popup_more_artist, null);
		popup = new PopupWindow(popup_artist_layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		// With a background drawable set, touches outside the window close it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView arrowUp = (ImageView) popup_artist_layout.findViewById(R.id.pw_artist_arrow_up);
		ImageView arrowDown = (ImageView) popup_artist_layout.findViewById(R.id.pw_artist_arrow_down);
		// Both showAtLocation calls use Gravity.RIGHT, so this is the x offset from the screen's
		// right edge.
		int right_margin = anchor.getWidth() / 2;
		
		int[] location = new int[2] ;
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect();
		anchorRect.left = location[0];
		anchorRect.top = location[1];
		anchorRect.right = anchorRect.left + anchor.getWidth();
		anchorRect.bottom = anchorRect.top + anchor.getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

		int popup_height_1 = (int)context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
		int arrow_height = (int)context.getResources().getDimension(R.dimen.dp_popup_arrow);
		
		// Picks a side by the room above the anchor: with top 100 px, height 48 px and a 150 px
		// threshold, 100 < 198, so the popup opens below with the up arrow; at top 600 it opens
		// above.
		if (anchorRect.top < anchor.getHeight() + popup_height_1) {
			// show popup under anchor
			arrowDown.setVisibility(View.GONE);
			arrowUp.setVisibility(View.VISIBLE);
			// Here y counts from the top, so the popup's top edge sits arrow_height above the
			// anchor's bottom.
			popup.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, right_margin, anchorRect.bottom - arrow_height);
		} else {
			// show popup above anchor
			arrowDown.setVisibility(View.VISIBLE);
			arrowUp.setVisibility(View.GONE);
			// With Gravity.BOTTOM the y offset counts up from the screen bottom, so heightPixels
			// minus the anchor top, minus arrow_height, puts the popup's bottom edge arrow_height
			// below the anchor's top.
			popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, right_margin, dm.heightPixels - anchorRect.top - arrow_height);
		}
		
		LinearLayout deleteButton = (LinearLayout) popup_artist_layout.findViewById(R.id.pw_artist_delete);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(UiConstants.fadeAnimation);
				popup.dismiss();
				
				// Don't delete while one of the artist's songs is playing
				List<Song> temp_songs = MusicQuery.findByArtist(artist.getName());
				boolean playing = false;
				for (int i = 0; i < temp_songs.size(); i++) {
					Song song = temp_songs.get(i);
					if (MusicQuery.matchesSelection(song.getTitle(), song.getArtist(), song.getPath(), "", 2)) {
						playing = true;
						break;
					}
				}
				
				if (!playing) {
					// The confirmation dialog opens only when no song matched; index is the
					// position captured when the row was bound.
					confirmDeleteArtist(artist, index);
				} else {
					Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_artist, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	private void confirmDeleteArtist(final ArtistEntry artist, final int deletedPosition) {
		new AlertDialog.Builder(context)
			.setMessage(R.string.confirm_delete_artist)
			.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// result is true only when every song file was deleted. If the artist has no
					// songs it stays false and the failure toast shows.
					boolean result = false;
					
					// delete all songs from file
					List<Song> songsDeleteFromDB = MusicQuery.findByArtist(artist.getName());
					// Slot 0 of SessionStore is read as a song list, trimmed in the loop below and
					// written back after the rows update.
					List<Song> songsInPlaying = (List<Song>) SessionStore.getInstance().get(0);

					for (int i = 0; i < songsDeleteFromDB.size(); i++) {
						boolean deleted = SongFileManager.deleteSong(context, songsDeleteFromDB.get(i));
						// Deletions of true, false, true give true, false, false: the first song
						// sets result, and each later one can only keep it or clear it.
						result = deleted && (i == 0 || result);
						// A song whose file is still there stays in the list.
						if (deleted) {
							MusicQuery.removeSong(songsDeleteFromDB.get(i), songsInPlaying);
						}
					}
					
					// update gui
					items.remove(deletedPosition);
					if (items.size() == 0) {
						((MainActivity) context).markPageLoaded(2);
					}
					else {
						// When exactly one item remains it is removed too, leaving the list empty
						// as in the branch above, and MainActivity is told through
						// markPageLoaded(2) instead of this adapter being notified.
						if (items.size() == 1) {
							items.remove(0);
							((MainActivity) context).markPageLoaded(2);
						}
						else {
							// Otherwise MusicUtils reorders the remaining items and every row
							// rebinds, which also refreshes the positions captured by the click
							// listeners.
							MusicUtils.rearrangeItems(items);
							notifyDataSetChanged();
						}
					}

					SessionStore.getInstance().put(0, songsInPlaying); 
					((MainActivity) context).markOtherPagesPending(2);
					// update playlists
					for (int i = 0; i < songsDeleteFromDB.size(); i++) {
						// Playlists are pruned by song title and artist, of the songs whose file is gone.
						if (!new File(songsDeleteFromDB.get(i).getPath()).exists()) {
							MusicQuery.removeFromPlaylists(context, songsDeleteFromDB.get(i));
						}
					}
					
					if (result) {
						Toast.makeText(context, R.string.msg_delete_artist_ok, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(context, R.string.msg_delete_artist_failed, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			})
			.create().show();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		return MusicUtils.getItemType(items, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		switch(getItemViewType(position)) {
		case 1:
			 ViewGroup adViewContainer = (ViewGroup)((AdViewHolder)holder).itemView;
			 adViewContainer.removeAllViews();
			 NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
			 // The ad may still belong to another container, and a view with a parent cannot be
			 // added again.
			 if (adView.getParent() != null) {
				 ((ViewGroup)adView.getParent()).removeView(adView);
			 }
			 adViewContainer.addView(adView);
			 break;
		default:
		    ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
		    final ArtistEntry artist = (ArtistEntry) items.get(position);

		    Glide.with(context).load(artist.getUri()).placeholder(R.drawable.ic_img_artist_default)
		        .error(R.drawable.ic_img_artist_default).into(artistHolder.avatar);

		    artistHolder.name.setText(artist.getName());
		    // Builds text such as "1 " + info_album_one + ", 3 " + info_song_multi; counts of 0
		    // and 1 both take the singular string.
		    int albumCount = countAlbums(artist.getName());
		    String info = String.valueOf(albumCount) + " ";
		    if (albumCount <= 1) {
		    	info += context.getResources().getString(R.string.info_album_one);
		    }
		    else {
		    	info += context.getResources().getString(R.string.info_album_multi);
		    }
		    
		    int songCount = countSongs(artist.getName());
		    info += ", " + String.valueOf(songCount) + " ";
		    if (songCount <= 1) {
		    	info += context.getResources().getString(R.string.info_song_one);
		    }
		    else {
		    	info += context.getResources().getString(R.string.info_song_multi);
		    }
		        
		    artistHolder.info.setText(info);

		    // A new listener is set on every bind, so it captures this row's artist and position.
		    artistHolder.moreButton.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View view) {
		    		view.startAnimation(UiConstants.fadeAnimation);  
		    		showArtistPopup(view, artist, position);
		    	}
		    });
		    break;
		}
	    
	}
	
	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		
		// Type 1 uses native_ads_layout and any other type uses the artist row, which matches the
		// casts in onBindViewHolder.
		switch(viewType) {
        case 1:
        	View ad_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
        	holder = new AdViewHolder(ad_view);
        	break;
    	default:
    		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
    		holder = new ArtistViewHolder(view);	
        	break;
		}
		
        return holder;
    }

}
