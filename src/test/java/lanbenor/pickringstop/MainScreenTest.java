package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test
    public void withNeitherSensorTheNoticeStaysUntilCloseFinishesTheApp() {
        Device.grantBoth();
        ActivityController<MainActivity> controller = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(Device.app().getString(R.string.sensor_unavailable_title), shadowOf(notice).getTitle());
        assertFalse(controller.get().findViewById(R.id.pickToggle).isEnabled());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
