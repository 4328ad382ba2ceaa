/*
 * Gives the tests one place to reach the Robolectric application and its system services, and to
 * supply what a fresh Robolectric device lacks: sensors, the two grants and a playable default
 * ringtone. Every helper works on the current test's application, so whatever it sets lasts only
 * for that test. Tests call the setup helpers before building the screen or service under test, so
 * that sensors and grants are already there when it starts. read and idle then drive sensor events
 * and queued work.
 */
package lanbenor.pickringstop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The device's part, which a Robolectric device starts without: sensors, grants, a ringtone. */
final class Device {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static SharedPreferences preferences() {
        // Tests seed and read settings through this file named "main", so the app must use the
        // same name for the tests to see its writes.
        return app().getSharedPreferences("main", Context.MODE_PRIVATE);
    }

    static void addSensors(int... types) {
        // A type that is never added has no default sensor on this device, which is how tests
        // model a phone without that sensor.
        for (int type : types) shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
    }

    static void grantBoth() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone-state permission and notification policy (do-not-disturb) access are the two
        // grants the app asks for.
        shadowOf(notificationManager()).setNotificationPolicyAccessGranted(true);
    }

    static void addDefaultRingtone() {
        // Registers media info for the default ringtone URI so that a MediaPlayer on it can
        // prepare and play; MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** One reading of the device's sensor of that type, delivered to every listener. */
    static void read(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        // The current clock is used as the timestamp, so successive readings carry increasing
        // times.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** The activity or service class that the manifest declares for an intent, or null where it declares none. */
    static String declared(Intent intent) {
        PackageManager packageManager = app().getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        // A service intent resolves to nothing as an activity, so services are tried second.
        if (info == null) info = packageManager.resolveService(intent, 0);
        // A ResolveInfo from resolveActivity fills activityInfo and one from resolveService fills
        // serviceInfo, so checking activityInfo first picks the right name.
        return info == null ? null : info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name;
    }

    static void idle() {
        // Broadcasts sent with sendBroadcast and other posted work only run once the main looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
