/*
 * Shows the songs of one playlist, whose title comes from the fragment arguments, in a
 * RecyclerView with ad items mixed in, or an empty-state view when there are none. Loading reads
 * the playlist's tracks from PlaylistStore, deletes any track not found in the song list held at
 * SessionStore key 0, and then reads them again. Tapping a song either opens PlayerActivity or
 * starts playback through MainActivity. The toolbar opens PlaylistAddSongActivity, a menu to
 * shuffle or save a copy, and a back button. Loads run as Handler posts from onViewCreated and
 * from swipe-to-refresh.
 */
package net.renbevo.player.music.playlist2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.activities.PlaylistAddSongActivity;
import net.renbevo.player.music.adapter.PlaylistDetailQueueAdapter;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.ui.UiConstants;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;

/**
 * @description: Displays playlist details
 */
public class PlaylistDetailFragment extends Fragment {

	/**
	 * Read from the "SELECTED_PLAYLIST_TITLE" argument and stays null if no arguments were set.
	 */
	private String playlistTitle;
	private PlaylistDetailQueueAdapter adapter;
	/**
	 * Mixes Song entries with items added by MusicUtils.insertAds, including NativeExpressAdView, so
	 * callers check the item type before casting.
	 */
	private List<Object> songs;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private ImageView noSongIcon;
	private TextView noSongText;
	private ViewGroup adsContainer;

	/**
	 * Looks views up through the activity, so it must run after the layout is attached, as it is
	 * from onViewCreated.
	 */
	private void setupToolbar () {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_pl_detail);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		// The default title is hidden because the playlist name goes in the toolbar's own
		// TextView.
		actionBar.setDisplayShowTitleEnabled(false);
		TextView titleText = (TextView) toolbar.findViewById(R.id.tv_pl_detail_title);
		titleText.setText(playlistTitle);
		ImageButton addButton = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
				intent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
				startActivity(intent);
			}
		});
		ImageButton moreButton = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				showMoreMenu(v);
			}
		});
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not only
				// this fragment's.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}

	/**
	 * Both branches clear songs before the adapter is notified. The ad container is shown only in
	 * the empty state. The refresh spinner is stopped either way.
	 */
	private void updateSongList() {

		List<Song> fetchedSongs = fetchPlaylistSongs();
		if (fetchedSongs.size() > 0) {
			songs.clear();
			songs.addAll(fetchedSongs);
			MusicUtils.insertAds(songs);
			noSongIcon.setVisibility(View.GONE);
			noSongText.setVisibility(View.GONE);
			adsContainer.setVisibility(View.GONE);
		} else {
			songs.clear();
			noSongIcon.setVisibility(View.VISIBLE);
			noSongText.setVisibility(View.VISIBLE);
			adsContainer.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();

		// Refreshing is done
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Example: the playlist holds A, B and C, and C is not in the session list. C is deleted by
	 * its title and this playlist name, and the second read returns A and B.
	 */
	private List<Song> fetchPlaylistSongs() {
		List<Song> playlistSongs = PlaylistStore.getInstance(getActivity()).getTracks(playlistTitle);
		if (playlistSongs.size() > 0) {
			boolean shouldFetchAgain = false;
			// Raw cast: the entry at key 0 is taken to be a list of Song.
			List<Song> queue = (List) SessionStore.getInstance().get(0);

			// Remove tracks that are missing from the current song list
			for (int i = 0; i<playlistSongs.size(); i++) {
				Song song = playlistSongs.get(i);
				if (!containsSong(song, queue)) {
					shouldFetchAgain = true;
					PlaylistStore.getInstance(getActivity()).deleteTrack(song.getTitle(), playlistTitle);
				}
			}

			// A second read happens only when something was deleted, so an unchanged playlist
			// costs one store read.
			if (shouldFetchAgain)
				playlistSongs = PlaylistStore.getInstance(getActivity()).getTracks(playlistTitle);
		}

		return playlistSongs;
	}

	/**
	 * Does nothing when songs is null or empty.
	 */
	private void shuffleAll() {
		if (songs != null && songs.size() > 0) {
			NativeExpressAdView adView;
			int i;

			// Pick a random entry that is not an ad
			do {
				i = new Random().nextInt(songs.size());
				adView = null;
				try {adView = (NativeExpressAdView) songs.get(i);} catch (Exception e) {}
			} while (adView != null);

			// Key 1 is set to 4 before playback starts with the same 4. playSong later checks key
			// 1 for this value.
			SessionStore.getInstance().put(1, 4);

			MainActivity a = (MainActivity) getActivity();
			a.startPlaybackNow((Song) songs.get(i), playlistTitle, 4);
		}
	}

	/**
	 * Validation failures only show a toast. The button click still closes the dialog, as
	 * AlertDialog buttons do, so the user must open it again.
	 */
	private void saveAsPlaylist() {
		// Saving pops this fragment before the dismiss listener runs, so the activity is kept here.
		final Activity owner = getActivity();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.add_save_as_playlist);

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The name field is prefilled with "Copy of " followed by the current title.
		input.setText("Copy of " + playlistTitle);
		input.setSingleLine();
		input.setPadding(50, 20, 20, 20);
		input.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open. Every button path hides it again, and the dismiss
		// listener hides it once more using the saved activity.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		dialogBuilder.setView(input);
		dialogBuilder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String playlistName = input.getText().toString();
				if (playlistName.isEmpty()) {
					Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (playlistNameExists(playlistName)) {
					Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					PlaylistStore store = PlaylistStore.getInstance(getActivity());
					// After a successful copy the whole back stack is popped, so the detail view
					// closes.
					store.copyPlaylist(playlistTitle, playlistName);
					Toast.makeText(getActivity(), R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();

					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				// Runs after all three branches, so the keyboard closes on failure too.
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});
		dialogBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.cancel();
			}
		});
		dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MusicUtils.setKeyboardVisible(owner, false);
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Exact, case-sensitive match against each stored playlist's getName. An empty store gives
	 * false.
	 */
	private boolean playlistNameExists(String name) {
		boolean result = false;
		PlaylistStore store = PlaylistStore.getInstance(getActivity());
		List<AlbumArt> playlists = store.getAllPlaylists();

		for (int i = 0; i < playlists.size(); i++) {
			if (name.equals(playlists.get(i).getName())) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * A match needs title, artist and path all equal. A song with the same title but a different
	 * path does not count.
	 */
	private boolean containsSong(Song song, List<Song> list) {
		boolean contains = false;

		for (int i = 0; i < list.size(); i++) {
			Song tmp = list.get(i);
			if (song.getTitle().equals(tmp.getTitle())
					&& song.getArtist().equals(tmp.getArtist())
					&& song.getPath().equals(tmp.getPath())) {
				contains = true;
				break;
			}
		}

		return contains;
	}

	/**
	 * Key 1 being 4 together with a SongFilter at key 2 that equals the tapped song on title,
	 * artist and path means that song is already current, so the player screen opens instead of
	 * restarting it. Otherwise key 1 is set to 4 and playback starts from this position.
	 */
	private void playSong(int position) {
		MainActivity a = (MainActivity) getActivity();
		Song songSelected = (Song) songs.get(position);
		SongFilter songFilter = (SongFilter) SessionStore.getInstance().get(2);

		if (((int)SessionStore.getInstance().get(1)) == 4 &&
				songSelected.getTitle().equals(songFilter.getTitle()) &&
				songSelected.getArtist().equals(songFilter.getArtist()) &&
				songSelected.getPath().equals(songFilter.getPath())) {
			Intent playIntent = new Intent(a, PlayerActivity.class);
			startActivity(playIntent);
			MusicUtils.setKeyboardVisible(a, false);
		} else {
			SessionStore.getInstance().put(1, 4);
			a.startPlayback((Song) songs.get(position), playlistTitle, 4);
		}
	}

	/**
	 * Menu handlers return true for the two known items and false for anything else.
	 */
	private void showMoreMenu(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.ctm_playlist_more, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_shuffle_all:
						shuffleAll();
						return true;
					case R.id.menu_save_as:
						saveAsPlaylist();
						return true;
					default:
						return false;
				}
			}
		});
		// Force the popup to show icons
		try {
			Field field = popup.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			MenuPopupHelper menuPopupHelper = (MenuPopupHelper) field.get(popup);
			menuPopupHelper.setForceShowIcon(true);
		} catch (Exception e) {

		}
		popup.show();
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called from onResume and from the pager. It reloads the empty-state ads before redrawing the
	 * list.
	 */
	public void refreshView() {
		MusicUtils.loadAds(adsContainer);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_playlist_detail, container, false);
		return rootView;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the update runs on that thread after
	 * the current message finishes.
	 */
	public void reloadSongsAsync() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateSongList();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The root view takes focus so the key listener gets the back key. It pops the full back
		// stack and consumes both the down and up events.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
				return false;
			}
		});

		Bundle args = getArguments();
		if (args != null)
			playlistTitle = args.getString("SELECTED_PLAYLIST_TITLE");

		setupToolbar();

		songs = new ArrayList<>();
		// The adapter gets this fragment and the same songs list that updateSongList refills in
		// place.
		adapter = new PlaylistDetailQueueAdapter(getActivity(), this, songs, playlistTitle);
		recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_pl_detail);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		recyclerView.addItemDecoration(dividerItemDecoration);
		noSongIcon = (ImageView) getActivity().findViewById(R.id.iv_pl_detail_no_song);
		noSongText = (TextView) getActivity().findViewById(R.id.tv_pl_detail_no_song);
		adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_pl_detail);
		ItemClickSupport.attach(recyclerView)
				.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
					// Only entries with item type 0 start playback. Ad items are ignored.
					@Override
					public void onItemClicked(RecyclerView recyclerView, int i, View v) {
						if (MusicUtils.getItemType(songs, i) == 0) {
							playSong(i);
						}
					}
				});

		// updateSongList uses refreshLayout, which is assigned below. Posting defers the call
		// until after onViewCreated returns, so the field is set by then.
		Handler refreshHandler = new Handler();
		refreshHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSongList();
			}
		});

		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_pl_detail);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadSongsAsync();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshView();
	}
}
