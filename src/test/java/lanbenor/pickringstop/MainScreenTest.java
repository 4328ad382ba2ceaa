package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static ActivityController<MainActivity> launch() {
        Intent intent = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Device.idle();
        return controller;
    }

    @Test
    public void launchWithBothGrantsShowsTheMainScreenWithTheStoredSettings() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        MainActivity activity = launch().get();

        assertFalse(activity.isFinishing());
        assertEquals(5, Device.preferences().getInt("sensitivity", 0));
        assertEquals(3, Device.preferences().getInt("version", 0));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.pickSensitivity)).getProgress());
        assertTrue(activity.findViewById(R.id.pickToggle).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.mainActivityAd).getVisibility());
    }
}
