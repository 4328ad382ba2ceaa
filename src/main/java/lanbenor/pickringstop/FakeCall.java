/*
 * Shows a full-screen fake incoming call that plays the default ringtone and starts the optional
 * pick-up (MotionDetect) and wave (WaveDetect) services chosen in the "main" preferences, plus
 * WaitToRestoreService with the current do-not-disturb mode and ring volume. Dragging the slider
 * to either end, or receiving a "stopRinging" broadcast, ends the ringing. stopRingingAndServices
 * is the one teardown path; it runs from the receiver and again from onDestroy, so it has to be
 * safe to call twice.
 */
package lanbenor.pickringstop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class FakeCall extends Activity {
    AppCompatSeekBar seekBar;
    ImageView acceptButton;
    ImageView endButton;

    /**
     * Slider limits are taken from the layout's seek bar in onCreate; drags that end within
     * lowThreshold of either end count as a choice.
     */
    int seekMax;
    int lowThreshold;
    int highThreshold;

    Ringtone ringtone;
    AudioManager audioManager;
    SharedPreferences prefs;

    BroadcastReceiver stopReceiver;
    IntentFilter stopFilter;

    /**
     * Stops the ringtone and all three services and unregisters the receiver; stopService on a
     * service that is not running does nothing, so repeated calls are harmless.
     */
    final void stopRingingAndServices() {
        if (ringtone != null) ringtone.stop();
        stopService(new Intent(FakeCall.this, MotionDetect.class));
        stopService(new Intent(FakeCall.this, WaveDetect.class));
        // Clearing the field after unregistering keeps a second call (the receiver first, then
        // onDestroy) from unregistering twice, which would throw.
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
            stopReceiver = null;
        }
        stopService(new Intent(FakeCall.this, WaitToRestoreService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fake_call_screen);

        seekBar = findViewById(R.id.call_slider);
        acceptButton = findViewById(R.id.call_accept);
        endButton = findViewById(R.id.call_end);

        seekMax = seekBar.getMax();
        // With a max of 1000, lowThreshold is 150 and highThreshold is 850, so only the outer 15%
        // at each end triggers.
        lowThreshold = (int) (seekMax * 0.15);
        highThreshold = seekMax - lowThreshold;

        ringtone = null;
        stopReceiver = null;

        prefs = getSharedPreferences("main", Context.MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Both ends do the same thing: finish leads to onDestroy, which does the teardown.
                if (progress >= highThreshold) finish();
                else if (progress <= lowThreshold) finish();
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
                acceptButton.setVisibility(View.VISIBLE);
                endButton.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
                acceptButton.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                // Releasing short of a threshold hides the buttons and puts the slider back at a
                // fixed progress of 500, whatever the bar's max is.
                bar.setProgress(500);
            }
        });

        stopReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Stops ringing without closing the screen; the later onDestroy call repeats the
                // stops, but the receiver is already gone.
                if (ringtone != null) stopRingingAndServices();
            }
        };

        stopFilter = new IntentFilter("stopRinging");
        // The receiver is registered before anything starts, so a stop request during setup is
        // still caught.
        registerReceiver(stopReceiver, stopFilter);

        // Any failure while starting sound or services is only logged; the screen stays up and the
        // slider still works.
        try {
            ringtone = RingtoneManager.getRingtone(FakeCall.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();

            if (prefs.getBoolean("pick", false))
                startService(new Intent(FakeCall.this, MotionDetect.class));
            if (prefs.getBoolean("wave", false))
                startService(new Intent(FakeCall.this, WaveDetect.class));

            Intent waitToRestore = new Intent(FakeCall.this, WaitToRestoreService.class);
            // -999 is sent when the platform is older than Lollipop or the "zen_mode" setting
            // cannot be read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                waitToRestore.putExtra("dnd", Settings.Global.getInt(getContentResolver(), "zen_mode", -999));
            else waitToRestore.putExtra("dnd", -999);
            // Captures the ring-stream volume as it is now, before anything here changes it.
            waitToRestore.putExtra("volume", audioManager.getStreamVolume(AudioManager.STREAM_RING));

            startService(waitToRestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        stopRingingAndServices();
        super.onDestroy();
    }
}
