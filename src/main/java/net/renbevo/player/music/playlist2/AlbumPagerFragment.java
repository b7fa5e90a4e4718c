/*
 * Hosts the album screen: on start it puts the album grid into its container, and the grid later
 * swaps in an album's detail fragment in that same container. Both children are found by tag in
 * the host's fragment manager, so each refresh method reaches whichever child exists and skips the
 * other.
 */
package net.renbevo.player.music.playlist2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renbevo.player.music.R;

/**
 * Pager fragment containing both Album Preview and Album Detail
 */
public class AlbumPagerFragment extends Fragment {
    private int pageNo;

    public AlbumPagerFragment() {
    }

    /**
     * @param pageNo Fragment's page number
     * @return Created fragment object
     */
    public static AlbumPagerFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        AlbumPagerFragment fragment = new AlbumPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Needs the arguments set by newInstance; built through the bare constructor with no
        // arguments, getArguments returns null and this line throws.
        pageNo = args.getInt("PAGE_NO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
        // Looking the grid up by tag first keeps a repeated onStart, or restored fragments, from
        // adding a second grid on top of the first.
        if (preview == null) {
            preview = new AlbumPreviewFragment();
            transaction.add(R.id.fragment_album_container, preview, "FRAG_ALBUM_PREVIEW");
            transaction.commit();
        }
    }

    /**
     * Both children query their data again, each on a posted main-thread task; refreshPreview and
     * refreshDetail only redraw what is already loaded.
     */
    public void refreshAll() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
        if (preview != null && preview instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) preview).reloadAlbums();
        }
        Fragment albumDetail = fragmentManager.findFragmentByTag("FRAG_ALBUM_DETAIL");
        if (albumDetail != null && albumDetail instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) albumDetail).reloadTracks();
        }
    }

    public void refreshPreview() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment preview = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
        if (preview != null && preview instanceof AlbumPreviewFragment) {
            ((AlbumPreviewFragment) preview).refreshAdapter();
        }
    }

    public void refreshDetail() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment albumDetail = fragmentManager.findFragmentByTag("FRAG_ALBUM_DETAIL");
        // instanceof is false for null, so a missing detail fragment is skipped without a separate
        // null check.
        if (albumDetail instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) albumDetail).refreshAdapter();
        }
    }
}
