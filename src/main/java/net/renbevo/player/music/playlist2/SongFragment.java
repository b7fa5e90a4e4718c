/*
 * Lists the device's music tracks in a RecyclerView, filters them by title from a toolbar search
 * box, and starts playback when a row is tapped. After the view is created, a posted call checks
 * storage permission and then either asks for it or runs loadSongs. loadSongs reads MediaStore
 * through queryDeviceSongs, sorts the result, keeps the full list in SessionStore slot 0, and
 * copies it into the adapter's list with extra entries added by MusicUtils.insertAds. search
 * filters from slot 0, so a load or showEmptyState must have stored a list there first. playSong
 * turns the visible list into a song-only queue in slot 3, once per repopulation.
 */
package net.renbevo.player.music.playlist2;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.activities.SettingsActivity;
import net.renbevo.player.music.adapter.SongAdapter;
import net.renbevo.player.music.util.EmbeddedArtLoader;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.util.ThumbnailLoader;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

/**
 * A simple {@link Fragment} subclass.
 */
public class SongFragment extends Fragment {

	/**
	 * Page index handed in through newInstance under the key PAGE_NO.
	 */
	private int pageNo;
	private ImageButton settingsButton;
	private AutoCompleteTextView searchInput;
	private TextView noSongText;
	private ImageView noSongImage;
	private ViewGroup adsContainer;
	/**
	 * The same list instance is given to the adapter, so it is only changed in place (clear and
	 * addAll) and each change is followed by notifyDataSetChanged. It can hold items that are not
	 * Song objects.
	 */
	private List<Object> songs;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private ProgressBar loadingBar;
	private SongAdapter adapter;
	/**
	 * True once the current list has been published as the play queue. Reset to false whenever
	 * loadSongs or search fills the list with results, so the next tap publishes the new list.
	 */
	private boolean queued = false;

	public SongFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Requires creation through newInstance: without arguments getArguments() returns null and
		// this call throws.
		this.pageNo = this.getArguments().getInt("PAGE_NO");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_song, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupToolbar();

		// Views are found through the activity, which returns the first view with each id anywhere
		// in its hierarchy.
		this.loadingBar = (ProgressBar) getActivity().findViewById(R.id.pb_song_loading);
		this.loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
		this.noSongText = (TextView) getActivity().findViewById(R.id.tv_song_no_song);
		this.noSongImage = (ImageView) getActivity().findViewById(R.id.iv_song_no_song);
		this.adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_song);
		MusicUtils.loadAds(adsContainer);
		this.refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_song);

		songs = new ArrayList<>();
		// Shares this fragment's songs list with the adapter rather than a copy.
		adapter = new SongAdapter(getActivity(), songs, 0);

		recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_song);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Register to draw line between items.
		DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);

		// Register default click listener for all items.
		ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// Only items of type 0 start playback. Taps on other item types in the mixed list
				// do nothing.
				if (MusicUtils.getItemType(songs, position) == 0) {
					playSong(position);
				}
			}
		});

		// Posting defers the first load until setup returns. Passing true makes queryDeviceSongs
		// read embedded art inline, and loadSongs then skips the EmbeddedArtLoader pass.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadSongsWithPermission(true);
			}
		});

		// Set listener for swipe-to-refresh event.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// refreshSongs only posts its work, so this hide runs before the reload. The
				// reload shows and hides the bar again itself.
				refreshSongs();
				loadingBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Set up toolbar views and attach listeners.
	 */
	private void setupToolbar() {
		// Installs the toolbar as the action bar with its title hidden, then wires the settings,
		// search, back and clear buttons. These buttons swap between the title row and the search
		// row.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_song);
		AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
		appCompatActivity.setSupportActionBar(toolbar);
		if (appCompatActivity.getSupportActionBar() != null) {
			appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_song_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(settingsIntent);
			}
		});

		final TextView title = (TextView) toolbar.findViewById(R.id.tv_song_title);
		final RelativeLayout searchLayout = (RelativeLayout) toolbar.findViewById(R.id.rl_song_search);
		searchInput = (AutoCompleteTextView) toolbar.findViewById(R.id.actv_song_search_track);
		searchInput.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_SEND ||
						actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = searchInput.getText().toString();
					search(query);
				}
				// Returning false leaves the editor action to its default handling after the
				// search runs.
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				// Filtering is live: every text change reruns search on the cached list in slot 0.
				search(query);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final ImageButton searchButton = (ImageButton) toolbar.findViewById(R.id.ib_song_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				settingsButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);

				searchInput.requestFocus();
				MusicUtils.setKeyboardVisible(getActivity(), true);
			}
		});

		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_song_search_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				// Clearing the text fires onTextChanged with an empty query. Every title contains
				// the empty string, so search("") restores the full list before the search row is
				// hidden.
				searchInput.setText(null);
				settingsButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);

				MusicUtils.setKeyboardVisible(getActivity(), false);
			}
		});

		ImageButton clearButton = (ImageButton) toolbar.findViewById(R.id.ib_song_clear_search_text);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				// The clear button works in two stages. With text present, it only empties the
				// box. Pressed again with an empty box, it closes search mode as the back button
				// does.
				if (searchInput.getText() != null && !searchInput.getText().toString().isEmpty()) {
					searchInput.setText(null);
				} else {
					settingsButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
					title.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.GONE);

					MusicUtils.setKeyboardVisible(getActivity(), false);
				}
			}
		});
	}

	/**
	 * Show all songs on <code>RecyclerView</code>.
	 */
	private void loadSongs(boolean initialLoad) {
		loadingBar.setVisibility(View.VISIBLE);

		// queryDeviceSongs replaces each title with one derived from the file path, so the
		// MediaStore order by TITLE no longer holds and the list is sorted again. String.compareTo
		// is case-sensitive, so "Zebra" sorts before "apple".
		final List<Song> songs = this.queryDeviceSongs(initialLoad);
		Collections.sort(songs, new Comparator<Song>() {
			public int compare(Song s1, Song s2) {
				return s1.getTitle().compareTo(s2.getTitle());
			}
		});
		// Slot 0 holds the sorted list without any inserted items. search and refreshSongs read it
		// from there.
		SessionStore.getInstance().put(0, songs);

		// Any result hides the empty-state image, text and ads container. No result clears the
		// list and shows them, and leaves queued unchanged.
		if (songs.size() > 0) {
			this.songs.clear();
			this.songs.addAll(songs);
			MusicUtils.insertAds(this.songs);
			this.queued = false;
			this.noSongImage.setVisibility(View.GONE);
			this.noSongText.setVisibility(View.GONE);
			this.adsContainer.setVisibility(View.GONE);
		} else {
			this.songs.clear();
			this.noSongImage.setVisibility(View.VISIBLE);
			this.noSongText.setVisibility(View.VISIBLE);
			this.adsContainer.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
		loadingBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);

		// The host must be a MainActivity, or this cast throws ClassCastException.
		MainActivity activity = (MainActivity) getActivity();
		activity.markOtherPagesPending(0);

		// Load embedded art.
		if (!initialLoad) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					EmbeddedArtLoader loader = new EmbeddedArtLoader(adapter, songs);
					loader.execute();
				}
			});
		}

		// Thumbnails load one second later on both kinds of load, using the same sorted list that
		// slot 0 holds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new ThumbnailLoader(getActivity(), songs).execute();

			}
		}, 1000);
	}

	/**
	 * Searches the device for audio files.
	 *
	 * @return the list of audio files
	 */
	private List<Song> queryDeviceSongs(boolean extractEmbeddedArt) {
		// A single retriever is reused for every row and released once at the end, even when the
		// query returns no cursor.
		final List<Song> songs = new ArrayList<>();
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] columns = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID
		};
		// Keeps only rows whose IS_MUSIC value is nonzero.
		String where = MediaStore.Audio.Media.IS_MUSIC + "!=0";
		String orderBy = MediaStore.Audio.Media.TITLE + " ASC";
		Cursor cursor = cr.query(uri, columns, where, null, orderBy);
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();
			int idCol, artistCol, albumCol, durationCol, pathCol, albumIdCol;
			int id;
			String artist, album, duration, path, title;
			Long albumId;
			while (!cursor.isAfterLast()) {
				idCol = cursor.getColumnIndex(columns[0]);
				id = cursor.getInt(idCol);

				artistCol = cursor.getColumnIndex(columns[2]);
				artist = cursor.getString(artistCol);

				albumCol = cursor.getColumnIndex(columns[3]);
				album = cursor.getString(albumCol);

				durationCol = cursor.getColumnIndex(columns[4]);
				duration = cursor.getString(durationCol);

				pathCol = cursor.getColumnIndex(columns[5]);
				path = cursor.getString(pathCol);

				albumIdCol = cursor.getColumnIndex(columns[6]);
				albumId = cursor.getLong(albumIdCol);

				// The TITLE column is requested but not read; the title shown comes from the file
				// path.
				title = MusicUtils.titleFromPath(path);

				// Populate song.
				Song song = new Song(id, title, artist, album, duration, path);
				song.setAlbumId(albumId);

				// Check to see if we need to load embedded art.
				if (extractEmbeddedArt) {
					boolean sourceSet = true;
					// Tries the path-only overload first, then the overload that takes a headers
					// map. If both throw, no picture is read for this row.
					try {
						mmr.setDataSource(path);
					} catch (Exception ignore) {
						try {
							mmr.setDataSource(path, new HashMap<String, String>());
						} catch (Exception ignoreAgain) {
							sourceSet = false;
						}
					}
					// Skip the picture when no data source could be set.
					if (sourceSet) {
						try {
							byte[] art = mmr.getEmbeddedPicture();
							// Only a non-empty picture is stored, so a track without art keeps the
							// Song's default.
							if (art != null && art.length > 0) {
								song.setArt(art);
							}
						} catch (Exception ignore) {
						}
					}
				}

				// Add song to the list.
				songs.add(song);
				cursor.moveToNext();
			}
			cursor.close();
		}
		try {
			mmr.release();
		} catch (Exception ignore) {
		}
		return songs;
	}

	/**
	 * Reloads all songs, or repeats the current search if there is a query.
	 */
	public void refreshSongs() {
		// The query is read when the posted task runs, not when refresh is requested. An empty box
		// means a full MediaStore reload without inline art. Otherwise only the cached slot 0 list
		// is filtered again.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String query = searchInput.getText().toString();
				if (query.isEmpty()) {
					loadSongsWithPermission(false);
				} else {
					search(query);
				}
			}
		});
	}

	/**
	 * Searches through the list of songs and filters out those
	 * songs whose titles <code>query</code> is compared to.
	 *
	 * @param query
	 * 		the string to query against
	 */
	private void search(String query) {
		loadingBar.setVisibility(View.VISIBLE);
		// Slot 0 must already hold a list. loadSongs or showEmptyState puts it there.
		final List<Song> allSongs = (List<Song>) SessionStore.getInstance().get(0);

		// Check title of each `Object` and check against
		// `query` variable to add.
		List<Song> songs = new ArrayList<>();
		for (Song song : allSongs) {
			// Case-insensitive substring match: the query "LOVE" matches "Lovely Day". Matches
			// keep the sorted order of slot 0.
			if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
				songs.add(song);
			}
		}

		// Clear and repopulate.
		if (songs.size() > 0) {
			// Unlike loadSongs, a search never changes the ads container's visibility.
			this.songs.clear();
			this.songs.addAll(songs);
			MusicUtils.insertAds(this.songs);
			this.queued = false;
			this.noSongImage.setVisibility(View.GONE);
			this.noSongText.setVisibility(View.GONE);
		} else {
			this.songs.clear();
			this.noSongImage.setVisibility(View.VISIBLE);
			this.noSongText.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
		loadingBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the keyboard when the search box still has focus after the fragment resumes.
		if (searchInput.isFocused()) {
			MusicUtils.setKeyboardVisible(getActivity(), true);
		}
	}

	public void notifySongsChanged() {
		// Redraws rows from the current list without reloading or filtering it.
		adapter.notifyDataSetChanged();
	}

	public void refreshAds() {
		// Reloads the empty-state ads and redraws the list.
		MusicUtils.loadAds(adsContainer);
		adapter.notifyDataSetChanged();
	}

	public void reloadSongs() {
		// Calls loadSongs directly with inline art off, bypassing the permission check in
		// loadSongsWithPermission.
		loadSongs(false);
	}

	private void loadSongsWithPermission(boolean initialLoad) {
		// Check whether the app has been granted
		// `permission.WRITE_EXTERNAL_STORAGE` before continuing.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// Request code 123 must match the case handled in onRequestPermissionsResult.
			requestPermissions(permission, 123);
		} else {
			loadSongs(initialLoad);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123:
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadSongs(true);
				} else {
					// A denial still stores an empty list in slot 0, so later searches find
					// nothing instead of reading an unset slot.
					showEmptyState();
				}
		}
	}

	/**
	 * If slot 1 is 0 and the tapped song matches the slot 2 filter's title, artist and path, the
	 * player screen opens and the track is not restarted. Otherwise slot 1 is set to 0, the
	 * visible list is published once as a song-only queue in slot 3, and playback starts. The
	 * index must refer to a Song item; onItemClicked checks this with the type-0 test.
	 */
	private void playSong(int index) {
		MainActivity mainActivity = (MainActivity) getActivity();
		Song selectedSong = (Song) songs.get(index);
		SongFilter filter = (SongFilter) SessionStore.getInstance().get(2);

		// The selected song is the one already held by the player.
		if ((int) SessionStore.getInstance().get(1) == 0 &&
				selectedSong.getTitle().equals(filter.getTitle()) &&
				selectedSong.getArtist().equals(filter.getArtist()) &&
				selectedSong.getPath().equals(filter.getPath())) {
			// Show player.
			final Intent intent = new Intent(mainActivity, PlayerActivity.class);
			startActivity(intent);
			MusicUtils.setKeyboardVisible(mainActivity, false);
		} else {
			SessionStore.getInstance().put(1, 0);
			if (!queued) {
				List<Song> filtered = toSongs(songs);
				SessionStore.getInstance().put(3, filtered);
				queued = true;
			}
			// Indices outside the list are ignored and start nothing.
			if (index >= 0 && index < songs.size()) {
				mainActivity.startPlayback((Song) songs.get(index), "", 0);
			}
		}
	}

	private void showEmptyState() {
		// The bar is shown and hidden within this same call, so the empty state leaves it hidden.
		this.loadingBar.setVisibility(View.VISIBLE);

		List<Song> allSongs = new ArrayList<>();
		SessionStore.getInstance().put(0, allSongs);
		this.songs.clear();
		this.noSongImage.setVisibility(View.VISIBLE);
		this.noSongText.setVisibility(View.VISIBLE);
		this.adsContainer.setVisibility(View.VISIBLE);
		this.adapter.notifyDataSetChanged();
		this.refreshLayout.setRefreshing(false);
		this.loadingBar.setVisibility(View.GONE);
	}

	/**
	 * Keeps only Song items and preserves their order, skipping others by catching the failed
	 * cast. For example, [songA, other, songB] becomes [songA, songB].
	 */
	private List<Song> toSongs(List<Object> items) {
		List<Song> songs = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			Song selected;
			try {
				selected = (Song) items.get(i);
			} catch (Exception e) {
				continue;
			}
			songs.add(selected);
		}
		return songs;
	}

	/**
	 * Builds the fragment with its page number in the arguments bundle, which onCreate requires.
	 */
	public static SongFragment newInstance(int pageNo) {
		Bundle bundle = new Bundle();
		// Must use the same key that is read in onCreate(Bundle).
		bundle.putInt("PAGE_NO", pageNo);

		final SongFragment frag = new SongFragment();
		frag.setArguments(bundle);
		return frag;
	}
}
