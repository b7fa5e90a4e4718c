/*
 * Shows the stored playlists as a list and lets the user create a playlist or open one. Each load
 * reads every playlist from PlaylistStore, gives each one a cover from its first track that has
 * art, and copies the result into one list shared with PlaylistAdapter. Ad entries are then mixed
 * into that list, so list code must cope with items that are not AlbumArt. Toggling empty-state
 * views, swipe-to-refresh, creation from a dialog and the public refresh methods all end in the
 * same adapter notification. Tapping an item swaps in PlaylistDetailFragment, keyed by the
 * playlist name.
 */
package net.renbevo.player.music.playlist2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.SettingsActivity;
import net.renbevo.player.music.adapter.PlaylistAdapter;
import net.renbevo.player.music.model.AlbumArt;
import net.renbevo.player.music.model.Song;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;
import net.renbevo.player.music.playlist.PlaylistStore;

public class PlaylistFragment extends Fragment {

    private PlaylistAdapter adapter;
    /**
     * Created once in onViewCreated and handed to the adapter, so loads refill it in place and
     * never replace it. Holds AlbumArt playlists plus whatever MusicUtils.insertAds adds.
     */
    private List<Object> playlists;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private ImageView emptyIcon;
    private TextView emptyText;
    /**
     * Shown only when there are no playlists; refreshAdsContainer fills it.
     */
    private ViewGroup adsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup toolbar
        setupToolbar();

        playlists = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), this, playlists);

        // Setup playlist recycler view
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_playlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Views shown when there are no playlists
        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_playlist_no_playlist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_playlist_no_playlist);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_playlist);

        // Setup click listener
        ItemClickSupport.attach(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // Only items of type 0 open the playlist detail
                        if (MusicUtils.getItemType(playlists, position) == 0) openPlaylistDetail(position);
                    }
                }
        );

        // Load music data
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });

        // Setup swipe to refresh
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_playlist);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPlaylists();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_playlist);
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        compatActivity.setSupportActionBar(toolbar);
        // The layout's own buttons stand in for the title, so the default action-bar title is
        // turned off.
        if (compatActivity.getSupportActionBar() != null) compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton addNewPlaylist = (ImageButton) toolbar.findViewById(R.id.ib_playlist_add_new_playlist);
        addNewPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showNewPlaylistDialog();
            }
        });

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_playlist_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
    }

    /**
     * For callers that changed items already in the list and need only a redraw, without reading
     * the store again.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void refreshAdsContainer() {
        MusicUtils.loadAds(adsContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the load to the main thread's queue, as in onViewCreated, rather than running it
     * inside the refresh callback.
     */
    public void reloadPlaylists() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });
    }

    private void loadPlaylists() {
        List<AlbumArt> loadedPlaylists = PlaylistStore.getInstance(getActivity()).getPlaylists();
        loadTrackCovers(loadedPlaylists);
        // On a non-empty result the list is cleared and refilled in the same instance the adapter
        // holds, then ads are inserted among the playlists.
        if (loadedPlaylists.size() > 0) {
            playlists.clear();
            playlists.addAll(loadedPlaylists);
            MusicUtils.insertAds(playlists);

            // Hide initial text
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            // With no playlists the list is emptied and no ads are inserted into it; the separate
            // empty-state ad container is shown instead.
            playlists.clear();

            // Show initial text
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Stops the swipe spinner whether the load came from a swipe or not.
        swipeRefresh.setRefreshing(false);
    }

    private void showNewPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown forcibly here; each button handler and the dismiss listener hide
        // it again, so every way out of the dialog closes it.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(input);
        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newPlaylistName = input.getText().toString();
                // An empty name only shows a toast; the dialog still closes, so the user must
                // reopen it to try again.
                if (newPlaylistName.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Only the exact string "Favorites" is changed, to "favorites", before the
                    // existence check and creation; other casings pass through unchanged.
                    if (newPlaylistName.equals("Favorites"))
                        newPlaylistName = newPlaylistName.toLowerCase();
                    // Checked against the in-memory list from the last load, not against the
                    // store.
                    if (playlistExists(newPlaylistName)) {
                        Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        PlaylistStore.getInstance(getActivity()).createPlaylist(newPlaylistName);
                        // Reloads at once so the new playlist shows without a swipe.
                        loadPlaylists();
                        Toast.makeText(getActivity(), R.string.msg_playlist_create_ok, Toast.LENGTH_SHORT).show();
                    }
                }
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MusicUtils.setKeyboardVisible(getActivity(), false);
            }
        });
        builder.show();
    }


    /**
     * The position must point at an AlbumArt entry, which the click listener ensures by checking
     * the item type.
     */
    private void openPlaylistDetail(int position) {
        PlaylistDetailFragment playlistDetailFragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putString("SELECTED_PLAYLIST_TITLE",
                ((AlbumArt) playlists.get(position)).getName());
        playlistDetailFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_playlist_container, playlistDetailFragment, "FRAG_PLAYLIST_DETAIL");
        // Adding to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Get a non-null cover for each playlist
    private void loadTrackCovers(List<AlbumArt> playlists) {
        // For each playlist, the first track with non-null art supplies both the cover bytes and
        // the bitmap, and the search stops there; a playlist whose tracks have no art keeps its
        // existing cover. This reads the store once per playlist.
        for (int i = 0; i < playlists.size(); i++) {
            AlbumArt playlist = playlists.get(i);
            List<Song> playlistTracks = PlaylistStore.getInstance(getActivity()).getTracks(playlist.getName());
            for (Song song : playlistTracks) {
                byte[] cover = song.getArt();
                if (cover != null) {
                    playlist.setData(cover);
                    playlist.setBitmap(song.getBitmap());
                    break;
                }
            }
        }
    }

    /**
     * Matching is exact and case-sensitive; an entry whose cast to AlbumArt throws is ignored.
     */
    private boolean playlistExists(String playlistName) {
        for (int i = 0; i < playlists.size(); i++) {
            try {
                if (playlistName.equals(((AlbumArt) playlists.get(i)).getName())) return true;
            } catch (Exception e) {
                // Entries that are not playlists are skipped
            }
        }
        return false;
    }
}
