/*
 * Holds the ring volume and DND mode that PhoneCallDetector captured when a call rang, and puts
 * them back when the service is stopped. onStartCommand stores the "volume" and "dnd" extras, and
 * all restoring happens in onDestroy. From M the interruption filter is reset and the volume is
 * left alone. On Lollipop the volume is reset only if zen mode was off. On earlier versions the
 * volume is always reset.
 */
package lanbenor.pickringstop;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

public class WaitToRestoreService extends Service {

    int savedVolume;
    int savedDndMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service destroyed without ever receiving a command therefore restores no DND mode.
        savedDndMode = -999; //DND cannot be of this value
    }

    @Override
    public void onDestroy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //RESTORE THE SAVED DND MODE

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                assert notificationManager != null;
                // Maps Settings.Global zen_mode values to interruption filters; -999 or any other
                // value matches no case and leaves the filter as it is.
                switch (savedDndMode) {
                    case 0:
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        break;
                    case 1:
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        break;
                    case 2:
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                        break;
                    case 3:
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        break;
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //RESTORE THE VOLUME ONLY IF THE SAVED DND MODE IS 0
                if (savedDndMode == 0) restoreVolume();

            } else {
                // Before Lollipop there is no zen mode to consult, so the volume is always put
                // back.
                restoreVolume();
            }
        } catch (Exception e) {
            // Failures such as a SecurityException when DND access is missing are logged and the
            // restore is skipped.
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void restoreVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        assert audioManager != null;
        // Flags 0 change the volume without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart after the process was killed has no intent; nothing is left to restore.
        if (intent == null) return super.onStartCommand(null, flags, startId);

        // Falls back to 0 when the extra is absent.
        savedVolume = intent.getIntExtra("volume", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Falls back to 1 (priority) only if the extra is absent; PhoneCallDetector always
            // sends it, using -999 when zen_mode was unreadable.
            savedDndMode = intent.getIntExtra("dnd", 1);

        } else {
            savedDndMode = -999;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
