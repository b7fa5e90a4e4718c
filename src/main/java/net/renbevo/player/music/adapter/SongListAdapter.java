/*
 * Backs a ListView that shows songs mixed with native ad views and marks the row matching the
 * SongFilter kept in SessionStore slot 2. The items list holds Song and NativeExpressAdView
 * objects, and MusicUtils.getItemType decides for each position which of the two layouts getView
 * builds. getSongs pulls out only the songs, in order.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.ui.MusicUtils;

public class SongListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stored as passed in, so the caller's changes show once the ListView is notified.
	 */
	private List<Object> items;
	
	private static class AdContainerHolder {
		ViewGroup adContainer;
	}
	
	private static class SongViewHolder {
		ImageView avatar;
		TextView title;
		TextView artist;
		TextView duration;
		ImageView playingIcon;
	}
	
	public SongListAdapter(Context context, List<Object> songs) {
		this.context = context;
		this.items = songs;
	}
	
	/**
	 * Each item is tried as an ad view; a failing cast throws ClassCastException, which the catch
	 * treats as a song. For [song A, ad, song B] it returns [A, B].
	 */
	public List<Song> getSongs() {
		List<Song> songs = new ArrayList<Song>();
		for (int i = 0; i < items.size(); ++i) {
			try {
				NativeExpressAdView adView = (NativeExpressAdView)items.get(i);
			} catch (Exception e) {
				songs.add((Song) items.get(i));
			}
		}
		
		return songs;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.items.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types let the ListView recycle ad rows only into ad rows and song rows only into
		// song rows, so the tag cast in getView matches the view handed back.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return MusicUtils.getItemType(items, position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			AdContainerHolder adHolder;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
				adHolder = new AdContainerHolder();
				adHolder.adContainer = (ViewGroup) view.findViewById(R.id.ll_ads_container);
				view.setTag(adHolder);
			}
			else {
				adHolder = (AdContainerHolder) view.getTag();
			}
			
			// A recycled ad row may still hold another position's ad, so it is emptied before this
			// one is added.
			adHolder.adContainer.removeAllViews();
			
			NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
			// The ad may still sit in another row, and a view with a parent cannot be added again.
			if (adView.getParent() != null) {
				 ((ViewGroup)adView.getParent()).removeView(adView);
			}
			
			adView.setVisibility(View.VISIBLE);
			adHolder.adContainer.addView(adView);
		}
		else {
			SongViewHolder songHolder;
			Song song = (Song) this.getItem(position);
			
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
				songHolder = new SongViewHolder();
				songHolder.avatar = (ImageView) view.findViewById(R.id.iv_item_song_avatar);
				songHolder.title = (TextView) view.findViewById(R.id.tv_item_song_title);
				songHolder.artist = (TextView) view.findViewById(R.id.tv_item_song_artist);
				songHolder.duration = (TextView) view.findViewById(R.id.tv_item_song_duration);
				songHolder.playingIcon = (ImageView) view.findViewById(R.id.iv_item_song_playing);
				
				ImageButton imgButton = (ImageButton) view.findViewById(R.id.ib_item_song_more);
				// The more button of item_song is hidden in this list.
				imgButton.setVisibility(View.GONE);
				view.setTag(songHolder);
			}
			else {
				songHolder = (SongViewHolder) view.getTag();
			}
			
			songHolder.title.setText(song.getTitle());
			songHolder.artist.setText(song.getArtist());
			songHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));
			
			// Colours are set on every bind, so a recycled row always shows these colours.
			songHolder.title.setTextColor(ContextCompat.getColor(context, R.color.white));
			songHolder.artist.setTextColor(ContextCompat.getColor(context, R.color.gray));
			songHolder.duration.setTextColor(ContextCompat.getColor(context, R.color.white));
			
			if (song.getBitmap() == null) {
				Glide.with(context).load(song.getArt()).placeholder(R.drawable.ic_img_song_default)
					.error(R.drawable.ic_img_song_default).into(songHolder.avatar);
			}
			else {
				// Drops a pending load from the row's earlier song, so it cannot overwrite this art.
				Glide.clear(songHolder.avatar);
				songHolder.avatar.setImageBitmap(song.getBitmap());
			}
			
			// Slot 2 of SessionStore must hold a SongFilter here; the row is marked only when its
			// title, artist and path all equal the filter's.
			SongFilter session = (SongFilter) SessionStore.getInstance().get(2);
			// The song's path is compared with the filter's path.
			if (song.getTitle().equals(session.getTitle()) 
					&& song.getArtist().equals(session.getArtist()) 
					&& song.getPath().equals(session.getPath())) {
				songHolder.playingIcon.setVisibility(View.VISIBLE);
				// A playing filter gets the animated raw resource; otherwise a static inactive
				// icon is shown.
				if (session.isPlaying()) {
					songHolder.playingIcon.setContentDescription("Gif");
					Glide.with(context).load(R.raw.playing_icon)
						.asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().dontAnimate().into(songHolder.playingIcon);
				}
				else {
					songHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
				}
			}
			else {
				// Rows that don't match hide the icon, so a recycled row does not keep a previous
				// match's icon.
				songHolder.playingIcon.setVisibility(View.GONE);
			}
		}
	
		return view;
	}

}
