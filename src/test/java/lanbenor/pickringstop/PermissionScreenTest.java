/*
 * Walks the permission screen through its grant flow. First comes the phone-state request, then
 * the do-not-disturb access dialog that sends the user to the system settings. Finally, once both
 * grants are held on return, it hands over to the main screen and finishes.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {

    @Test
    public void grantWalksThroughBothGrantsToTheMainScreen() {
        // Only phone state is held, so only the do-not-disturb explanation is expected to be
        // visible.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<PermissionScreen> controller = Robolectric.buildActivity(PermissionScreen.class).setup();
        PermissionScreen screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.phone_state_permission_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dnd_permission_view).getVisibility());

        screen.findViewById(R.id.grant_permissions_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The phone-state request is expected to use request code 1, and that same code is used to
        // answer it below.
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);

        // The system's answer is delivered by hand, since Robolectric does not answer permission
        // requests itself.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dndDialog = ShadowAlertDialog.getLatestAlertDialog();
        dndDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Granting access, then pausing and resuming, models the user coming back from settings.
        // The resume should find both grants, start the main screen and finish.
        shadowOf(Device.notificationManager()).setNotificationPolicyAccessGranted(true);
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), Device.declared(shadowOf(screen).getNextStartedActivity()));
        assertTrue(screen.isFinishing());
    }
}
