/*
 * Creates the five fragments behind the main tabs and keeps a reference to each once
 * FragmentPagerAdapter asks for it, so the activity can call refresh, resume and pause hooks on a
 * tab by index. Every hook checks for null, so a tab whose fragment has not been created is
 * skipped.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.renbevo.player.music.playlist2.AlbumPagerFragment;
import net.renbevo.player.music.playlist2.ArtistContainerFragment;
import net.renbevo.player.music.playlist2.FavoriteFragment;
import net.renbevo.player.music.playlist2.PlaylistPagerFragment;
import net.renbevo.player.music.playlist2.SongFragment;
import net.renbevo.player.music.ui.UiConstants;

public class MainPagerAdapter extends FragmentPagerAdapter 
{
	/**
	 * UiConstants.tabTitles needs at least this many entries, since getPageTitle indexes it by
	 * position.
	 */
	private final int tabCount = 5;
	private Context context;
	private SongFragment firstTab;
	private AlbumPagerFragment secondTab;
	private ArtistContainerFragment thirdTab;
	private FavoriteFragment fourthTab;
	private PlaylistPagerFragment fifthTab;

	public MainPagerAdapter(FragmentManager fm, Context context) 
	{
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int index) 
	{	    	
		switch (index) 
		{
		case 0:
			firstTab = SongFragment.newInstance(0);
			return firstTab;
			
		case 1:
			secondTab = AlbumPagerFragment.newInstance(1);
			return secondTab;
			
		case 2:
			thirdTab = ArtistContainerFragment.newInstance(2);
			return thirdTab;
			
		case 3:
			fourthTab = FavoriteFragment.newInstance(3);
			return fourthTab;
			
		case 4:
			fifthTab = PlaylistPagerFragment.newInstance(4);
			return fifthTab;
			
		default:
			break;
		}
		
		return null;
	}
	
	/**
	 * Calls the reload method of each tab whose flag is true, then clears that flag in the
	 * caller's array, even when the tab is not yet created or the index is above 4; { false, true,
	 * false, false, true } refreshes tabs 1 and 4.
	 */
	public void refreshDirtyTabs(boolean[] dirtyTab) {
		for (int i = 0; i < dirtyTab.length; i++) {
			if (dirtyTab[i] == true) {
				switch(i) {
				case 0:
					if (firstTab != null){
						firstTab.refreshSongs();
					}
					break;
					
				case 1:
					if (secondTab != null) {
						secondTab.refreshAll();
					}
					break;
					
				case 2:
					if (thirdTab != null) {
						thirdTab.refreshAll();
					}
					break;
					
				case 3:
					if (fourthTab != null) {
						fourthTab.reloadSongs();
					}
					break;
					
				case 4:
					if (fifthTab != null) {
						fifthTab.reloadFragments();
					}
					break;
					
				default:
					break;
				}
				dirtyTab[i] = false;
			}
		}
	}
	
	@Override
	public int getCount() 
	{
		return tabCount;	
	}

	@Override
	public CharSequence getPageTitle(int position) 
	{
		return UiConstants.tabTitles[position];
	}
	
	/**
	 * Calls the refresh hook of the tab at pos; any other value does nothing.
	 */
	public void resumeTab(int pos) {
		switch(pos) {
		case 0:
			if (firstTab != null) {
				firstTab.notifySongsChanged();
			}
			break;
		case 1:
			if (secondTab != null) {
				secondTab.refreshDetail();
			}
			break;
		case 2:
			if (thirdTab != null) {
				thirdTab.refreshDetail();
			}
			break;
		case 3:
			if (fourthTab != null) {
				fourthTab.refreshAdapter();
			}
			break;
		case 4:
			if (fifthTab != null) {
				fifthTab.notifyPlaylistsChanged(); 
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Works like resumeTab but with each tab's pause hook, again skipping tabs that do not exist
	 * yet.
	 */
	public void pauseTab(int pos) {
    switch (pos) {
    case 0:
      if (firstTab != null) {
        firstTab.refreshAds();
      }
      break;
    case 1:
      if (secondTab != null) {
        secondTab.refreshPreview();
      }
      break;
    case 2:
      if (thirdTab != null) {
        thirdTab.refreshPreview();
      }
      break;
    case 3:
      if (fourthTab != null) {
        fourthTab.loadAds();
      }
      break;
    case 4:
      if (fifthTab != null) {
        fifthTab.refreshFragments();
      }
      break;
    default:
      break;
    }
  }
}
