/*
 * Shows the session song list with selectable rows and adds the ticked songs to the playlist named
 * in the launching intent. onCreate reads the intent extras, binds the adapter to an empty list,
 * and posts loadSongs to fill it. A row click toggles selectedFlags and the adapter's chosen state
 * at the same index. Save collects the flagged songs in list order and hands them to
 * PlaylistStore. Every exit sets a static refresh flag on FavoriteFragment or on
 * PlaylistPagerFragment, chosen by addingToFavorite.
 */
package net.renbevo.player.music.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.adapter.AddSongAdapter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.UiConstants;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.FavoriteFragment;
import net.renbevo.player.music.playlist2.PlaylistPagerFragment;

// Class for handling when adding songs to a playlist
public class PlaylistAddSongActivity extends AppCompatActivity
{	
	private List<Song> songs;
	private boolean[] selectedFlags; // This store the false/true value of songs, according to the Song list
	private ImageView noSongImage;
	private TextView noSongText;	
	private AddSongAdapter songAdapter;

	/**
	 * Name of the target playlist, taken from the SELECTED_PLAYLIST_TITLE extra. It is used both
	 * as the header text and as the name passed to addTracks.
	 */
	private String playlistTitle;
	/**
	 * True when the target is the favorites list. It decides which fragment is told to reload on
	 * exit and which success toast is shown.
	 */
	private boolean addingToFavorite;
	
	//==========================================================================================
	// Setup toolbar, change for different situation (adding to Favorite or a common Playlist)
	//==========================================================================================
	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_add_song);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_back);		
		backButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(final View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				// Leaving without saving still marks the previous screen for refresh, just as
				// onBackPressed does.
				if (addingToFavorite)
					FavoriteFragment.markForReload();
				else
					PlaylistPagerFragment.requestDetailView();
				finish();
			}
		});
		
		ImageButton saveButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(final View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				List<Song> selectedSongs = getSelectedSongs();
				
				// With nothing ticked, the screen stays open and a centered toast asks for at
				// least one song.
				if (selectedSongs.size() > 0)
				{
					PlaylistStore.getInstance(PlaylistAddSongActivity.this).addTracks(selectedSongs, playlistTitle);
					if (addingToFavorite)
					{
						Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT).show();
						FavoriteFragment.markForReload();
					}
					else
					{
						Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
						PlaylistPagerFragment.requestDetailView();						
					}
					finish();
				}
				else
				{
					Toast toast = Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_at_least_one_song, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});		
	}
	
	private void loadSongs()
	{		
		// Load Song List and Init flag list
		List<Song> filterSongs = (List<Song>) SessionStore.getInstance().get(0);
		// The flag array is rebuilt at the new list size, so every row starts unticked. Index i of
		// selectedFlags always refers to index i of songs.
		selectedFlags = new boolean[filterSongs.size()];
		
		// On an empty session list, songs is left as it is and only the empty-state image and text
		// are shown.
		if (filterSongs.size() > 0)
		{
			songs.clear();
			songs.addAll(filterSongs);		
			
			noSongImage.setVisibility(View.GONE);
			noSongText.setVisibility(View.GONE);			
		}
		else
		{
			noSongImage.setVisibility(View.VISIBLE);
			noSongText.setVisibility(View.VISIBLE);
		}
		
		// Reset list
		songAdapter.initChosen();
		songAdapter.notifyDataSetChanged();	
	}
	
	private List<Song> getSelectedSongs()
	{
		List<Song> theList = new ArrayList<Song>();
		// Walks the flags in index order, so the selected songs keep their list order. For
		// example, flags {false, true, true} return songs 1 and 2.
		for (int i = 0; i < selectedFlags.length; i++)
		{
			if (selectedFlags[i])
				theList.add(songs.get(i));
		}
		
		return theList;
	}

	@Override
	public void onBackPressed() 
	{
		if (addingToFavorite)
			FavoriteFragment.markForReload();
		else
			PlaylistPagerFragment.requestDetailView();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		// A null bundle means the superclass restores no earlier state.
		super.onCreate(null);
		setContentView(R.layout.activity_playlist_add_song);

		setupToolbar();
		
		// Title of the chosen playlist, set as selected
		TextView choosenPlaylistView = (TextView) findViewById(R.id.tv_add_song_selected);
		choosenPlaylistView.setSelected(true);
		
		// Get intent extra data
		Intent intent = getIntent();
		// Without an intent, playlistTitle stays null and addingToFavorite stays false, so the
		// common-playlist path is taken.
		if (intent != null)
		{
			playlistTitle = intent.getStringExtra("SELECTED_PLAYLIST_TITLE");
			addingToFavorite = intent.getBooleanExtra("IS_ADDING_TO_FAVORITE", false);			
		}	

		choosenPlaylistView.setText(playlistTitle);
		
		noSongText = (TextView) findViewById(R.id.tv_add_song_no_song);
		noSongImage = (ImageView) findViewById(R.id.iv_add_song_no_song);
		
		songs = new ArrayList<Song>();
		
		ListView data = (ListView) findViewById(R.id.lv_add_song);
		songAdapter = new AddSongAdapter(PlaylistAddSongActivity.this, songs);
		data.setAdapter(songAdapter);
		
		// Load Song List after the views are set up
		final Handler handler = new Handler();
        handler.post(new Runnable() 
        {  
	        @Override
	        public void run() 
	        {
	        	loadSongs();
	        }
        });  	
		
		data.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Flips the tapped row. The flag array and the adapter's chosen state change
				// together, so the set that gets saved and the ticks on screen stay in step.
				if (selectedFlags[position])
				{
					selectedFlags[position] = false;
					songAdapter.setChosen(position, false);
				}
				else
				{
					selectedFlags[position] = true;
					songAdapter.setChosen(position, true);
				}
				
				// Reset list
				songAdapter.notifyDataSetChanged();
			}
		});		
	}	
}
