/*
 * Started service that watches the accelerometer and silences the ringer when the phone's overall
 * acceleration moves away from its first reading. The first event after registration sets the
 * baseline, and each later event is compared with it against a threshold derived from the shared
 * "sensitivity" preference. On the first reading past the threshold, it silences the ringer in a
 * way that depends on the API level, stops WaveDetect, broadcasts "stopRinging" and unregisters
 * its own listener.
 */
package lanbenor.pickringstop;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public class MotionDetect extends Service implements SensorEventListener {

    SharedPreferences preferences;

    /**
     * Vector length of the first event's acceleration. onCreate sets awaitingBaseline, so the next
     * event fills this value.
     */
    double baselineMagnitude;
    boolean awaitingBaseline;

    Sensor sensor;
    SensorManager sensorManager;

    public MotionDetect() {
    }

    private static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private void muteRinger() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        // Sets the ring volume to 0 with no flags, so no volume UI or sound comes with the change.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("main", MODE_PRIVATE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        awaitingBaseline = true;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (awaitingBaseline) {
                baselineMagnitude = magnitude(event.values[0], event.values[1], event.values[2]);
                awaitingBaseline = false;
            }
            else {
                int sensitivity = preferences.getInt("sensitivity", 5);
                double currentMagnitude = magnitude(event.values[0], event.values[1], event.values[2]);
                // The threshold is (10 - s) / (s + 1) in m/s². For example, s = 5 gives 5 / 6 ≈
                // 0.83, s = 0 gives 10 and s = 9 gives 0.1, so a higher sensitivity needs less
                // movement. The * 1.0 forces floating-point division.
                if(Math.abs(baselineMagnitude - currentMagnitude) > (10 - sensitivity) / ((sensitivity + 1) * 1.0)) {
                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            assert notificationManager != null;
                            // From M on, switching to alarms-only interruptions silences ringing;
                            // this needs the notification-policy access that MainActivity
                            // requires.
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // zen_mode 0 means Do Not Disturb is off
                            if (Settings.Global.getInt(getContentResolver(), "zen_mode") == 0) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                assert audioManager != null;
                                // Mutes only when Do Not Disturb is off and the ring is not
                                // already silent. Settings.Global.getInt without a default throws
                                // if the key is missing, and the catch below absorbs that.
                                if(audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                    muteRinger();
                                }
                            }
                        }
                        else {
                            muteRinger();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even if silencing threw. Calling onDestroy directly unregisters the
                    // listener, so this triggers only once, but it does not stop the service
                    // itself.
                    stopService(new Intent(this, WaveDetect.class));
                    sendBroadcast(new Intent("stopRinging"));
                    onDestroy();
                }
            }
        }
    }
}
