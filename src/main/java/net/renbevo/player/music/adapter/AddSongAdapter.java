/*
 * Feeds a ListView of songs to pick from, drawing each row's title, artist and art plus a check
 * icon taken from a boolean array kept beside the list. The owner calls initChosen once the song
 * list is set, then flips entries with setChosen by row index. getView reads that array on every
 * bind, so it must exist and match the list size before any row draws.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.Song;

public class AddSongAdapter extends BaseAdapter {
	private Context context;
	private List<Song> songs;
	/**
	 * One flag per row, indexed like songs; it is null until initChosen runs.
	 */
	private boolean[] chosen;
	
	private static class AddSongViewHolder {
		ImageView avatar;
		TextView title;
		TextView artist;
		ImageView chosenIcon;
	}
	
	public AddSongAdapter(Context context, List<Song> songs) {
		this.context = context;
		this.songs = songs;
	}
	
	public Song getSong(int pos) {
		return this.songs.get(pos);
	}
	
	public void initChosen() {
		// Sizes the flags to the current list with every entry false, so calling it again clears
		// all choices.
		chosen = new boolean[songs.size()];
	}
	
	public void setChosen(int pos, boolean c) {
		chosen[pos] = c;
	}
	
	@Override
	public int getCount() {
		return this.songs.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getSong(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Song song = this.getSong(position);
		AddSongViewHolder holder;
		
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_playlist_add_song, parent, false);
			holder = new AddSongViewHolder();
			holder.avatar = (ImageView) view.findViewById(R.id.iv_item_add_song_avatar);
			holder.title = (TextView) view.findViewById(R.id.tv_item_add_song_title);
			holder.artist = (TextView) view.findViewById(R.id.tv_item_add_song_artist);
			holder.chosenIcon = (ImageView) view.findViewById(R.id.iv_item_add_song_chosen);
			view.setTag(holder);
		}
		else {
			holder = (AddSongViewHolder) view.getTag();
		}
		
		holder.title.setText(song.getTitle());
		holder.artist.setText(song.getArtist());
		// A song with a decoded bitmap uses it directly; otherwise Glide loads its art and shows
		// the default song image while loading and on error.
		if (song.getBitmap() == null) {
			Glide.with(context).load(song.getArt()).placeholder(R.drawable.ic_img_song_default)
				.error(R.drawable.ic_img_song_default).into(holder.avatar);
		}
		else {
			holder.avatar.setImageBitmap(song.getBitmap());
		}
		
		if (chosen[position]) {
			holder.chosenIcon.setVisibility(View.VISIBLE);
		}
		else {
			holder.chosenIcon.setVisibility(View.INVISIBLE);
		}

		return view;
	}

}
