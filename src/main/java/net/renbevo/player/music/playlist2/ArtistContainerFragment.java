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
 * Hosts the artist preview and detail screens in R.id.fragment_artist_container and finds them
 * again by tag. These tag strings must match the ones used when the fragments are added.
 */
public class ArtistContainerFragment extends Fragment {

    private int pageNo;

    public static ArtistContainerFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);

        ArtistContainerFragment fragment = new ArtistContainerFragment();
        fragment.g(args);
        return fragment;
    }

    public ArtistContainerFragment() {
    }

    public void refreshDetail() {
        // The instanceof check also rejects a null lookup result.
        Fragment f = j().a("FRAG_ARTIST_DETAIL");
        if (f instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) f).refreshAdapter();
        }
    }

    public void refreshPreview() {
        Fragment f = j().a("FRAG_ARTIST_PREVIEW");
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
     * Each reload is posted, so new data shows up only after this method returns.
     */
    public void refreshAll() {
        FragmentManager fm = j();
        Fragment previewFrag = fm.a("FRAG_ARTIST_PREVIEW");
        if (previewFrag != null) {
            if (previewFrag instanceof ArtistPreviewFragment) {
                ArtistPreviewFragment pf = (ArtistPreviewFragment)previewFrag;
                pf.reloadArtists();
            }
        }
        Fragment detailFrag = fm.a("FRAG_ARTIST_DETAIL");
        if (detailFrag != null) {
            if (detailFrag instanceof ArtistDetailFragment) {
                ArtistDetailFragment af = (ArtistDetailFragment)detailFrag;
                af.reloadSongs();
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        Bundle bundle = g();
        pageNo = bundle.getInt("PAGE_NO");
    }

    @Override
    public void c() {
        super.c();

        FragmentManager fm = j();
        FragmentTransaction ft = fm.a();

        // Checking the tag first means repeated calls of c() add only one preview fragment.
        if (fm.a("FRAG_ARTIST_PREVIEW") == null) {
            ft.a(R.id.fragment_artist_container, new ArtistPreviewFragment(), "FRAG_ARTIST_PREVIEW");
            ft.a();
        }
    }
}
