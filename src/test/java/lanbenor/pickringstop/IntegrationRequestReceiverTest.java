/*
 * Drives the receiver that another app uses to switch the two features. It sends an explicit
 * request carrying a host package and a request code, then looks for the acknowledge broadcast
 * that carries the same code. After code 3, pick is stored on; after code 4, it is stored off.
 * Code 5 asks for wave but needs a proximity sensor, and code 2 is answered with wave off.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Requests from the host app, addressed to the receiver by component as the host sends them. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationRequestReceiverTest {

    /**
     * Matching both the action and the request code keeps an earlier answer in the same test from
     * being returned. The request itself has no action, so it never matches. Null means no answer
     * was sent.
     */
    private static Intent request(String hostPackageName, int requestCode) {
        Intent request = new Intent().setComponent(new ComponentName(Device.app(), IntegrationRequestReceiver.class))
                .putExtra("hostPackageName", hostPackageName).putExtra("requestCode", requestCode);
        Device.app().sendBroadcast(request);
        Device.idle();
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("pickRingStop_integration_acknowledge".equals(sent.getAction()) && sent.getIntExtra("requestCode", 0) == requestCode) return sent;
        }
        return null;
    }

    @Test
    public void theHostTurnsPickOnAndOffAndIsAnswered() {
        // Pick relies on the accelerometer, so one is added before asking to turn it on.
        Device.addSensors(Sensor.TYPE_ACCELEROMETER);

        Intent answer = request("com.example.handwave", 3);

        assertTrue(Device.preferences().getBoolean("pick", false));
        // The answer is addressed to a named receiver class inside the requesting package, not
        // only by action.
        assertEquals(new ComponentName("com.example.handwave", "com.example.handwave.IntegrationsAcknowledgeReceiver"), answer.getComponent());
        assertTrue(answer.getBooleanExtra("pickUp", false));
        assertFalse(request("com.example.handwave", 2).getBooleanExtra("waveToSilence", true));
        request("com.example.handwave", 4);
        assertFalse(Device.preferences().getBoolean("pick", true));
    }

    @Test
    public void waveStaysOffWithoutAProximitySensor() {
        // No sensors are added, so turning wave on must fail with a toast, and the request is
        // still answered with wave off.
        Intent answer = request("com.example.handwave", 5);

        assertEquals(Device.app().getString(R.string.proximity_unavailable_title), ShadowToast.getTextOfLatestToast());
        assertFalse(Device.preferences().getBoolean("wave", false));
        assertFalse(answer.getBooleanExtra("waveToSilence", true));
    }

    @Test
    public void anotherHostIsIgnored() {
        Device.addSensors(Sensor.TYPE_PROXIMITY);

        // A package other than the expected host gets no answer and changes nothing, even with a
        // proximity sensor present.
        assertNull(request("com.example.other", 5));
        assertFalse(Device.preferences().getBoolean("wave", false));
    }
}
