/*
 * Shows the songs of the "Favorites" playlist from PlaylistStore, after pruning favorites that are
 * missing from the player's song list in SessionStore key 0. Loaded songs, plus items from
 * MusicUtils.insertAds, fill a list the PlaylistDetailAdapter shares; an empty result shows the
 * empty-state views and ad container instead. Tapping a song opens PlayerActivity when it is
 * already the current song of tab 3. Otherwise the tap records tab 3 and asks MainActivity to
 * start playback from "Favorites". Loads run as posted Handler messages: once after the view is
 * created, on each swipe refresh, and in onResume after markForReload has set the static flag.
 */
package net.renbevo.player.music.playlist2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.MainActivity;
import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.PlayerActivity;
import net.renbevo.player.music.activities.PlaylistAddSongActivity;
import net.renbevo.player.music.activities.SettingsActivity;
import net.renbevo.player.music.adapter.PlaylistDetailAdapter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.model.SongFilter;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;
import net.renbevo.player.music.ui.UiConstants;
import net.renbevo.player.music.playlist.PlaylistStore;

public class FavoriteFragment extends Fragment {
    /**
     * Page index taken from the PAGE_NO argument in onCreate.
     */
    private int pageNo;

    /**
     * Shared with songAdapter and refilled in place, so it can hold Song objects and inserted ad
     * items.
     */
    private List<Object> songs;
    private RecyclerView songList;
    private SwipeRefreshLayout refreshLayout;
    private PlaylistDetailAdapter songAdapter;

    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyAdsContainer;

    /**
     * Static, so callers with no instance at hand can ask for a reload. The flag is shared by all
     * instances and takes effect on the next onResume() of whichever instance gets there first.
     */
    public static void markForReload() {
        shouldReload = true;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_favorite);
        AppCompatActivity ac = (AppCompatActivity) getActivity();
        ac.setSupportActionBar(toolbar);
        ac.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton addSongs = (ImageButton)toolbar.findViewById(R.id.ib_favorite_add);
        addSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // The title sent is the same playlist name this class reads from PlaylistStore.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", "Favorites");
                intent.putExtra("IS_ADDING_TO_FAVORITE", true);
                startActivity(intent);
            }
        });

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_favorite_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadSongs() {
        List<Song> temp = queryFavorites();
        // Both branches end with notifyDataSetChanged and stopping the spinner. An empty result
        // therefore clears old rows and still ends a pull-to-refresh.
        if (temp.size() > 0) {
            songs.clear();
            songs.addAll(temp);
            MusicUtils.insertAds(songs);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }
        songAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Returns the favorites, first dropping those that are no longer in the player's song list.
     */
    private List<Song> queryFavorites() {
        List<Song> favorites = PlaylistStore.getInstance(getActivity()).getTracks("Favorites");
        if (favorites.size() > 0) {
            boolean isChanged = false;
            List<Song> playerList = (List<Song>)SessionStore.getInstance().get(0);
            // The loop never removes from favorites itself; it only calls deleteTrack with the
            // song's title. Example: favorites X and Y with only X in the player list means Y is
            // deleted and the re-read returns just X.
            for (int i = 0; i < favorites.size(); i++) {
                Song srcItem = favorites.get(i);
                if (!containsSong(srcItem, playerList)) {
                    isChanged = true;
                    PlaylistStore.getInstance(getActivity()).deleteTrack(srcItem.getTitle(), "Favorites");
                }
            }
            // isChanged skips a second store read when nothing was deleted.
            if (isChanged) {
                favorites = PlaylistStore.getInstance(getActivity()).getTracks("Favorites");
            }
        }
        return favorites;
    }

    public static FavoriteFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);

        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A favorite counts as present only when title, artist and path all equal those of some player
     * song. playSong compares against the current SongFilter with the same three fields.
     */
    private boolean containsSong(Song item, List<Song> playerList) {
        for (int i = 0; i < playerList.size(); i++) {
            Song gItem = playerList.get(i);
            if (item.getTitle().equals(gItem.getTitle()) && item.getArtist().equals(gItem.getArtist()) && item.getPath().equals(gItem.getPath())) {
                return true;
            }
        }
        return false;
    }

    private void playSong(int clickPosition) {
        MainActivity parent = (MainActivity)getActivity();

        // clickPosition indexes the mixed list; the cast relies on the click listener passing only
        // positions of type 0.
        Song choosedSong = (Song) songs.get(clickPosition);
        SongFilter filter = (SongFilter)SessionStore.getInstance().get(2);

        // Key 1 must hold an Integer for the unboxing cast. The && chain reads filter only when
        // the stored tab is 3, for example, same tab and same three fields means just opening the
        // player.
        int currentTab = (int)SessionStore.getInstance().get(1);
        if (currentTab == 3
                && choosedSong.getTitle().equals(filter.getTitle())
                && choosedSong.getArtist().equals(filter.getArtist())
                && choosedSong.getPath().equals(filter.getPath())) {
            Intent intent = new Intent(parent, PlayerActivity.class);
            startActivity(intent);
            MusicUtils.setKeyboardVisible(parent, false);
        } else {
            int selectedTab = 3;
            SessionStore.getInstance().put(1, selectedTab);
            // Key 1 is set to 3 before playback starts, with "Favorites" passed as the source
            // name.
            parent.startPlayback((Song)songs.get(clickPosition), "Favorites", selectedTab);
        }
    }


    // set through markForReload(), consumed in onResume()
    private static boolean shouldReload = false;
    public FavoriteFragment() {
    }

    /**
     * Redraws existing rows without querying the store.
     */
    public void refreshAdapter() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads ads into the empty-state container before redrawing the list.
     */
    public void loadAds() {
        MusicUtils.loadAds(emptyAdsContainer);
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_favorite, container, false);
    }

    public void reloadSongs() {
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments() is null unless the fragment came from newInstance.
        pageNo = bundle.getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        songs = new ArrayList<>();
        // The adapter gets this fragment and the playlist name along with the shared list.
        songAdapter = new PlaylistDetailAdapter(getActivity(), this, songs, "Favorites");
        songList = (RecyclerView) getActivity().findViewById(R.id.rv_favorite);
        songList.setAdapter(songAdapter);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        songList.addItemDecoration(itemDecoration);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_favorite_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_favorite_no_song);
        emptyAdsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_favorite);

        ItemClickSupport.attach(songList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only items of type 0 start playback
                if (MusicUtils.getItemType(songs, position) == 0) {
                    FavoriteFragment.this.playSong(position);
                }
            }
        });

        // Posted so loadSongs runs after this method returns, when refreshLayout and the
        // empty-state views are assigned.
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_favorite);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSongs();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared as soon as the reload is posted, so a later resume without a new
        // markForReload does not reload again.
        if (shouldReload) {
            reloadSongs();
            shouldReload = false;
        }
    }
}
