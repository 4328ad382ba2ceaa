/*
 * Keeps the user on this screen until two grants exist: the READ_PHONE_STATE runtime permission
 * and notification-policy (Do Not Disturb) access. The button asks for the phone permission with
 * request code 1. onRequestPermissionsResult then checks DND access and, if it is missing, shows a
 * dialog that opens the system settings page. onResume checks both grants each time the screen
 * returns, whether from the permission prompt or from settings. It then either forwards to
 * MainActivity and closes, or shows only the labels for grants still missing.
 */
package lanbenor.pickringstop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PermissionScreen extends AppCompatActivity {

    TextView dndPermissionView;
    TextView phoneStatePermissionView;
    Button grantPermissionsButton;

    /**
     * True only when READ_PHONE_STATE is currently granted to this app; onResume calls it on every
     * return to the screen.
     */
    private boolean hasPhoneStatePermission() {
        return  ContextCompat.checkSelfPermission(PermissionScreen.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android M (API 23) there is no notification-policy access to grant, so this reports
     * true; from M on it asks NotificationManager.
     */
    private boolean isDndAccessGranted(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            assert notificationManager != null;
            if (!notificationManager.isNotificationPolicyAccessGranted()) return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_screen);
        dndPermissionView = findViewById(R.id.dnd_permission_view);
        phoneStatePermissionView = findViewById(R.id.phone_state_permission_view);
        grantPermissionsButton = findViewById(R.id.grant_permissions_button);
        grantPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 must match the check in onRequestPermissionsResult, or the DND
                // dialog is never offered.
                ActivityCompat.requestPermissions(PermissionScreen.this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant results are not inspected, so the DND step follows whether the phone
        // permission was granted or denied.
        if (requestCode == 1) {
            if (!isDndAccessGranted()){

                AlertDialog.Builder builder = new AlertDialog.Builder(PermissionScreen.this);
                builder.setMessage(R.string.dnd_request_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // Request code 2 has no onActivityResult here; the result of the settings
                        // page is picked up by onResume when the user comes back.
                        startActivityForResult(i, 2);
                    }
                });
                // Deny only dismisses the dialog; onResume then keeps the DND label visible.
                builder.setNegativeButton(R.string.deny, null);
                builder.show();

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isDndAccessGranted() && hasPhoneStatePermission()) {
            startActivity(new Intent(PermissionScreen.this, MainActivity.class));
            // Finishing removes this screen, so Back from MainActivity does not land here again.
            finish();

        } else {
            if (hasPhoneStatePermission()) phoneStatePermissionView.setVisibility(View.GONE);
            else phoneStatePermissionView.setVisibility(View.VISIBLE);

            if (isDndAccessGranted()) dndPermissionView.setVisibility(View.GONE);
            else dndPermissionView.setVisibility(View.VISIBLE);
        }

    }
}
