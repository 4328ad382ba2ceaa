/*
 * Exercises the main screen as launched from the launcher intent. It covers the grant check that
 * hands over to the permission screen, the sensor checks that switch a feature off, and the
 * switches and bar that store settings. It also covers the first-run and changelog dialogs chosen
 * by the stored version, the drawer's entries, the fake call countdown and the rating prompt on
 * back. Each test seeds sensors, grants and preferences before launching, because setup() runs the
 * whole start of the screen at once. Results are read from stored preferences, view state, shown
 * dialogs and the next started activity.
 */
package lanbenor.pickringstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Going through the launcher intent also covers how the manifest routes a launch. setup() runs
     * create, start and resume, and the idle then runs anything the start posted.
     */
    private static ActivityController<MainActivity> launch() {
        Intent intent = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Device.idle();
        return controller;
    }

    @Test
    public void launchWithBothGrantsShowsTheMainScreenWithTheStoredSettings() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        MainActivity activity = launch().get();

        // The manifest must declare MainActivity as the launcher entry.
        assertEquals(MainActivity.class.getName(), Device.declared(Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName())));
        assertFalse(activity.isFinishing());
        // A fresh install is expected to store defaults: sensitivity 5 and version 3. The bar is
        // then expected to show that same 5.
        assertEquals(5, Device.preferences().getInt("sensitivity", 0));
        assertEquals(3, Device.preferences().getInt("version", 0));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.pickSensitivity)).getProgress());
        assertTrue(activity.findViewById(R.id.pickToggle).isEnabled());
        // The ad view is expected to stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mainActivityAd).getVisibility());
    }

    @Test
    public void withNeitherSensorTheNoticeStaysUntilCloseFinishesTheApp() {
        // Both grants are held but no sensors are added, so the notice for a phone with neither
        // sensor shows and pick cannot be switched on.
        Device.grantBoth();
        ActivityController<MainActivity> controller = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(Device.app().getString(R.string.sensor_unavailable_title), shadowOf(notice).getTitle());
        assertFalse(controller.get().findViewById(R.id.pickToggle).isEnabled());
        // The negative button closes the app; the click's work is posted, hence the idle before
        // the check.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void launchWithoutTheGrantsHandsOverToThePermissionScreen() {
        // Both sensors are present but no grant is held, so the missing grants are the only reason
        // to leave.
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        MainActivity activity = launch().get();

        assertTrue(activity.isFinishing());
        assertEquals(PermissionScreen.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void theSwitchesAndTheBarStoreTheSettings() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        MainActivity activity = launch().get();
        SeekBar bar = activity.findViewById(R.id.pickSensitivity);

        // A click toggles the switch. Pick should then be stored on, and the bar and calibrate
        // button that depend on it should become usable.
        activity.findViewById(R.id.pickToggle).performClick();
        assertTrue(Device.preferences().getBoolean("pick", false));
        assertTrue(bar.isEnabled());
        assertTrue(activity.findViewById(R.id.pickCalibrate).isEnabled());
        activity.findViewById(R.id.pickCalibrate).performClick();
        assertEquals(PickCalibrate.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));
        // Moving the bar stores the sensitivity at once and updates the number shown beside it.
        bar.setProgress(8);
        assertEquals(8, Device.preferences().getInt("sensitivity", 0));
        assertEquals("8", ((TextView) activity.findViewById(R.id.sensitivityValue)).getText().toString());
        activity.findViewById(R.id.waveToggle).performClick();
        assertTrue(Device.preferences().getBoolean("wave", false));
    }

    @Test
    public void aMissingSensorsFeatureIsOffAndDisabledWithItsNoticeOnFirstRun() {
        // Only the accelerometer is present while wave is stored on. The screen must turn wave
        // off, disable its switch and show the proximity notice on this first run.
        Device.addSensors(Sensor.TYPE_ACCELEROMETER);
        Device.grantBoth();
        Device.preferences().edit().putBoolean("wave", true).commit();
        MainActivity activity = launch().get();

        assertEquals(Device.app().getString(R.string.proximity_unavailable_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        SwitchCompat wave = activity.findViewById(R.id.waveToggle);
        assertFalse(wave.isChecked());
        assertFalse(wave.isEnabled());
    }

    /**
     * Reads the body of the latest dialog of any kind through the platform's message view.
     */
    private static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anOlderInstallSeesTheNewestChangelogEntryOnceAndTheDrawerShowsItAll() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        // firstRun false with version 2 models an older install that was opened before. The entry
        // shown is version_2_0_content, and afterwards the stored version becomes 3.
        Device.preferences().edit().putBoolean("firstRun", false).putInt("version", 2).commit();
        launch();

        assertEquals(Device.app().getString(R.string.version_2_0_content), shownMessage());
        assertEquals(3, Device.preferences().getInt("version", 0));
        // Counting shown dialogs before and after a second launch proves the entry is not shown
        // again once version 3 is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = launch().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The drawer's changelog entry shows every entry, including the 1.0.1 one, and ends with
        // the initial release.
        again.onNavigationItemSelected(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.changelog));
        assertTrue(shownMessage(), shownMessage().contains(Device.app().getString(R.string.version_1_0_1_content)));
        assertTrue(shownMessage().endsWith("Initial release"));
    }

    @Test
    public void theDrawersPicksOpenTheirPagesAndCloseTheDrawer() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        MainActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // The drawer is opened without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_other_apps));
        // The other-apps dialog has a view per app, and clicking one opens that app's store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.bg_video).performClick();
        assertEquals("market://details?id=lanbenor.bgvideo", shadowOf(activity).getNextStartedActivity().getDataString());
        // The drawer slides shut as it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Advancing a second first means the drawer's slide has fully elapsed when this draw works
        // it out; the idle then runs what the draw posted.
        activity.getWindow().getDecorView().draw(new Canvas());
        Device.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.onNavigationItemSelected(menu.findItem(R.id.menu_rate));
        assertEquals("market://details?id=lanbenor.pickringstop", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_sensor_info));
        assertEquals(SensorInfo.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));
        activity.onNavigationItemSelected(menu.findItem(R.id.faq));
        assertEquals(FAQ.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));

        // Contact opens a dialog whose positive button starts a chooser and whose neutral button
        // opens the FAQ. The dialog is opened again for the second button.
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_contact));
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onNavigationItemSelected(menu.findItem(R.id.menu_contact));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.idle();
        assertEquals(FAQ.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void theFakeCallButtonCountsDownAndOpensTheFakeCall() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        // Wave is stored on because the fake call needs at least one feature enabled.
        Device.preferences().edit().putBoolean("wave", true).commit();
        MainActivity activity = launch().get();

        // The countdown dialog shows first. After 2.5 s nothing has started, and after 3.5 s in
        // total the fake call has, so the launch falls between those two times.
        activity.findViewById(R.id.fakeCallButton).performClick();
        assertEquals(Device.app().getString(R.string.fakeCallStaringIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(FakeCall.class.getName(), Device.declared(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void theFakeCallNeedsAFeatureOn() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        // Neither pick nor wave is stored, so the button should only show a toast and start
        // nothing.
        MainActivity activity = launch().get();

        activity.findViewById(R.id.fakeCallButton).performClick();

        assertEquals(Device.app().getString(R.string.nothing_enabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAfterTheFirstRunAsksForARatingAndSureOpensTheStorePage() {
        Device.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY);
        Device.grantBoth();
        // firstRun false with version 3 is set so that, after back, the latest dialog is expected
        // to be the rating prompt.
        Device.preferences().edit().putBoolean("firstRun", false).putInt("version", 3).commit();
        MainActivity activity = launch().get();

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();

        assertEquals("market://details?id=lanbenor.pickringstop", shadowOf(activity).getNextStartedActivity().getDataString());
        // Choosing the store page also stores askForRating as false and finishes the screen.
        assertFalse(Device.preferences().getBoolean("askForRating", true));
        assertTrue(activity.isFinishing());
    }
}
