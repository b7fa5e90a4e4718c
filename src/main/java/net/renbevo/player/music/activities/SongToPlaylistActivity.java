/*
 * Adds one song, received as the SELECTED_SONG intent extra, to any number of playlists the user
 * ticks, and can create a new playlist on the spot. onCreate swaps the deserialized song for the
 * matching instance in the session list, binds the adapter to an empty playlists list, and posts
 * loadPlaylists to fill it. A row click toggles selectedFlags and the adapter's chosen state at
 * the same index. Save passes the song to PlaylistStore.addTracks once for each ticked playlist.
 * The new-playlist dialog checks the name, creates the playlist through PlaylistStore and reloads
 * the list. Every exit asks PlaylistPagerFragment to refresh.
 */
package net.renbevo.player.music.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.adapter.SongToPlaylistAdapter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;
import net.renbevo.player.music.playlist.PlaylistStore;
import net.renbevo.player.music.playlist2.PlaylistPagerFragment;

// Used for adding a song to some playlists
public class SongToPlaylistActivity extends AppCompatActivity
{	
	/**
	 * Copy of PlaylistStore.getPlaylists(), refilled by loadPlaylists. The adapter holds this same
	 * list object, so the list is cleared and refilled rather than replaced.
	 */
	private List<AlbumArt> playlists;
	/**
	 * The session list's own Song instance that matches the intent extra, set in onCreate.
	 */
	private Song song;
	/**
	 * Kept as a field so loadPlaylists can hide it when there are no playlists.
	 */
	private ImageButton saveButton; 
	private SongToPlaylistAdapter playlistAdapter;
	private boolean[] selectedFlags; // This store the false/true value of songs, according to the Playlist list
	private ImageView noPlaylistImage;
	private TextView noPlaylistText;	
	
	/**
	 * Compares names exactly and case-sensitively against the loaded list, so it only knows the
	 * playlists present after the last loadPlaylists. For example, "Rock" and "rock" count as
	 * different names.
	 */
	private boolean containsPlaylist(final String playlistName)
	{
		boolean result = false;
		for (int i = 0; i < playlists.size(); i++)
		{
			if (playlistName.equals(playlists.get(i).getName()))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_song_to_pl);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_back);		
		backButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(final View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				PlaylistPagerFragment.requestRefresh();
				finish();
			}
		});

		saveButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(final View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				List<AlbumArt> selectedPlaylists = getSelectedPlaylists();
				if (selectedPlaylists.size() > 0)
				{
					// addTracks takes a list, so the single song is wrapped once and the same list
					// is reused for every ticked playlist.
					List<Song> tempList = new ArrayList<Song>();					
					tempList.add(song);
					for (int i = 0; i < selectedPlaylists.size(); i++)
					{					
						PlaylistStore.getInstance(SongToPlaylistActivity.this).addTracks(tempList, selectedPlaylists.get(i).getName());
					}						
					
					Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();					
					PlaylistPagerFragment.requestRefresh();
					finish();
				}
				else
				{
					// With nothing ticked, the screen stays open and a centered toast asks for at
					// least one playlist.
					Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_at_least_one_playlist, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}			
			}
		});		
	}
	
	/**
	 * Collects the ticked playlists in list order. The indices line up because loadPlaylists sizes
	 * selectedFlags from the same list.
	 */
	private List<AlbumArt> getSelectedPlaylists()
	{
		List<AlbumArt> aList = new ArrayList<AlbumArt>();		
		for (int i = 0; i < selectedFlags.length; i++)
		{
			if (selectedFlags[i])
				aList.add(playlists.get(i));
		}			
		
		return aList;
	}
	
	private void loadPlaylists()
	{
		// Load Playlist List and Init flag list
		List<AlbumArt> pls = PlaylistStore.getInstance(this).getPlaylists();	
		// Each load makes a fresh all-false array, so reloading after creating a playlist also
		// clears any earlier ticks.
		selectedFlags = new boolean[pls.size()];		
		// The save button is shown only when there is at least one playlist to tick.
		if (pls.size() > 0)
		{
			playlists.clear();
			playlists.addAll(pls);				
			saveButton.setVisibility(View.VISIBLE);
			noPlaylistImage.setVisibility(View.GONE);
			noPlaylistText.setVisibility(View.GONE);
		}
		else
		{
			// With no playlists, the list contents are left unchanged and the empty-state views
			// appear.
			saveButton.setVisibility(View.GONE);
			noPlaylistImage.setVisibility(View.VISIBLE);
			noPlaylistText.setVisibility(View.VISIBLE);
		}
		
		// Reset list
		playlistAdapter.resetChosen();
		playlistAdapter.notifyDataSetChanged();	
	}
	
	private void showNewPlaylistDialog()
	{		
		// Get a Dialogbuilder and setup the dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.add_new_playlist_title);
		
		// Setup EditText field for the dialog
		final EditText nameInput = new EditText(this);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setHint(R.string.add_new_playlist_hint);
		nameInput.setSingleLine();
		nameInput.setPadding(50, 20, 20, 20);
		nameInput.requestFocus();			
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open before the dialog shows. The OK handler, the Cancel handler
		// and the dismiss listener each ask for it to be hidden again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); 
		dialogBuilder.setView(nameInput);
		
		// Setup OK button on the dialog
		dialogBuilder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				String mPlaylistName = nameInput.getText().toString();
				// isEmpty checks length only, so a name made of spaces passes. An empty name shows
				// a toast, and the dialog still closes because the positive button dismisses it.
				if (mPlaylistName.isEmpty())
				{
					Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}		
				else 
				{
					// A new playlist may not take the exact name of the Favorites list
					if (mPlaylistName.equals("Favorites"))
						mPlaylistName = mPlaylistName.toLowerCase();
					
					// The Favorites rename runs first, so typing Favorites checks for and creates
					// "favorites" instead.
					if (containsPlaylist(mPlaylistName))
					{
						Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						// Call store method to store the new Playlist				
						PlaylistStore.getInstance(SongToPlaylistActivity.this).createPlaylist(mPlaylistName);                		
						// Reloading picks up the new playlist and rebuilds the flags, so the new
						// name also counts in the next duplicate check.
						loadPlaylists();						
					}														
				}
				
				imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
			}
		});
		
		// Add onClickListener for the Cancel button
		dialogBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.cancel();
            }
        });	
				
		dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{				
				// The dismiss listener runs however the dialog closes, including back and outside
				// taps. It calls MusicUtils.setKeyboardVisible with false even when neither button
				// was pressed.
				MusicUtils.setKeyboardVisible(SongToPlaylistActivity.this, false);				
			}				
		});
		
		dialogBuilder.show(); // Show dialog		
	}
	
	@Override
	public void onBackPressed() 
	{
		PlaylistPagerFragment.requestRefresh();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		// A null bundle means the superclass restores no earlier state.
		super.onCreate(null);
		setContentView(R.layout.activity_song_to_playlist);

		setupToolbar();
		
		// Title of the chosen song, set as selected
		final TextView choosenSongView = (TextView) findViewById(R.id.tv_song_to_pl_selected);
		choosenSongView.setSelected(true);
		
		// Get intent extra data
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra is a serialized copy. The loop below finds the session song with the same
			// title, artist and path.
			Song tempSong = (Song)intent.getSerializableExtra("SELECTED_SONG");
			// Find the matching song instance in the loaded list
			List<Song> refDatas = (List<Song>)SessionStore.getInstance().get(0);
			// The loop has no break, so if several session songs match, the last one is kept.
			// Without an intent or a match, song stays null.
			for (int i = 0; i < refDatas.size(); i++)
			{
				Song refSong = refDatas.get(i);
				if (tempSong.getTitle().equals(refSong.getTitle()) &&
					tempSong.getArtist().equals(refSong.getArtist()) && 
					tempSong.getPath().equals(refSong.getPath()))
				{
					song = refSong;
				}
			}			
		}		
		choosenSongView.setText(song.getTitle());		
		playlists = new ArrayList<AlbumArt>();
		
		ListView data = (ListView) findViewById(R.id.lv_song_to_pl_data);
		playlistAdapter = new SongToPlaylistAdapter(SongToPlaylistActivity.this, playlists);
		data.setAdapter(playlistAdapter);		
		
		noPlaylistImage = (ImageView) findViewById(R.id.iv_song_to_pl_no_pl);
		noPlaylistText = (TextView) findViewById(R.id.tv_song_to_pl_no_pl);
		
		Button playlistAddButton = (Button) findViewById(R.id.btn_song_to_pl_add_playlist);
		playlistAddButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				v.startAnimation(UiConstants.fadeAnimation);					
				showNewPlaylistDialog();
			}
		});
		
		// Load playlists after the views are set up
		final Handler handler = new Handler();
        handler.post(new Runnable() 
        {  
	        @Override
	        public void run() 
	        {
	        	loadPlaylists();
	        }
        });  	
		
		// Setup listener for the listview
		data.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Flips the tapped row. The flag array and the adapter's chosen state change
				// together, so the playlists that get saved match the ticks on screen.
				if (selectedFlags[position])
				{
					selectedFlags[position] = false;
					playlistAdapter.setChosen(position, false);
				}
				else
				{
					selectedFlags[position] = true;
					playlistAdapter.setChosen(position, true);
				}
				
				// Reset list
				playlistAdapter.notifyDataSetChanged();
			}
		});		
	}	
}
