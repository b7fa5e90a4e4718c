/*
 * Builds an artist list from the player's song list held in SessionStore key 0. It makes one entry
 * per distinct artist name, uses the album-art URI of that artist's first song, and sorts the
 * entries by name. The entries, plus items from MusicUtils.insertAds, fill a list the adapter
 * shares; with no artists the empty-state image, text and ad container are shown instead. Tapping
 * an artist replaces this fragment with an ArtistDetailFragment in the same container and puts the
 * change on the back stack. The first load and every swipe refresh go through a posted Handler
 * message.
 */
package net.renbevo.player.music.playlist2;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.activities.SettingsActivity;
import net.renbevo.player.music.adapter.ArtistAdapter;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.ArtistEntry;
import net.renbevo.player.music.model.Song;
import android.support.v7.widget.DividerItemDecoration;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;

public class ArtistPreviewFragment extends Fragment {

    /**
     * Shared with artistAdapter and refilled in place by loadArtists, so it can hold ArtistEntry
     * objects and inserted ad items.
     */
    private List<Object> artists;

    private RecyclerView artistList;
    private SwipeRefreshLayout refreshLayout;
    private ArtistAdapter artistAdapter;

    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyAdsContainer;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist);
        AppCompatActivity ac = (AppCompatActivity) getActivity();
        ac.setSupportActionBar(toolbar);
        // The null check keeps the toolbar setup from throwing when getSupportActionBar() returns null.
        if (ac.getSupportActionBar() != null) {
            ac.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // This toolbar button opens SettingsActivity.
        ImageButton addPlaylist = (ImageButton) toolbar.findViewById(R.id.ib_artist_settings);
        addPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadArtists() {
        List<ArtistEntry> temp = queryArtists();
        // Both branches end with notifyDataSetChanged and stopping the spinner. An empty library
        // therefore clears old rows and still ends a pull-to-refresh.
        if (temp.size() > 0) {
            artists.clear();
            artists.addAll(temp);
            MusicUtils.insertAds(artists);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            artists.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }
        artistAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private List<ArtistEntry> queryArtists() {
        List<ArtistEntry> data = new ArrayList<>();
        Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
        List<Song> songs = (List<Song>)SessionStore.getInstance().get(0);
        if (songs != null && songs.size() > 0) {
            for (Song song : songs) {
                // An entry is made for every song but kept only for the first song of each artist
                // name, so that song's album id picks the artwork. Example: songs A (album 5), B
                // (album 7) and A (album 9) give A with album 5 and B with album 7.
                ArtistEntry item = new ArtistEntry(song.getAlbumId(), song.getArtist());
                if (!containsArtist(data, song.getArtist())) {
                    item.setUri(ContentUris.withAppendedId(ALBUM_ART_URI, item.getId()));
                    data.add(item);
                }
            }
            // String.compareTo orders by UTF-16 code units, so uppercase names sort before
            // lowercase ones, for example "Zed" before "abba".
            Collections.sort(data, new Comparator<ArtistEntry>() {
                public int compare(ArtistEntry lhs, ArtistEntry rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        // An empty list comes back when the stored song list is null or empty.
        return data;
    }

    private void openArtist(int position) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        // The cast relies on the click listener passing only positions of type 0.
        args.putString("SELECTED_ARTIST_TITLE", ((ArtistEntry) artists.get(position)).getName());
        fragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes this preview from the container; addToBackStack lets a back-stack pop
        // reverse it. The tag is how ArtistContainerFragment finds the detail.
        ft.replace(R.id.fragment_artist_container, fragment, "FRAG_ARTIST_DETAIL");
        ft.addToBackStack(null);
        ft.commit();
    }

    public ArtistPreviewFragment() {

    }

    /**
     * Linear scan on exact, case-sensitive names, so building the list costs songs times artists
     * comparisons.
     */
    private boolean containsArtist(List<ArtistEntry> data, String title) {
        for (ArtistEntry entry : data) {
            if (title.equals(entry.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the ads in the empty-state container, then redraws rows without re-querying artists.
     */
    public void refreshAdapter() {
        MusicUtils.loadAds(emptyAdsContainer);
        artistAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_preview, container, false);
    }

    /**
     * ArtistContainerFragment.refreshAll calls this. The reload runs in a later message on the
     * calling thread's looper.
     */
    public void reloadArtists() {
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run () {
                loadArtists();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists);
        // Views are looked up by id through the activity's view tree.
        artistList = (RecyclerView) getActivity().findViewById(R.id.rv_artist);
        artistList.setAdapter(artistAdapter);
        artistList.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        artistList.addItemDecoration(itemDecoration);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_artist_no_artist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_artist_no_artist);
        emptyAdsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_artist);

        ItemClickSupport.attach(artistList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only items of type 0 open the artist
                if (MusicUtils.getItemType(artists, position) == 0) {
                    ArtistPreviewFragment.this.openArtist(position);
                }
            }
        });

        // Posted so loadArtists runs after this method returns. By then refreshLayout below and
        // the empty-state views above are assigned, and it uses all of them.
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadArtists();
            }
        });
    }
}
