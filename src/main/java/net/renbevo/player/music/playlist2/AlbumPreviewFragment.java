/*
 * Shows every album found among the songs held in the session store as a three-column grid, and
 * opens an album's detail screen on tap. Albums are built from the session song list, deduplicated
 * by name, given an artist and an artwork URI, then copied into the list shared with the adapter.
 * An empty result shows the placeholder views instead. Loads run as posted main-thread tasks, both
 * at start and on pull-to-refresh or a call from AlbumPagerFragment.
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
import android.support.v7.widget.GridLayoutManager;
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
import net.renbevo.player.music.adapter.AlbumAdapter;
import net.renbevo.player.music.util.MusicQuery;
import net.renbevo.player.music.util.SessionStore;
import net.renbevo.player.music.model.AlbumEntry;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.ItemClickSupport;
import net.renbevo.player.music.ui.MusicUtils;

/**
 * Album screen fragment listing all albums in local device
 */
public class AlbumPreviewFragment extends Fragment {
    private AlbumAdapter adapter;
    /**
     * Typed as Object but filled only with AlbumEntry values, which openAlbum casts back. The
     * adapter receives this same list object, so loads refill it in place.
     */
    private List<Object> albums;
    private SwipeRefreshLayout refreshLayout;
    private ImageView coverImage;
    private TextView emptyText;
    private ViewGroup emptyContainer;

    public AlbumPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_album_preview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums);
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridlm = new GridLayoutManager(getActivity(), 3);
        gridlm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = adapter.getItemViewType(position);

                // An item of view type 1 takes all three columns and any other type takes one, so
                // three ordinary albums share a row.
                if (itemViewType == 1) { // view type 1 spans the whole row
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridlm);
        recyclerView.setAdapter(adapter);
        // These three placeholder views are shown only while no album is found.
        coverImage = (ImageView) getActivity().findViewById(R.id.iv_album_no_album);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_album_no_album);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_album);

        ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only items of type 0 open an album
                if (MusicUtils.getItemType(albums, position) == 0) {
                    openAlbum(position);
                }
            }
        });

        // Deferred so it runs after onViewCreated returns, when refreshLayout below is already
        // assigned; loadAlbums needs it to stop the spinner.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadAlbums();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAlbums();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title is hidden only when an action bar
        // exists.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        final ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_album_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    public void reloadAlbums() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadAlbums();
            }
        });
    }

    private void loadAlbums() {
        List<AlbumEntry> queried = queryAlbums();
        // The list is replaced only when albums were found; otherwise it is emptied and the
        // placeholders shown. MusicUtils.sortAlbums runs after the name sort in queryAlbums, so
        // its order is the one the grid shows.
        if (queried.size() > 0) {
            albums.clear();
            albums.addAll(queried);
            MusicUtils.sortAlbums(albums);
            coverImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albums.clear();
            coverImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Returns an empty list when the session holds no song list or an empty one. Otherwise it
     * makes one entry for each song whose album name is not yet collected, asks MusicQuery for
     * that album's songs to pick an artist, and builds the artwork URI.
     */
    private List<AlbumEntry> queryAlbums() {
        List<AlbumEntry> queried = new ArrayList<>();
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        List<Song> songs = (List<Song>) SessionStore.getInstance().get(0);
        if (songs != null && songs.size() > 0) {
            for (Song song : songs) {
                AlbumEntry item = new AlbumEntry(song.getAlbumId(), song.getAlbum());
                // Albums are deduplicated by name, so the first song seen supplies the album id.
                // The artist is that of the first song found for that album.
                if (!containsAlbum(queried, song.getAlbum())) {
                    List<Song> entries = MusicQuery.findByAlbum(item.getName());
                    if (entries.size() > 0) {
                        item.setArtist(entries.get(0).getArtist());
                    }
                    item.setUri(ContentUris.withAppendedId(artworkUri, item.getId()));
                    queried.add(item);
                }
            }
            // String.compareTo is case-sensitive, so "Zed" sorts before "abbey" because uppercase
            // letters come first.
            Collections.sort(queried, new Comparator<AlbumEntry>() {
                public int compare(AlbumEntry o1, AlbumEntry o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        return queried;
    }

    /**
     * Replaces the grid with the detail fragment in the same container, under the tag
     * AlbumPagerFragment looks for. The back-stack entry lets a pop restore the grid.
     */
    private void openAlbum(int position) {
        AlbumDetailFragment details = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putString("SELECTED_ALBUM_TITLE", ((AlbumEntry) albums.get(position)).getName());
        details.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_album_container, details, "FRAG_ALBUM_DETAIL");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Exact, case-sensitive name match by linear scan; queryAlbums calls it once per song, so the
     * cost grows with songs times albums.
     */
    private boolean containsAlbum(List<AlbumEntry> albums, String name) {
        for (AlbumEntry album : albums) {
            if (name.equals(album.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws without querying again, and also passes the empty-state container to
     * MusicUtils.loadAds.
     */
    public void refreshAdapter() {
        MusicUtils.loadAds(emptyContainer);
        adapter.notifyDataSetChanged();
    }
}
