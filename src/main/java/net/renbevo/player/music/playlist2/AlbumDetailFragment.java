/*
 * Lists the songs of one album, named by the SELECTED_ALBUM_TITLE argument, plays a tapped song,
 * and offers deleting the whole album from a toolbar menu. Songs come from MusicQuery.findByAlbum
 * and are copied into trackList, the list handed to the adapter, by a posted main-thread task at
 * start and on refresh. Playback and deletion both go through SessionStore, where slot 0 holds a
 * song list, slot 1 the value read as the play type and slot 2 a SongFilter. The back key, the
 * back button, an album that turns out empty and a finished deletion all leave by clearing the
 * back stack.
 */
package net.renbevo.player.music.playlist2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.adapter.SongAdapter;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.util.SongFileManager;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import net.renbevo.player.music.ui.UiConstants;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;

public class AlbumDetailFragment extends Fragment {
    /**
     * Typed as Object but filled only with Song values, so playTrack and the delete code cast
     * entries back to Song.
     */
    private List<Object> trackList;
    private RecyclerView recyclerView;
    /**
     * Read from the arguments and left null when none were set; used for the album query, the
     * toolbar title and as the source name passed to playback.
     */
    private String albumTitle;
    private SwipeRefreshLayout refreshLayout;
    private SongAdapter adapter;

    public AlbumDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_album_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable and hold focus for its key listener to receive the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean returnVal = true;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // A null name with the inclusive flag pops every back-stack entry,
                        // including the one that opened this fragment. Returning true consumes the
                        // key; any other key returns false and is left to others.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        break;
                    default:
                        returnVal = false;
                }
                return returnVal;
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            albumTitle = args.getString("SELECTED_ALBUM_TITLE");
        }

        setupToolbar();

        // List
        trackList = new ArrayList<>();
        // The adapter is given trackList itself; loadTracks refills that same list object in place
        // and then notifies.
        adapter = new SongAdapter(getActivity(), trackList, 1);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album_detail);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only items of type 0 start playback
                if (MusicUtils.getItemType(trackList, position) == 0) {
                    playTrack(position);
                }
            }
        });

        // Posting defers the first load until after onViewCreated returns, by which time
        // refreshLayout below is assigned, and loadTracks needs it to stop the spinner.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album_detail);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTracks();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album_detail);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.tv_album_detail_title);
        title.setText(albumTitle);

        ImageButton back = (ImageButton) toolbar.findViewById(R.id.ib_album_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        ImageButton more = (ImageButton) toolbar.findViewById(R.id.ib_album_detail_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showMoreMenu(v);
            }
        });
    }

    /**
     * Queued on the main thread like the first load; the pull-to-refresh gesture and
     * AlbumPagerFragment.refreshAll both call it.
     */
    public void reloadTracks() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });
    }

    private void loadTracks() {
        List<Song> result = MusicQuery.findByAlbum(albumTitle);
        // An album with no songs closes this screen. When the fragment has no fragment manager any
        // more, the else branch runs instead and simply empties the list.
        if (result.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            trackList.clear();
            trackList.addAll(result);
            // Sorting runs after the copy, so the adapter shows MusicUtils' order, not the
            // query's.
            MusicUtils.sortSongs(trackList);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    private void showDeleteAlbumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_album)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete all songs in album
                        boolean ok = false;
                        SessionStore store = SessionStore.getInstance();
                        // The session song list; each song whose file is deleted is removed from
                        // it, and the list is stored back after the loop.
                        List<Song> songs = (List<Song>) store.get(0);
                        // Each song is handled on its own, and a failure is swallowed so the rest
                        // are still tried. ok is true only when every song file was deleted, and
                        // decides the toast. A song whose file is still there stays in the list.
                        for (int i = 0; i < trackList.size(); i++) {
                            try {
                                Song song = (Song) trackList.get(i);
                                boolean deleted = SongFileManager.deleteSong(getActivity(), song);
                                // Trace with three songs where only the second fails: ok becomes
                                // true, then false, then stays false. With no songs the loop never
                                // runs and ok stays false.
                                ok = deleted && (i == 0 || ok);
                                if (deleted) {
                                    MusicQuery.removeSong(song, songs);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Stores the trimmed song list back in slot 0.
                        SessionStore.getInstance().put(0, songs);

                        ((MainActivity) getActivity()).markOtherPagesPending(1);

                        // Playlist entries are removed by title and artist, of the songs whose file
                        // is gone, after the session list has been updated.
                        for (int i = 0; i < trackList.size(); i++) {
                            try {
                                Song song = (Song) trackList.get(i);
                                // The file is checked on disk rather than by the earlier result,
                                // so a song whose file was already missing is also removed from
                                // playlists.
                                if (!new File(song.getPath()).exists()) {
                                    MusicQuery.removeFromPlaylists(getActivity(), song);
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        // An empty album never sets ok, so it reports failure.
                        if (ok) {
                            Toast.makeText(getActivity(), R.string.msg_delete_album_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_delete_album_failed, Toast.LENGTH_SHORT).show();
                        }
                        // The screen is left whether or not every file was deleted.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the play type from slot 1 and the selection from slot 2 with no fallback: an empty
     * slot 1 throws when it is unboxed to int. Only a play type of 1 with equal title, artist and
     * path skips starting playback again.
     */
    private void playTrack(int position) {
        MainActivity mainActivity = (MainActivity) getActivity();
        Intent playerIntent = new Intent(mainActivity, PlayerActivity.class);
        Song playSong = (Song) trackList.get(position);
        SessionStore store = SessionStore.getInstance();
        SongFilter filter = (SongFilter) store.get(2);
        int playType = (int) store.get(1);
        // Opens the player directly when the tapped song is the one already selected
        if (playType == 1
                && playSong.getTitle().equals(filter.getTitle())
                && playSong.getArtist().equals(filter.getArtist())
                && playSong.getPath().equals(filter.getPath())
                ) {
            startActivity(playerIntent);
            MusicUtils.setKeyboardVisible(mainActivity, false);
        } else {
            // Records play type 1 in slot 1, then asks the activity to play the song with this
            // album's name as the source.
            store.put(1, 1);
            mainActivity.startPlayback((Song) trackList.get(position), albumTitle, 1);
        }
    }

    private void showMoreMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.ctm_item_album_more, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Deletion is refused while any song of the album matches the current
                    // selection. The loop stops at the first match, and a song that throws is
                    // skipped.
                    case R.id.mi_album_delete:
                        boolean playing = false;
                        for (int i = 0; i < trackList.size(); i++) {
                            try {
                                Song song = (Song) trackList.get(i);
                                playing = MusicQuery.matchesSelection(song.getTitle(),
                                        song.getArtist(),
                                        song.getPath(),
                                        "",
                                        1);
                                if (playing) {
                                    break;
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        // The warning toast is centred; only when no song matched does the
                        // confirmation dialog open.
                        if (playing) {
                            Toast toast = Toast.makeText(getActivity(), R.string.msg_song_playing_song_delete_album, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            showDeleteAlbumDialog();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Force the popup to show menu icons
        try {
            // Reads the helper behind the popup from its private mPopup field by reflection. If
            // the field is missing or of another type, the exception is swallowed and the menu
            // opens without forced icons.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper popupHelper = (MenuPopupHelper) field.get(popup);
            popupHelper.setForceShowIcon(true);
        } catch (Exception ignored) {
        }
        popup.show();
    }

    /**
     * Redraws the current list without querying again, unlike reloadTracks;
     * AlbumPagerFragment.refreshDetail calls it.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }
}
