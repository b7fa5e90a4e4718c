package net.renbevo.player.music.playlist2;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.app.o;
import android.support.v4.app.r;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renbevo.player.music.R;

public class PlaylistPagerFragment extends j {
	private int pageNo;
	/**
	 * Static flags are shared by every instance. Each one is cleared by the first lifecycle call
	 * that acts on it.
	 */
	private static boolean showDetail = false;
	private static boolean refreshPending = false;

	public static void requestDetailView() {
		showDetail = true;
	}

	public static void requestRefresh() {
		refreshPending = true;
	}

	public static PlaylistPagerFragment newInstance(int pageNo) {
		Bundle args = new Bundle();
		args.putInt("PAGE_NO", pageNo);

		PlaylistPagerFragment playlistPagerFragment = new PlaylistPagerFragment();
		playlistPagerFragment.g(args);

		return playlistPagerFragment;
	}

	public void notifyPlaylistsChanged() {
		o fm = j();
		j frag;
		// Find playlist frag
		frag = fm.a("FRAG_PLAYLIST_PREVIEW");
		// instanceof is already false for null, so the null check is redundant but harmless.
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment) frag).refreshAdapter();
		}
		// Find playlist detail
		frag = fm.a("FRAG_PLAYLIST_DETAIL");
		if (frag instanceof PlaylistDetailFragment)
			((PlaylistDetailFragment) frag).refreshAdapter();
	}

	public void refreshFragments() {
		o fm = j();
		j frag;
		// Find playlist frag
		frag = fm.a("FRAG_PLAYLIST_PREVIEW");
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment)frag).refreshAdsContainer();
		}
		// Find playlist detail
		frag = fm.a("FRAG_PLAYLIST_DETAIL");
		if (frag != null && frag instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)frag).refreshView();
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_playlist, container, false);
		return rootView;
	}

	public void reloadFragments() {
		o fm = j();
		j frag;
		// Find playlist frag
		frag = fm.a("FRAG_PLAYLIST_PREVIEW");
		if (frag != null && frag instanceof PlaylistFragment) {
			((PlaylistFragment)frag).reloadPlaylists();
		}
		// Find playlist detail
		frag = fm.a("FRAG_PLAYLIST_DETAIL");
		if (frag != null && frag instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)frag).reloadSongsAsync();
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		pageNo = g().getInt("PAGE_NO");
	}

	@Override
	public void c() {
		super.c();

		// The flag is consumed here. One requestDetailView call switches the container to the
		// detail view once.
		if (!showDetail) {
			o fm = j();
			r ft = fm.a();
			j frag = fm.a("FRAG_PLAYLIST_PREVIEW");

			// Playlist fragment
			if (frag == null) {
				frag = new PlaylistFragment();
				ft.a(R.id.fragment_playlist_container, frag, "FRAG_PLAYLIST_PREVIEW");
				ft.a();
			}
		} else {
			showDetail = false;
			o fm = j();
			j frag = fm.a("FRAG_PLAYLIST_DETAIL");
			// An existing detail fragment under the tag is reused rather than recreated.
			if (frag == null)
				frag = new PlaylistDetailFragment();

			r ft = fm.a();
			ft.b(R.id.fragment_playlist_container, frag, "FRAG_PLAYLIST_DETAIL");
			ft.a((String) null);
			ft.a();
			// The reload is posted, so it runs after the transaction calls above.
			if (frag instanceof PlaylistDetailFragment) ((PlaylistDetailFragment)frag).reloadSongsAsync();
		}

		// Reset flag
		if (refreshPending) {
			reloadFragments();
			refreshPending = false;
		}
	}

	@Override
	public void p() {
		super.p();

		// Reset flag
		if (refreshPending) {
			reloadFragments();
			refreshPending = false;
		}
	}
}
