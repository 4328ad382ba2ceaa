/*
 * While a call rings, watches the proximity sensor and treats a reading higher than the previous
 * one as a hand moving away, which counts as a wave. On a wave it silences the ringer: DND "none"
 * on M and later, or ring volume 0 on older versions. It then stops MotionDetect, broadcasts
 * "stopRinging" and unregisters itself. WaitToRestoreService undoes the silencing when ringing
 * ends.
 */
package lanbenor.pickringstop;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public class WaveDetect extends Service implements  SensorEventListener {

    SensorManager sensorManager;
    Sensor proximitySensor;
    float previousValue;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Starting at Integer.MAX_VALUE means the first reading can never trigger. Example:
        // readings 5, 0, 5 store 5, then 0, and the third reading triggers because 5 > 0.
        previousValue = Integer.MAX_VALUE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard lets destruction run without error when the device has no proximity sensor.
        if (sensorManager != null && proximitySensor != null) sensorManager.unregisterListener(this, proximitySensor);
    }

    private void muteRinger() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        assert audioManager != null;
        // Flags 0 mute without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // a rising proximity value means a hand moved away from the sensor
            if (event.values[0] > previousValue) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        assert notificationManager != null;
                        // Needs the notification-policy access granted on PermissionScreen;
                        // without it a SecurityException is thrown and caught below.
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // zen_mode 0 means DND is off; only then is the ringer muted, since an
                        // active DND mode already suppresses it. SettingNotFoundException is
                        // caught below.
                        int zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
                        if (zenMode == 0) {
                            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                            assert audioManager != null;
                            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                muteRinger();

                            }
                        }
                    } else {
                        muteRinger();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stops the pick-up detector so it does not act on this call as well.
                stopService(new Intent(this, MotionDetect.class));
                sendBroadcast(new Intent("stopRinging"));
                // Calling onDestroy directly only unregisters the sensor listener. The service
                // stays started until PhoneCallDetector stops it, and the later real onDestroy
                // unregisters again.
                onDestroy();
            }

            // Updated after every proximity event, including the one that triggered, so each
            // comparison is against the reading just before it.
            previousValue = event.values[0];
        }
    }
}
