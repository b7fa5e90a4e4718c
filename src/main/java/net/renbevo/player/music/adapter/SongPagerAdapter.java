/*
 * Supplies two pages, a PlayingPlaylistFragment at 0 and a NowPlayingFragment at 1, and forwards
 * updates to them. Song and play-state updates for page 1 that arrive before its fragment exists
 * are held in pendingSong and pendingPlaying, then applied when getItem creates the fragment.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import net.renbevo.player.music.playlist2.NowPlayingFragment;
import net.renbevo.player.music.playlist2.PlayingPlaylistFragment;
import net.renbevo.player.music.model.Song;

public class SongPagerAdapter extends FragmentPagerAdapter {
	private final int firstTabIndex = 0;
	private final int secondTabIndex = 1;
	
	private Context context;
	private PlayingPlaylistFragment firstTab;
	private NowPlayingFragment secondTab;
	
	private Song pendingSong;
	private boolean pendingPlaying;
	
	public SongPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int index) {		
		Fragment fragment = null;
				
		switch(index) {
		case firstTabIndex:
			firstTab = new PlayingPlaylistFragment();
			fragment = firstTab;
			break;
		case secondTabIndex:
			secondTab = new NowPlayingFragment();
			// The stored play state is applied only together with a stored song; pendingSong is
			// cleared after use, while pendingPlaying keeps its value.
			if (pendingSong != null) {
				secondTab.setSong(context, pendingSong);
				pendingSong = null;
				secondTab.setSpinning(pendingPlaying);
			}
			fragment = secondTab;
			break;
		default:
			break;
		}
		
		return fragment;
	}
	
	/**
	 * If page 0 has not been created yet the list is dropped, with nothing stored for later.
	 */
	public void setSongs(List<Song> list) {
		if (firstTab != null) {
			firstTab.loadSongs(list);
		}
	}

	@Override
	public int getCount() {
		return 2;	// song list + now playing
	}
	
	/**
	 * Each refresh and setter takes the current page and acts only when it is the page the method
	 * targets, so callers can pass whichever page they are on.
	 */
	public void refreshSecondTab(int pos) {
		if (pos != secondTabIndex) {
			return;
		}
		
		if (secondTab != null) {
			secondTab.showAd();
		}
	}
	
	public void refreshFirstTab(int pos) {
		if (pos != firstTabIndex) {
			return;
		}
		
		if (firstTab != null) {
			firstTab.refreshAdapter();
		}
	}

	public void setPendingSong(int pos, Song s) {
		if (pos != secondTabIndex) {
			return;
		}
		
		if (secondTab != null) {
			secondTab.setSong(context, s);
		} else {
			pendingSong = s;
		}	
	}

	public void setPendingPlaying(int pos, boolean playing) {
		if (pos != secondTabIndex) {
			return;
		}
		
		if (secondTab != null) {
			secondTab.setSpinning(playing);
		} else {
			pendingPlaying = playing;
		}
	}
}
