/*
 * Checks the fake call screen. It should play the ringtone and start the enabled detectors and the
 * restore service, a stopRinging broadcast should undo all of that, and its slider should close
 * the screen at either end.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

    /**
     * Every call registers the ringtone first and sets zen_mode to 0, so that the do-not-disturb
     * mode saved for the restore is a known value.
     */
    private static FakeCall ring() {
        Device.addDefaultRingtone();
        Settings.Global.putInt(Device.app().getContentResolver(), "zen_mode", 0);
        return Robolectric.buildActivity(FakeCall.class).setup().get();
    }

    @Test
    public void ringsStartsTheEnabledDetectorsAndTheRestoreUntilStopRinging() {
        Device.preferences().edit().putBoolean("pick", true).putBoolean("wave", true).commit();
        ((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        FakeCall call = ring();
        ShadowApplication system = shadowOf(Device.app());

        assertTrue(call.ringtone.isPlaying());
        // Started services are queued in order, so the checks expect the pick detector, then the
        // wave detector, then the restore service.
        assertEquals(MotionDetect.class.getName(), Device.declared(system.getNextStartedService()));
        assertEquals(WaveDetect.class.getName(), Device.declared(system.getNextStartedService()));
        Intent restore = system.getNextStartedService();
        assertEquals(WaitToRestoreService.class.getName(), Device.declared(restore));
        assertEquals(0, restore.getIntExtra("dnd", -1));
        assertEquals(6, restore.getIntExtra("volume", -1));

        // The broadcast reaches the screen's receiver only after the idle that follows.
        Device.app().sendBroadcast(new Intent("stopRinging"));
        Device.idle();

        assertFalse(call.ringtone.isPlaying());
        assertEquals(MotionDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(WaveDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(WaitToRestoreService.class.getName(), Device.declared(system.getNextStoppedService()));
    }

    @Test
    public void slidingToEitherEndClosesIt() {
        // Both ends, 0 and 1000, are tried, each on a new call, since the previous one is already
        // finishing.
        for (int end : new int[]{0, 1000}) {
            FakeCall call = ring();
            SeekBar slider = call.findViewById(R.id.call_slider);
            // A middle position comes first to show that moving the slider alone does not close
            // the screen.
            slider.setProgress(400);
            assertFalse(call.isFinishing());
            slider.setProgress(end);
            assertTrue("slid to " + end, call.isFinishing());
        }
    }
}
