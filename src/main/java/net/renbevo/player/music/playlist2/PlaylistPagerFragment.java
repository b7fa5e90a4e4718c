/*
 * Hosts one pager page whose container shows either the playlist list (tag
 * "FRAG_PLAYLIST_PREVIEW") or one playlist's detail (tag "FRAG_PLAYLIST_DETAIL"). The static flags
 * set by requestDetailView and requestRefresh are shared by every instance and are read and reset
 * in onStart and onResume. The notify, refresh and reload methods find each child by tag and
 * forward the call only if it is present and of the expected type.
 */
package net.renbevo.player.music.playlist2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renbevo.player.music.R;

public class PlaylistPagerFragment extends Fragment {
	private int pageNo;
	/**
	 * Static, so a request made before any page starts is still seen by the next one to start.
	 */
	private static boolean showDetail = false;
	private static boolean refreshPending = false;

	public static void requestDetailView() {
		showDetail = true;
	}

	public static void requestRefresh() {
		refreshPending = true;
	}

	/**
	 * This is the intended way to create a page, since onCreate reads "PAGE_NO" from the arguments
	 * and fails if none were set.
	 */
	public static PlaylistPagerFragment newInstance(int pageNo) {
		Bundle args = new Bundle();
		args.putInt("PAGE_NO", pageNo);

		PlaylistPagerFragment playlistPagerFragment = new PlaylistPagerFragment();
		playlistPagerFragment.setArguments(args);

		return playlistPagerFragment;
	}

	public void notifyPlaylistsChanged() {
		FragmentManager fm = getFragmentManager();
		Fragment frag;
		// Find playlist frag
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment) frag).refreshAdapter();
		}
		// Find playlist detail
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		if (frag instanceof PlaylistDetailFragment)
			((PlaylistDetailFragment) frag).refreshAdapter();
	}

	public void refreshFragments() {
		FragmentManager fm = getFragmentManager();
		Fragment frag;
		// Find playlist frag
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment)frag).refreshAdsContainer();
		}
		// Find playlist detail
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		if (frag != null && frag instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)frag).refreshView();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_playlist, container, false);
		return rootView;
	}

	public void reloadFragments() {
		FragmentManager fm = getFragmentManager();
		Fragment frag;
		// Find playlist frag
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment)frag).reloadPlaylists();
		}
		// Find playlist detail
		frag = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		if (frag != null && frag instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)frag).reloadSongsAsync();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNo = getArguments().getInt("PAGE_NO");
	}

	@Override
	public void onStart() {
		super.onStart();

		// With no detail request, the list fragment is added only if no fragment with its tag
		// exists, so repeated starts do not stack copies.
		if (!showDetail) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment frag = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");

			// Playlist fragment
			if (frag == null) {
				frag = new PlaylistFragment();
				ft.add(R.id.fragment_playlist_container, frag, "FRAG_PLAYLIST_PREVIEW");
				ft.commit();
			}
		} else {
			// Cleared at once, so only one start shows the detail. An existing detail fragment is
			// reused rather than rebuilt.
			showDetail = false;
			FragmentManager fm = getFragmentManager();
			Fragment frag = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
			if (frag == null)
				frag = new PlaylistDetailFragment();

			FragmentTransaction ft = fm.beginTransaction();
			// Replacing the container and adding the transaction to the back stack lets popping
			// the stack bring the list back.
			ft.replace(R.id.fragment_playlist_container, frag, "FRAG_PLAYLIST_DETAIL");
			ft.addToBackStack(null);
			ft.commit();
			// The reload is posted to a Handler, so it runs after the commit above.
			if (frag instanceof PlaylistDetailFragment) ((PlaylistDetailFragment)frag).reloadSongsAsync();
		}

		// Reset flag
		if (refreshPending) {
			reloadFragments();
			refreshPending = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset flag
		if (refreshPending) {
			reloadFragments();
			refreshPending = false;
		}
	}
}
