/*
 * Sets up a device with both grants, both sensors and do-not-disturb fully off. It then feeds
 * phone-state broadcasts and sensor readings, and checks which services start and stop, which
 * interruption filter is set, and how many stopRinging broadcasts go out. The detector tests build
 * the service directly, so its sensor listener is registered before readings arrive. The restore
 * tests start and destroy the restore service with each saved mode to see what it puts back.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** A ringing call, its silencing by pick-up or wave, and the restore after it. */
@RunWith(RobolectricTestRunner.class)
public class SilencingTest {

    /**
     * Kept per test to read started and stopped services and sent broadcasts.
     */
    private ShadowApplication system;
    private NotificationManager notificationManager;

    @Before
    public void device() {
        Device.grantBoth();
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        system = shadowOf(Device.app());
        notificationManager = Device.notificationManager();
        // Starting from ALL makes any change made by a detector or by the restore visible.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    private static void phoneState(String state) {
        // The idle delivers the broadcast to the app's receiver before the test checks anything.
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Device.idle();
    }

    private int stopRingingBroadcasts() {
        int count = 0;
        // Counts every broadcast sent so far in the test, so a second count shows whether another
        // one was sent.
        for (Intent intent : system.getBroadcastIntents()) if ("stopRinging".equals(intent.getAction())) count++;
        return count;
    }

    @Test
    public void ringingWithPickOnStartsTheRestoreWithVolumeAndDndModeAndThePickDetector() {
        // With only pick on, the restore and the pick detector start in that order, and nothing
        // else starts.
        Device.preferences().edit().putBoolean("pick", true).commit();
        ((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // zen_mode 1 should come back as the dnd extra, just as ring volume 5 comes back as the
        // volume extra.
        Settings.Global.putInt(Device.app().getContentResolver(), "zen_mode", 1);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        Intent restore = system.getNextStartedService();
        assertEquals(WaitToRestoreService.class.getName(), Device.declared(restore));
        assertEquals(5, restore.getIntExtra("volume", -1));
        assertEquals(1, restore.getIntExtra("dnd", -1));
        assertEquals(MotionDetect.class.getName(), Device.declared(system.getNextStartedService()));
        assertNull(system.getNextStartedService());
    }

    @Test
    public void aStateOtherThanRingingStopsAllThreeAndStartsNothing() {
        // Wave being on must not matter: any state other than ringing stops all three services.
        Device.preferences().edit().putBoolean("wave", true).commit();

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        assertNull(system.getNextStartedService());
        assertEquals(MotionDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(WaveDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(WaitToRestoreService.class.getName(), Device.declared(system.getNextStoppedService()));
    }

    @Test
    public void pickingUpBeyondTheThresholdSetsAlarmsOnlyOnce() {
        Robolectric.buildService(MotionDetect.class).create();
        // Sensitivity 5: the magnitude has to change by more than (10 - 5) / (5 + 1) = 0.83.
        Device.read(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        // From 9.8 to 10.7 is a change of 0.9, above 0.83. It should set alarms only, stop the
        // wave detector and send stopRinging once.
        Device.read(Sensor.TYPE_ACCELEROMETER, 0, 0, 10.7f);

        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.getCurrentInterruptionFilter());
        assertEquals(WaveDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(1, stopRingingBroadcasts());
        // A second large change, from 10.7 to 5, must not repeat the silencing.
        Device.read(Sensor.TYPE_ACCELEROMETER, 0, 0, 5f);
        assertEquals(1, stopRingingBroadcasts());
    }

    @Test
    public void aChangeWithinTheThresholdLeavesTheRingAlone() {
        Robolectric.buildService(MotionDetect.class).create();
        Device.read(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        // From 9.8 to 10.6 is a change of 0.8, just under 0.83.
        Device.read(Sensor.TYPE_ACCELEROMETER, 0, 0, 10.6f);

        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertEquals(0, stopRingingBroadcasts());
    }

    @Test
    public void aRisingProximityReadingSilencesEverything() {
        Robolectric.buildService(WaveDetect.class).create();
        // Going from 5 to 0 must not silence anything yet; only the rise back to 5 below does.
        Device.read(Sensor.TYPE_PROXIMITY, 5f);
        Device.read(Sensor.TYPE_PROXIMITY, 0f);
        assertEquals(0, stopRingingBroadcasts());

        Device.read(Sensor.TYPE_PROXIMITY, 5f);

        // The rise should set the filter to NONE, stop the pick detector and send one stopRinging.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());
        assertEquals(MotionDetect.class.getName(), Device.declared(system.getNextStoppedService()));
        assertEquals(1, stopRingingBroadcasts());
    }

    @Test
    public void stoppingTheRestorePutsBackEachSavedDndModeAndLeavesAnUnknownOrMissingOneAlone() {
        // Each row pairs a saved zen_mode value with the filter expected after destroy. The rows
        // run in order, so the unknown -999 must leave the filter at ALARMS, as the row before set
        // it.
        int[][] savedAndRestored = {
                {0, NotificationManager.INTERRUPTION_FILTER_ALL},
                {1, NotificationManager.INTERRUPTION_FILTER_PRIORITY},
                {2, NotificationManager.INTERRUPTION_FILTER_NONE},
                {3, NotificationManager.INTERRUPTION_FILTER_ALARMS},
                {-999, NotificationManager.INTERRUPTION_FILTER_ALARMS}};
        for (int[] modes : savedAndRestored) {
            Intent start = new Intent(Device.app(), WaitToRestoreService.class).putExtra("dnd", modes[0]).putExtra("volume", 4);
            // create, startCommand and destroy run the service's whole life, and the restore is
            // checked after destroy.
            Robolectric.buildService(WaitToRestoreService.class, start).create().startCommand(0, 1).destroy();
            assertEquals("saved mode " + modes[0], modes[1], notificationManager.getCurrentInterruptionFilter());
        }

        // Restarted by the system after its process was killed: the start command has no intent.
        WaitToRestoreService restarted = Robolectric.buildService(WaitToRestoreService.class).create().get();
        // The null intent is passed directly, as the system may do. With nothing saved, destroy
        // must leave the ALARMS filter that the last row left.
        restarted.onStartCommand(null, 0, 2);
        restarted.onDestroy();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.getCurrentInterruptionFilter());
    }
}
