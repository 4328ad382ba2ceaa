/*
 * Answers integration requests that come as broadcasts carrying an int "requestCode" and a
 * "hostPackageName" extra, and only acts when the host is one fixed package name. Codes 1–6 report
 * permission status, report the two feature flags, or turn the "pick" and "wave" preferences on or
 * off. Each handled code sends a reply through sendAcknowledgement, an explicit broadcast back to
 * the host's IntegrationsAcknowledgeReceiver that echoes the request code. Any other code, or any
 * other host, gets no reply and changes nothing.
 */
package lanbenor.pickringstop;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class IntegrationRequestReceiver extends BroadcastReceiver {

    /**
     * Both fields are set again on every broadcast, so nothing carries over between requests.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives 0, which matches no case and is ignored.
        int receivedRequest = intent.getIntExtra("requestCode", 0);
        String hostPackageName = "";

        prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        assert sensorManager != null;
        Sensor proxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Sensor accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        // If the extra is absent, hostPackageName becomes null; the constant-first equals below
        // then fails rather than throwing.
        try {
            hostPackageName = intent.getStringExtra("hostPackageName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if ("com.example.handwave".equals(hostPackageName)) {
            switch (receivedRequest) {
                case 1: //required access granted?
                    Intent isAvailable = new Intent();
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reply is resultCode 1 only when both notification-policy access and
                    // READ_PHONE_STATE are granted, otherwise 0.
                    boolean dndAccess = true;
                    // Before Android M there is no notification-policy permission, so it counts as
                    // granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        assert nm != null;
                        if(!nm.isNotificationPolicyAccessGranted()) dndAccess = false;
                    }
                    boolean phoneStateAccess = true;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) phoneStateAccess = false;
                    if (dndAccess && phoneStateAccess) isAvailable.putExtra("resultCode", 1);
                    else isAvailable.putExtra("resultCode", 0);
                    sendAcknowledgement(hostPackageName, isAvailable, receivedRequest, context);
                    break;
                case 2: //get status
                    Intent proxStatus = new Intent();
                    proxStatus.putExtra("pickUp", prefs.getBoolean("pick", false));
                    proxStatus.putExtra("waveToSilence", prefs.getBoolean("wave", false));
                    sendAcknowledgement(hostPackageName, proxStatus, receivedRequest, context);
                    break;
                case 3: //startPullup
                    // The flag is only turned on when an accelerometer exists; otherwise a toast
                    // is shown and the stored value is left as it was.
                    if (accSensor != null) {
                        prefsEditor.putBoolean("pick", true);
                        prefsEditor.commit();
                    }
                    else Toast.makeText(context, context.getString(R.string.accelerometer_unavailable_title), Toast.LENGTH_SHORT).show();

                    // The reply reads the flag back after the commit, so it reports the real
                    // stored state; for example, with no accelerometer and "pick" previously
                    // false, the host gets pickUp=false.
                    Intent startPullup = new Intent();
                    startPullup.putExtra("pickUp", prefs.getBoolean("pick", false));
                    sendAcknowledgement(hostPackageName, startPullup, receivedRequest, context);
                    break;
                case 4: //stopPullup
                    // Turning a feature off needs no sensor check, so it always succeeds.
                    prefsEditor.putBoolean("pick", false);
                    prefsEditor.commit();

                    Intent stopPullup = new Intent();
                    stopPullup.putExtra("pickUp", prefs.getBoolean("pick", false));
                    sendAcknowledgement(hostPackageName, stopPullup, receivedRequest, context);
                    break;
                case 5: //startHandwave
                    // Same pattern as case 3, but the proximity sensor decides whether "wave" can
                    // be enabled.
                    if (proxSensor != null) {
                        prefsEditor.putBoolean("wave", true);
                        prefsEditor.commit();
                    }
                    else {
                        Toast.makeText(context, context.getString(R.string.proximity_unavailable_title), Toast.LENGTH_SHORT).show();
                    }

                    Intent startHandwave = new Intent();
                    startHandwave.putExtra("waveToSilence", prefs.getBoolean("wave", false));
                    sendAcknowledgement(hostPackageName, startHandwave, receivedRequest, context);
                    break;
                case 6: //stopHandwave
                    prefsEditor.putBoolean("wave", false);
                    prefsEditor.commit();

                    Intent stopHandwave = new Intent();
                    stopHandwave.putExtra("waveToSilence", prefs.getBoolean("wave", false));
                    sendAcknowledgement(hostPackageName, stopHandwave, receivedRequest, context);
                    break;
            }
        }
    }
    
    /**
     * Fills in the caller's reply intent and sends it; the host has to define the receiver class
     * named below, or the broadcast reaches no one.
     */
    private static void sendAcknowledgement (String hostPackageName, 
                                             Intent intent, 
                                             int requestCode, 
                                             Context context) {
        intent.setAction("pickRingStop_integration_acknowledge");
        // Allows delivery even when the host app is in the stopped state, which by default
        // excludes it from broadcasts.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("requestCode", requestCode);
        // The target component is built from the host package name plus a fixed class suffix, so
        // only that one receiver gets the reply.
        intent.setComponent(new ComponentName(hostPackageName, hostPackageName + ".IntegrationsAcknowledgeReceiver"));
        context.sendBroadcast(intent);
    }
}
