/*
 * Hosts the artist tab. On start it adds an artist preview list to its layout container under the
 * tag FRAG_ARTIST_PREVIEW. Tapping an artist in that list replaces it with a detail fragment
 * tagged FRAG_ARTIST_DETAIL. The public refresh methods look both fragments up by tag in the same
 * fragment manager and forward the call, skipping any that is not currently attached.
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

public class ArtistContainerFragment extends Fragment {

    /**
     * Page index taken from the PAGE_NO argument in onCreate.
     */
    private int pageNo;

    public static ArtistContainerFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);

        ArtistContainerFragment fragment = new ArtistContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ArtistContainerFragment() {
    }

    public void refreshDetail() {
        // instanceof is false for null, so no separate null check is needed when no detail
        // fragment is attached.
        Fragment f = getFragmentManager().findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (f instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) f).refreshAdapter();
        }
    }

    public void refreshPreview() {
        Fragment f = getFragmentManager().findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (f != null) {
            if (f instanceof ArtistPreviewFragment) {
                ((ArtistPreviewFragment) f).refreshAdapter();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist, container, false);
    }

    /**
     * Unlike refreshPreview and refreshDetail, which only redraw existing rows, this makes the
     * preview re-query its artists and the detail re-query its songs. Each of those reloads is
     * posted and runs later, not inside this call.
     */
    public void refreshAll() {
        FragmentManager fm = getFragmentManager();
        Fragment previewFrag = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (previewFrag != null) {
            if (previewFrag instanceof ArtistPreviewFragment) {
                ArtistPreviewFragment pf = (ArtistPreviewFragment)previewFrag;
                pf.reloadArtists();
            }
        }
        Fragment detailFrag = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (detailFrag != null) {
            if (detailFrag instanceof ArtistDetailFragment) {
                ArtistDetailFragment af = (ArtistDetailFragment)detailFrag;
                af.reloadSongs();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments() is null for an instance made with the bare constructor, so this fragment
        // has to come from newInstance.
        pageNo = bundle.getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Checking the tag first means repeated calls of onStart() add only one preview fragment.
        if (fm.findFragmentByTag("FRAG_ARTIST_PREVIEW") == null) {
            ft.add(R.id.fragment_artist_container, new ArtistPreviewFragment(), "FRAG_ARTIST_PREVIEW");
            ft.commit();
        }
    }
}
