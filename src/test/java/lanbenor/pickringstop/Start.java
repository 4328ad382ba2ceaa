/*
 * Follows the app's hand-overs from the launcher intent until a screen stays in front. It then
 * prints the visible texts, switch states and bar positions of that screen, or of its showing
 * dialog, and renders whichever is in front to a PNG. The native graphics mode lets the draw
 * produce real pixels.
 */
package lanbenor.pickringstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test: launches MainActivity from the launcher intent on a Robolectric
 * device with an accelerometer, a proximity sensor and a default ringtone, prints the screen that
 * shows with its texts, and writes it to target/screen.png. With -Dgrants both grants are held, as
 * after the user allowed them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = Device.app();
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.addDefaultRingtone();
        // Any value of the grants property counts, even an empty one. Without it, the launch hands
        // over to the permission screen.
        if (System.getProperty("grants") != null) Device.grantBoth();

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        // A screen that hands over to another and finishes leaves that one in front.
        do {
            // The class is loaded by the name in the intent's component, so each next intent must
            // name its activity explicitly.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Device.idle();
            next = shadowOf(activity).getNextStartedActivity();
        } while (activity.isFinishing() && next != null);

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        View screen = activity.getWindow().getDecorView();
        printTexts(screen, "  ");
        // A showing dialog covers the screen, so its texts are printed too and it becomes what
        // gets drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
            screen = dialog.getWindow().getDecorView();
        }
        // The bitmap is sized to the view as it is already laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which must contain target.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Buttons and switches are TextViews as well, so they print
        // here, switches with their on or off state.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view.isEnabled() ? "" : " (disabled)";
            if (view instanceof android.widget.CompoundButton) state += ((android.widget.CompoundButton) view).isChecked() ? " [on]" : " [off]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        } else if (view instanceof android.widget.SeekBar) {
            System.out.println(indent + "SeekBar: " + ((android.widget.SeekBar) view).getProgress() + " of " + ((android.widget.SeekBar) view).getMax() + (view.isEnabled() ? "" : " (disabled)"));
        }
        // The children are printed with the same indent, so the output is one flat list.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
