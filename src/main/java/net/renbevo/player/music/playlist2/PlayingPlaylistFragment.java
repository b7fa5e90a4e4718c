/*
 * Shows a list of songs in a ListView and passes a tapped song to the host activity through
 * PlaylistListener. onCreate binds the listener, and onViewCreated builds the backing list and
 * adapter, so loadSongs and reloadSongs need onViewCreated to have run first. The list is filled
 * one time only: the loaded flag blocks every later load.
 */
package net.renbevo.player.music.playlist2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.adapter.SongListAdapter;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.MusicUtils;

public class PlayingPlaylistFragment extends Fragment {
	private SongListAdapter adapter;
	/**
	 * Holds songs plus other items added by MusicUtils.insertAds, so not every entry is a Song.
	 */
	private List<Object> songs;
	/**
	 * Set by the first loadSongs call that gets a non-null list, and never cleared here, so later
	 * loads are ignored.
	 */
	private boolean loaded = false;
	private PlaylistListener listener;

	public interface PlaylistListener {
		public void onSongSelected(Song song);
	}

	/**
	 * The adapter's own songs are passed back to loadSongs, so this does nothing once loaded is
	 * true.
	 */
	public void reloadSongs() {
		loadSongs(adapter.getSongs());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_playing_playlist, container, false);
		return rootView;
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The object from getActivity() must implement PlaylistListener. Otherwise the cast failure is
		// rethrown with a message naming the object.
		try {
			listener = (PlaylistListener) getActivity();
		} catch (ClassCastException ex) {
			throw new ClassCastException(getActivity().toString() + " must implement PlaylistListener");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list view is looked up through the activity, so the inflated layout must already be
		// attached to it.
		ListView listView = (ListView) getActivity().findViewById(R.id.lv_playlist);

		// The adapter holds this same list object, so clearing or filling it later shows up after
		// notifyDataSetChanged.
		songs = new ArrayList<>();
		adapter = new SongListAdapter(getActivity(), songs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only entries with item type 0 are cast to Song, so taps on inserted ad items are
				// ignored.
				if (MusicUtils.getItemType(songs, position) == 0)
					listener.onSongSelected((Song) songs.get(position));
			}
		});
	}

	public void loadSongs(List<Song> songs) {
		if (loaded || songs == null)
			return;

		// The parameter shadows the field, so the qualified name is needed to reach the list the
		// adapter holds.
		PlayingPlaylistFragment.this.songs.clear();
		PlayingPlaylistFragment.this.songs.addAll(songs);
		MusicUtils.insertAds(PlayingPlaylistFragment.this.songs);
		adapter.notifyDataSetChanged();

		loaded = true;
	}
}
