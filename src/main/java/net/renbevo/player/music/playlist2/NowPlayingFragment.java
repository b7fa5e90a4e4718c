/*
 * Shows the current song's cover, which can spin, and manages an ad view over it. setSong and
 * setSpinning may be called before the view exists: the song and the wanted spin state are kept
 * and applied in onViewCreated, which then calls showAd. showAd picks its path from coverLoaded.
 * With a decoded cover, the ad starts hidden and a CountDownTimer over the song's duration toggles
 * it. Without one, the ad is loaded and shown after one second. The close button, visible once an
 * ad loads, hides the ad and stops the timer; onDestroyView drops the pending delayed ad and the
 * timer.
 */
package net.renbevo.player.music.playlist2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.Song;
import net.renbevo.player.music.ui.BitmapUtils;
import net.renbevo.player.music.ui.UiConstants;

public class NowPlayingFragment extends Fragment {

    /**
     * Title of the song whose cover was last drawn. updateCover does nothing while the title is
     * unchanged, so two songs sharing a title keep the first cover.
     */
    private String lastSongKey = null;
    private ImageView coverImage;
    private RotateAnimation spinAnimation;
    private Song song;
    private Context context;
    private NativeExpressAdView adView;
    private TextView closeAdsButton;
    private CountDownTimer adTimer;
    /**
     * True only when a bitmap was decoded for the current song.
     */
    private boolean coverLoaded;
    /**
     * Bound to the looper of the thread that creates the fragment. It carries the delayed ad
     * runnable that onDestroyView removes.
     */
    private final Handler handler = new Handler();

    /**
     * Spin state requested while coverImage was still null.
     */
    private boolean spinPending;

    public NowPlayingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_playing_player, container, false);

        // One full turn around the image's centre every 30000 ms, repeated forever at constant
        // speed.
        spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(30000);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());

        return root;
    }

    public void showAd() {
        // With a cover the ad starts invisible and the timer shows it at its next 3-second mark.
        // Without one the ad appears after 1000 ms, and any running timer is cancelled so nothing
        // hides it again until closed.
        if (coverLoaded) {
            adView.setVisibility(View.INVISIBLE);
            startAdTimer(adView);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(UiConstants.adRequest);
                }
            }, 1000);

            if (adTimer != null) {
                adTimer.cancel();
                adTimer = null;
            }
        }
    }

    public void setSong(Context context, Song song) {
        this.context = context;
        this.song = song;
        if (coverImage != null) {
            updateCover();
        }
    }

    private void updateCover() {
        if (song != null) {
            String currentSongKey = song.getTitle();
            // Example: setting a song whose title equals lastSongKey leaves the image and
            // coverLoaded exactly as they were.
            if (lastSongKey == null || !lastSongKey.equals(currentSongKey)) {
                lastSongKey = currentSongKey;

                if (song.getArt() != null) {
                    // The dp_big_image_size dimension, converted to pixels, is passed as both
                    // target width and height.
                    int targetSize = (int) getActivity().getResources().getDimension(R.dimen.dp_big_image_size);
                    Bitmap cover = BitmapUtils.decodeSampledBitmap(song.getArt(), targetSize, targetSize);
                    // A null decode falls back to the default image and counts as having no cover.
                    if (cover != null) {
                        coverImage.setImageBitmap(cover);
                        coverLoaded = true;
                    } else {
                        coverImage.setImageResource(R.drawable.ic_img_song_default_big);
                        coverLoaded = false;
                    }
                } else {
                    coverImage.setImageResource(R.drawable.ic_img_song_default_big);
                    coverLoaded = false;
                }
            }
        } else {
            // A null song shows the default image and clears coverLoaded.
            coverImage.setImageResource(R.drawable.ic_img_song_default_big);
            coverLoaded = false;
        }
    }

    private void hideAds() {
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        // The close button is hidden too; only the ad listener shows it again, when a new ad
        // loads.
        closeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Over the song's duration, shows the ad every 3 seconds and hides it every 12 seconds.
     */
    private void startAdTimer(final NativeExpressAdView adView) {
        // getDuration must be a decimal string, used as the timer length in milliseconds. A
        // non-numeric value throws NumberFormatException here.
        final long duration = Long.parseLong(song.getDuration());
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        // Any earlier timer is cancelled first so only one runs; this one ticks every 1000 ms.
        adTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down.
                long currentSeconds = millisUntilFinished / 1000;
                if (currentSeconds % 3 == 0) {
                    if (adView.getVisibility() != View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                        adView.loadAd(UiConstants.adRequest);
                    }
                }
                // Every multiple of 12 is also a multiple of 3, so on such a tick the ad may be
                // shown and then hidden in the same call. Example: at 24 s left it ends hidden, at
                // 21 s it shows, and at 12 s it is hidden again.
                if (currentSeconds % 12 == 0) {
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.INVISIBLE);
                        closeAdsButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Clearing the field lets later calls see that no timer is running.
                adTimer.cancel();
                adTimer = null;
            }
        }.start();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverImage = (ImageView)getActivity().findViewById(R.id.iv_song_avatar);
        adView = (NativeExpressAdView)getActivity().findViewById(R.id.nav_ads);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The close button is offered only once an ad has actually loaded.
                closeAdsButton.setVisibility(View.VISIBLE);
            }
        });
        closeAdsButton = (TextView) getActivity().findViewById(R.id.tv_close_ads);
        closeAdsButton.setVisibility(View.GONE);
        closeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAds();
            }
        });

        // updateCover must run before showAd, because showAd reads the coverLoaded flag that
        // updateCover sets. A new view has no cover yet, so the last key is cleared first.
        lastSongKey = null;
        updateCover();
        setSpinning(spinPending);
        showAd();
    }

    /**
     * The delayed ad and the ad timer end with the view; onViewCreated starts them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, including the delayed ad posted
        // by showAd.
        handler.removeCallbacksAndMessages(null);
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
    }

    public void setSpinning(boolean spin) {
        // Without a view the request is stored in spinPending for onViewCreated to apply.
        if (coverImage != null) {
            if (spin) {
                coverImage.startAnimation(spinAnimation);
            } else {
                coverImage.clearAnimation();
            }
        } else {
            spinPending = spin;
        }
    }
}
