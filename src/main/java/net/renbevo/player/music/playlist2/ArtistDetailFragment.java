/*
 * Shows the songs of one artist, named by the SELECTED_ARTIST_TITLE argument, in a list with extra
 * items mixed in by MusicUtils.insertAds. onViewCreated wires the toolbar, the list, click
 * handling and swipe refresh, then posts the first load so it runs after the method returns.
 * Tapping a song opens PlayerActivity when it is already the current song of tab 2. Otherwise the
 * tap records tab 2 in SessionStore and asks MainActivity to start playback. The back button, the
 * hardware back key and an empty query all pop the whole back stack, which reverses the
 * transaction that replaced the preview list.
 */
package net.renbevo.player.music.playlist2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.adapter.SongAdapter;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;

public class ArtistDetailFragment extends Fragment {
    private String artistTitle;

    /**
     * Holds Song objects plus whatever insertAds adds, hence List<Object>. The adapter keeps this
     * same instance, so it is cleared and refilled in place rather than reassigned.
     */
    private List<Object> songs;
    private RecyclerView songList;
    private SwipeRefreshLayout refreshLayout;
    private SongAdapter songAdapter;

    public ArtistDetailFragment() {
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist_detail);
        AppCompatActivity ac = (AppCompatActivity) getActivity();
        ac.setSupportActionBar(toolbar);
        ac.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.tv_artist_detail_title);
        title.setText(artistTitle);

        ImageButton back = (ImageButton) toolbar.findViewById(R.id.ib_artist_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
                // not just the top one.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Queries the songs by artist name and leaves this screen when none are found.
     */
    private void loadSongs() {
        List<Song> temp = MusicQuery.findByArtist(artistTitle);
        // If the list is empty and getFragmentManager() is null, the else branch still runs and shows an empty
        // list.
        if (temp.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // Refilling the list the adapter already holds keeps the adapter pointing at current
            // data; notifyDataSetChanged then redraws it.
            songs.clear();
            songs.addAll(temp);
            MusicUtils.insertAds(songs);
            songAdapter.notifyDataSetChanged();
            // Stops the swipe spinner, both after a pull and after the first load.
            refreshLayout.setRefreshing(false);
        }
    }

    private void playSong(int clickPosition) {
        MainActivity parent = (MainActivity)getActivity();

        // clickPosition indexes the mixed list; the cast relies on the click listener passing only
        // positions of type 0.
        Song choosedSong = (Song) songs.get(clickPosition);
        SongFilter filter = (SongFilter)SessionStore.getInstance().get(2);

        // The unboxing cast needs SessionStore key 1 to hold an Integer.
        int currentTab = (int)SessionStore.getInstance().get(1);
        // The && chain short-circuits, so filter is dereferenced only when the stored tab is 2.
        // Example: stored tab 2 and the same title, artist and path means only the player screen
        // opens; any difference restarts playback.
        if (currentTab == 2
                && choosedSong.getTitle().equals(filter.getTitle())
                && choosedSong.getArtist().equals(filter.getArtist())
                && choosedSong.getPath().equals(filter.getPath())) {
            Intent intent = new Intent(parent, PlayerActivity.class);
            startActivity(intent);
            MusicUtils.setKeyboardVisible(parent, false);
        } else {
            int selectedTab = 2;
            SessionStore.getInstance().put(1, selectedTab);
            parent.startPlayback((Song)songs.get(clickPosition), artistTitle, selectedTab);
        }
    }
    /**
     * Redraws the current rows without re-querying songs.
     */
    public void refreshAdapter() {
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_detail, container, false);
    }

    public void reloadSongs() {
        // new Handler() binds to the calling thread's looper, so loadSongs runs in a later message
        // instead of inline.
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run () {
                loadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setFocusableInTouchMode(true);
        // The view needs focus for its key listener to receive the back key.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                } else {
                    return false;
                }
            }
        });

        Bundle bundle = getArguments();
        // Without arguments artistTitle stays null.
        if (bundle != null) {
            artistTitle = bundle.getString("SELECTED_ARTIST_TITLE");
        }

        setupToolbar();

        songs = new ArrayList<>();
        int pageIndexAsArtist = 2;
        songAdapter = new SongAdapter(getActivity(), songs, pageIndexAsArtist);
        songList = (RecyclerView) getActivity().findViewById(R.id.rv_artist_detail);
        songList.setAdapter(songAdapter);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        songList.addItemDecoration(itemDecoration);

        ItemClickSupport.attach(songList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only items of type 0 start playback
                if (MusicUtils.getItemType(songs, position) == 0) {
                    ArtistDetailFragment.this.playSong(position);
                }
            }
        });

        // Posted rather than called because loadSongs uses refreshLayout, which is only assigned
        // below. The posted run comes after this method returns.
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSongs();
            }
        });
    }
}
