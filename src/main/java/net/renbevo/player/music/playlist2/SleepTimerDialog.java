/*
 * Dialog that sets a sleep timer from 0 to 120 minutes and shows a live mm:ss countdown. The end
 * time itself lives with the TimerCallback owner as an elapsedRealtime value, with 0 meaning no
 * timer. This dialog only writes it when the user acts and reads it back in onStart. The countdown
 * is kept only for display: a Handler runnable ticks once per second between onStart and onStop
 * and is rebuilt from the stored end time each time the dialog starts. setCallback must be called
 * before the dialog is shown, because the listeners and onStart call the callback without a null
 * check.
 */
package net.renbevo.player.music.playlist2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import net.renbevo.player.music.R;

public class SleepTimerDialog extends DialogFragment {
    private Handler handler = new Handler();
    private TimerCallback callback;
    private SeekBar timerSeekBar;
    private TextView timerText;
    /**
     * Milliseconds the on-screen countdown still shows; reset to 0 when the countdown is
     * cancelled.
     */
    long remainingMillis = 0L;
    /**
     * True while tick is scheduled; cancelTimer only acts when it is set.
     */
    boolean running = false;

    /**
     * Converts a duration to an absolute end on the elapsedRealtime clock, e.g. 30 minutes gives
     * now + 1,800,000 ms. With the seek bar max of 120 the int product is at most 7,200,000.
     */
    private long minutesToEndTime(int minutes) {
        return SystemClock.elapsedRealtime() + minutes * 60 * 1000;
    }

    /**
     * Stops only the display countdown; callers clear the stored end time separately where needed.
     */
    private void cancelTimer() {
        if (running) {
            handler.removeCallbacks(tick);
            running = false;
            remainingMillis = 0L;
        }
    }

    private void startCountdown(long delayMillis) {
        remainingMillis = delayMillis;
        running = true;
        handler.post(tick);
    }

    /**
     * Subtracts before drawing, so the first run, posted at once, already shows one second less:
     * starting at 90,000 it shows 89,000 as "01:29" with progress 1. It reschedules itself every
     * second until the value reaches 0 or below.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainingMillis -= 1000L;
            timerSeekBar.setProgress((int) (remainingMillis / 60000L));
            timerText.setText(formatRemaining(remainingMillis));
            if (remainingMillis <= 0L) {
                timerText.setText(R.string.default_position);
                running = false;
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Whole minutes and leftover seconds, e.g. 125,000 ms gives "02:05".
     */
    private String formatRemaining(long millis) {
        long minutes = millis / 60000L;
        long seconds = (millis / 1000L) % 60L;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public void setCallback(TimerCallback c) {
        callback = c;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_stop_timer, null);

        timerSeekBar = (SeekBar) v.findViewById(R.id.sb_timer);
        timerSeekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        timerSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        // Progress is in minutes, so the longest timer is two hours.
        timerSeekBar.setMax(120);
        timerText = (TextView) v.findViewById(R.id.tv_timer);

        final RelativeLayout timerLayout = (RelativeLayout) v.findViewById(R.id.rl_timer);
        Switch swIsTimerOn = (Switch) v.findViewById(R.id.sw_duration);
        swIsTimerOn.getThumbDrawable().
                setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        swIsTimerOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timerText.setText(R.string.default_position);
                if (isChecked) {
                    timerLayout.setVisibility(View.VISIBLE);
                    timerSeekBar.setProgress(0);
                } else {
                    // Turning the switch off clears the stored end time as well as the display
                    // countdown.
                    callback.setEndTime(0L);
                    timerLayout.setVisibility(View.GONE);
                    cancelTimer();
                }
            }

        });

        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    timerText.setText(R.string.default_position);
                } else {
                    timerText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any drag clears the stored timer first; a new one is set only when the drag
                // ends.
                callback.setEndTime(0L);
                cancelTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int minutes = seekBar.getProgress();

                // Zero minutes means no timer.
                if (minutes == 0) {
                    callback.setEndTime(0L);
                } else {
                    callback.setEndTime(minutesToEndTime(minutes));
                    // The countdown starts from the full minute value, not from the end time just
                    // stored.
                    startCountdown(minutes * 60 * 1000);
                }
                timerText.setText(String.valueOf(minutes));
            }
        });

        builder.setView(v).setCancelable(false);
        return builder.create();
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the display from the callback's stored end time, so a timer set earlier resumes
        // with the correct remaining time.
        restoreTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops ticks while the dialog is not visible; the stored end time stays and is read again
        // in onStart.
        cancelTimer();
    }

    private void restoreTimer() {
        long remaining = getRemainingMillis();
        // The seek bar shows whole remaining minutes; the text shows minutes and seconds.
        timerSeekBar.setProgress((int) remaining / 60000);
        timerText.setText(formatRemaining(remaining));
        if (remaining > 0L) {
            startCountdown(remaining);
        }
    }

    /**
     * Returns 0 when no timer is stored or its end time has already passed; otherwise the
     * milliseconds from now until the end.
     */
    private long getRemainingMillis() {
        long end = callback.getEndTime();
        if (end > 0L) {
            long remaining = end - SystemClock.elapsedRealtime();
            return remaining > 0L ? remaining : 0L;
        }
        return 0L;
    }

    /**
     * End times are elapsedRealtime milliseconds, and 0 means no timer.
     */
    public interface TimerCallback {
        long getEndTime();

        void setEndTime(long endTime);
    }

}
