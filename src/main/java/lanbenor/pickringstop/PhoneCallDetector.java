/*
 * Reacts to phone-state broadcasts. On ringing, when "pick" or "wave" is enabled in the "main"
 * preferences, it records the ring volume and the global zen_mode as extras and starts
 * WaitToRestoreService with them. It then starts MotionDetect and/or WaveDetect according to each
 * flag. Any other state stops all three services, and stopping WaitToRestoreService is what puts
 * the saved volume and DND mode back.
 */
package lanbenor.pickringstop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneCallDetector extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Same "main" preferences file that PickCalibrate writes its sensitivity into.
        SharedPreferences sp = context.getSharedPreferences("main", Context.MODE_PRIVATE);

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (sp.getBoolean("pick", false) || sp.getBoolean("wave", false)) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            final Intent waitToRestore = new Intent(context, WaitToRestoreService.class);

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                assert audioManager != null;
                waitToRestore.putExtra("volume", audioManager.getStreamVolume(AudioManager.STREAM_RING));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //SAVE THE CURRENT DND MODE

                    try {
                        int zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                        // zen_mode values 0 to 3 are mapped to interruption filters in
                        // WaitToRestoreService.onDestroy.
                        waitToRestore.putExtra("dnd", zenMode);

                    } catch (Settings.SettingNotFoundException e) {
                        // -999 marks "no mode saved"; no case in WaitToRestoreService's switch
                        // matches it, so no filter is restored.
                        waitToRestore.putExtra("dnd", -999);
                    }

                } else {
                    waitToRestore.putExtra("dnd", -999);
                }

                // The snapshot service starts before the detectors, so it already holds the
                // original volume before either detector can mute.
                context.startService(waitToRestore);
                if (sp.getBoolean("pick", false)) context.startService(new Intent(context, MotionDetect.class));
                    if (sp.getBoolean("wave", false)) context.startService(new Intent(context, WaveDetect.class));

            }

        }

        // Runs regardless of the flags, so services started while ringing are stopped even if both
        // features were turned off during the call.
        if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            context.stopService(new Intent(context, MotionDetect.class));
            context.stopService(new Intent(context, WaveDetect.class));
            context.stopService(new Intent(context, WaitToRestoreService.class));
        }
    }
}
