/*
 * Opens, on its own, each screen the main screen leads to and checks what it shows. That covers
 * the FAQ text, live sensor readings with N/A for a missing sensor, and the calibrate screen's
 * picked-up threshold and save.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that the main screen opens: FAQ, sensor info and calibrate. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void faqShowsTheQuestionsAndAnswers() {
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();

        // The page is the first child of the content frame, and its first child is expected to be
        // the text view holding all questions and answers.
        ViewGroup page = (ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) page.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.startsWith("What does pick up to silence do?\nWhile the phone rings"));
    }

    @Test
    public void sensorInfoShowsLiveReadingsAndNaForAMissingSensor() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER);
        SensorInfo info = Robolectric.buildActivity(SensorInfo.class).setup().get();

        // A reading sent after setup reaches the screen's registered listener, which puts each
        // axis on its own line.
        Device.read(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 9.5f);

        assertEquals("X: 1.0\nY: 2.0\nZ: 9.5", text(info, R.id.accelerometerReadings));
        // No proximity sensor was added, so its field shows N/A.
        assertEquals("N/A", text(info, R.id.proximityReadings));
        info.findViewById(R.id.closeSensorInfo).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void calibrateShowsEachReadingAtTheBarsSensitivityAndSavesIt() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER);
        PickCalibrate calibrate = Robolectric.buildActivity(PickCalibrate.class).setup().get();
        // Sensitivity 9: a change of more than (10 - 9) / (9 + 1) = 0.1 counts as picked up.
        ((SeekBar) calibrate.findViewById(R.id.calibrateSeekbar)).setProgress(9);
        assertEquals("9", text(calibrate, R.id.calibrateSensitivityValue));

        // 9.895 stays within 0.1 of this first reading, a change of 0.095, while 9.95 does not, a
        // change of 0.15.
        Device.read(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        assertEquals("Resting", text(calibrate, R.id.calibrateState));
        Device.read(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.895f);
        assertEquals("Resting", text(calibrate, R.id.calibrateState));
        Device.read(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.95f);
        assertEquals("Picked up", text(calibrate, R.id.calibrateState));

        calibrate.findViewById(R.id.calibrateSave).performClick();
        // The fallback 5 in this check differs from 9, so a save that never happened would fail
        // the test.
        assertEquals(9, Device.preferences().getInt("sensitivity", 5));
        assertTrue(calibrate.isFinishing());
    }

    @Test
    public void calibratesUpArrowClosesIt() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER);
        PickCalibrate calibrate = Robolectric.buildActivity(PickCalibrate.class).setup().get();

        // The up arrow arrives as the android.R.id.home menu item.
        shadowOf(calibrate).clickMenuItem(android.R.id.home);

        assertTrue(calibrate.isFinishing());
    }
}
