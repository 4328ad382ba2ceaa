/*
 * Main settings screen. It first requires the phone-state permission and notification-policy
 * access, and sends the user to PermissionScreen when either is missing. It then looks up the
 * proximity sensor and accelerometer and binds the pick and wave switches, the sensitivity bar and
 * the calibrate button to the "pick", "wave" and "sensitivity" keys in the "main"
 * SharedPreferences. onCreate does one-time setup guarded by the "firstRun" flag, which only
 * onDestroy clears, and onResume restores control states from preferences each time the screen
 * returns. The navigation drawer opens dialogs, other activities and store pages, and a fake-call
 * button runs a countdown before launching FakeCall.
 */
package lanbenor.pickringstop;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Default sensors, or null when the device has no sensor of that type; onCreate and onResume
     * choose dialogs and disable controls based on these nulls.
     */
    Sensor accelerometer = null, proximitySensor = null;

    /**
     * Assigned in onCreate only after the permission check passes, so it stays null on a launch
     * that goes to PermissionScreen.
     */
    SharedPreferences preferences;
    /**
     * One editor is shared by every listener, and each write is followed by commit() so the value
     * is stored before the listener returns.
     */
    SharedPreferences.Editor preferencesEditor;

    SwitchCompat pickSwitch, waveSwitch;
    SeekBar sensitivitySeekBar;
    Button calibrateButton, fakeCallButton;
    /**
     * Looked up in onResume, not onCreate; the seek bar listener that updates it is also attached
     * there.
     */
    TextView sensitivityValue;

    AdView adBanner;

    /**
     * With onlyIfUpdated false, builds the full history, newest first, and always shows it. With
     * true, shows only the 2.0 notes, and only when the stored "version" is below 3, then stores 3
     * so they appear once: a stored 1 shows the dialog and becomes 3, and the next call finds 3
     * and shows nothing. A missing key reads as 1, but first-run setup writes 3, so fresh installs
     * skip it.
     */
    private void showChangelog(boolean onlyIfUpdated) {

        int version = preferences.getInt("version", 1);
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setTitle("Changelog");
        String changelogText = "";

        if(!onlyIfUpdated) {

            changelogText=changelogText + getString(R.string.version_2_0) + "\n";
            changelogText=changelogText + getString(R.string.version_2_0_content) + "\n\n";

            changelogText +=  getString(R.string.version_1_0_1) + "\n";
            changelogText +=  getString(R.string.version_1_0_1_content) + "\n\n";

            changelogText += "Version 1.0\n" +
                    "\u2022 Initial release";

            alertBuilder.setMessage(changelogText);
            alertBuilder.setNegativeButton("CLOSE", null)
                    .show();
        }
        else if(version<3) {
            alertBuilder.setTitle(getString(R.string.version_2_0))
                    .setMessage(getString(R.string.version_2_0_content))
                    .setNegativeButton("CLOSE", null)
                    .show();

            // show() does not wait for the dialog to close, so the new version is committed as
            // soon as the notes appear, whether or not they are read.
            preferencesEditor.putInt("version", 3);
            preferencesEditor.commit();
        }
    }

    /*********** RUNTIME PERMISSIONS ***********/

    private boolean hasPhoneStatePermission() {
        // True only when READ_PHONE_STATE is granted at runtime; onCreate, onResume and onDestroy
        // each require this together with notification-policy access.
        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Below Android M there is no such access to grant, so the result is true; from M on it
     * reflects whether this app may change Do Not Disturb.
     */
    private boolean hasNotificationPolicyAccess() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            assert notificationManager != null;
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                return false;
            }
        }
        return true;
    }

    /******************** END ********************/

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            // Each case opens a dialog, another activity or a store page; after any item,
            // including an unmatched id, the drawer is closed below and true is returned so the
            // selection counts as handled.
            case R.id.menu_thanks:
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getResources().getString(R.string.special_thanks));
                builder.setMessage(getResources().getString(R.string.thanks_header)
                        + "\n\n@contributor1\n@contributor2\n@contributor3\n@contributor4\n@contributor5\n@contributor6\n");
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
                break;

            case R.id.changelog:
                showChangelog(false);
                break;

            case R.id.faq:
                startActivity(new Intent(MainActivity.this, FAQ.class));
                break;

            case R.id.menu_about :
                // Inflated with no parent because the dialog itself becomes the container for the
                // about layout.
                View aboutView = getLayoutInflater().inflate(R.layout.about, null);
                AlertDialog.Builder alrtBld = new AlertDialog.Builder(MainActivity.this);
                alrtBld.setView(aboutView);
                alrtBld
                        .setPositiveButton(R.string.OK, null);
                alrtBld.show();
                break;

            case R.id.menu_other_apps :
                View otherAppsView = getLayoutInflater().inflate(R.layout.other_apps, null);
                AlertDialog.Builder otherAppsViewBuilder = new AlertDialog.Builder(MainActivity.this);
                otherAppsViewBuilder.setView(otherAppsView);
                otherAppsViewBuilder.setTitle(R.string.other_apps);
                otherAppsViewBuilder.setPositiveButton(R.string.OK, null);
                otherAppsViewBuilder.show();
                // Listeners are attached to the same inflated view the dialog displays, so tapping
                // an entry there opens its store page.
                otherAppsClickManager(otherAppsView);
                break;

            case R.id.menu_sensor_info :
                startActivity(new Intent(MainActivity.this, SensorInfo.class));
                break;

            case R.id.menu_contact:
                // Asks before leaving the app: OK builds a mailto: send intent with address and
                // subject filled in, Cancel does nothing, and the neutral button opens the FAQ
                // instead.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.sure_to_mail))
                        .setMessage(getString(R.string.sure_to_mail_exp))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, final int i) {
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mail.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report for pickRingStop");
                                // If starting the chooser throws, the exception message is shown
                                // as a toast instead of letting the activity crash.
                                try {
                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.select_mail)));
                                } catch (final Exception e) {
                                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                startActivity(new Intent(MainActivity.this, FAQ.class));
                            }
                        })
                        .show();
                break;

            case R.id.menu_rate:
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                // A market: URI for this app's own package name, handled by an installed store
                // app.
                rateApp.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rateApp);
                break;
        }

        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise, once "firstRun" has been cleared and the
        // user has not opted out, a rating prompt replaces leaving; since "firstRun" is cleared
        // only in onDestroy, the first session never asks. With neither condition met, the
        // activity simply finishes.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (!preferences.getBoolean("firstRun", true) && preferences.getBoolean("askForRating", true)) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.rate_dialog_title);
            alert.setMessage(R.string.rate_dialog_message);
            alert.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent rateApp = new Intent(Intent.ACTION_VIEW);
                    rateApp.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(rateApp);
                    // Accepting also turns off future prompts, so a user who went to the store
                    // page is not asked again.
                    preferencesEditor.putBoolean("askForRating", false);
                    preferencesEditor.commit();
                    finish();
                }
            });
            alert.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Later leaves "askForRating" true, so the prompt appears again the next time
                    // back is pressed with the drawer closed.
                    finish();
                }
            });
            alert.setNeutralButton(R.string.never_show, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Stores the opt-out before finishing, so it holds for every later session.
                    preferencesEditor.putBoolean("askForRating", false);
                    preferencesEditor.commit();
                    finish();
                }
            });
            alert.setIcon(R.drawable.ic_rate);
            // Not cancelable: the only ways out are the three buttons, and each one finishes the
            // activity.
            alert.setCancelable(false);
            alert.show();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the toolbar's navigation icon to the drawer so tapping it opens and closes the
        // drawer; the two strings describe those actions for accessibility.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);

        // Sync the drawer indicator with the current drawer state
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Menu selections come back to onNavigationItemSelected in this activity.
        navigationView.setNavigationItemSelectedListener(MainActivity.this);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        assert sensorManager != null;
        // getDefaultSensor returns null when the device lacks that sensor type, which later
        // branches rely on.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        adBanner = findViewById(R.id.mainActivityAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        adBanner.loadAd(adRequest);
        // When loading fails, the banner is set to GONE so it takes no space in the layout.
        adBanner.setAdListener(new AdListener() {
            @Override
            public final void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adBanner.setVisibility(View.GONE);
            }
        });

        // Either missing permission sends the user to PermissionScreen and ends this activity;
        // returning here leaves preferences and all view fields unassigned, so none of the setup
        // below runs.
        if (!hasNotificationPolicyAccess() || !hasPhoneStatePermission()) {
            startActivity(new Intent(MainActivity.this, PermissionScreen.class));
            finish();
            return;
        }

        //Defining the SharedPreferences
        preferences = getSharedPreferences("main", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        //Defining the Views
        pickSwitch = findViewById(R.id.pickToggle);
        waveSwitch = findViewById(R.id.waveToggle);
        sensitivitySeekBar = findViewById(R.id.pickSensitivity);
        calibrateButton = findViewById(R.id.pickCalibrate);
        fakeCallButton = findViewById(R.id.fakeCallButton);

        // With neither sensor, no feature can work. The dialog can't be dismissed except by
        // closing the activity; onResume then finds both features' sensors missing and disables them.
        if (proximitySensor == null && accelerometer == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
            ab.setTitle(R.string.sensor_unavailable_title);
            ab.setMessage(R.string.sensor_unavailable_explanation);
            ab.setCancelable(false);
            ab.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            ab.show();
        }

        else {
            // "firstRun" is cleared only in onDestroy, and only once permissions are granted.
            // Without them onCreate returns before this, so these first-run dialogs and defaults
            // wait for the first launch that has both.
            if (preferences.getBoolean("firstRun", true)) {
                // Defaults written once: sensitivity 5, the same value the controls and the motion
                // service fall back to, and version 3 so showChangelog(true) stays quiet for a
                // fresh install.
                preferencesEditor.putInt("sensitivity", 5);
                preferencesEditor.putInt("version", 3);
                preferencesEditor.commit();

                // Shown only on API 21 and 22, the two Lollipop levels.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    AlertDialog.Builder alrtBld = new AlertDialog.Builder(MainActivity.this);
                    alrtBld.setTitle(R.string.lollipop_issue);
                    alrtBld.setMessage(R.string.lollipop_issue_explanation);
                    alrtBld.setPositiveButton(R.string.OK, null);
                    alrtBld.show();
                }

                // At most one missing-sensor notice is shown. Reaching here means at least one
                // sensor exists, so a null accelerometer implies a present proximity sensor, and
                // the else branch covers the reverse.
                if (accelerometer == null) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                    ab.setTitle(R.string.accelerometer_unavailable_title);
                    ab.setMessage(R.string.accelerometer_unavailable_explanation);
                    ab.setNegativeButton(R.string.close, null);
                    ab.show();
                }

                else if (proximitySensor == null) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                    ab.setTitle(R.string.proximity_unavailable_title);
                    ab.setMessage(R.string.proximity_unavailable_explanation);
                    ab.setNegativeButton(R.string.close, null);
                    ab.show();
                }
            }

            else {
                // Returning users see the 2.0 notes once if their stored version is older.
                showChangelog(true);
            }
            fakeCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The fake call is offered only while pick or wave is on; otherwise a toast
                    // says nothing is enabled.
                    if (preferences.getBoolean("pick", false) | preferences.getBoolean("wave", false)) {
                        // A one-element array so the anonymous listeners can decrement the count,
                        // because captured locals must be final.
                        final int[] countdown = {3};
                        final TextView countdownText = new TextView(MainActivity.this);
                        countdownText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        countdownText.setGravity(Gravity.CENTER_HORIZONTAL);
                        countdownText.setTextSize(40f);
                        countdownText.setPadding(10, 10, 10, 0);
                        countdownText.setTextColor(getResources().getColor(android.R.color.white));

                        final Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.slide_out_right);
                        final Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.slide_in_left);

                        // Not cancelable, so the countdown ends only through Cancel, Start or
                        // reaching zero. Both buttons remove the pending task first, so it cannot
                        // start FakeCall again after the dialog is gone.
                        final AlertDialog countdownDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.fakeCallStaringIn)
                                .setView(countdownText)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        if (countdownHandler!=null && countdownTask!=null) {
                                            countdownHandler.removeCallbacks(countdownTask);
                                        }
                                    }
                                })
                                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling the pending task before launching keeps a
                                        // later tick from starting a second FakeCall.
                                        if (countdownHandler!=null && countdownTask!=null) {
                                            countdownHandler.removeCallbacks(countdownTask);
                                        }
                                        startActivity(new Intent(MainActivity.this, FakeCall.class));
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        countdownDialog.show();

                        // Stored in fields so the dialog buttons, which were created before these
                        // objects, can still reach them.
                        countdownHandler = new Handler();
                        countdownTask = new Runnable(){
                            public void run() {
                                // Trace from 3. The first run slides the text out, and when that
                                // animation ends it shows "3", drops the count to 2 and the task
                                // reposts itself after 1000 ms. The next runs show "2" and "1" the
                                // same way. The fourth run finds 0, closes the dialog and starts
                                // FakeCall, about three seconds after the tap.
                                if (countdown[0]==0) {
                                    countdownDialog.dismiss();
                                    startActivity(new Intent(MainActivity.this, FakeCall.class));
                                }
                                else {
                                    countdownText.startAnimation(slideOut);
                                    // Set right after startAnimation; the animation advances only
                                    // on later frames, so its end still reaches this listener.
                                    // Each run replaces the listener with a new one.
                                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public final void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public final void onAnimationEnd(Animation animation) {
                                            // Post-decrement: the current count is shown and then
                                            // reduced, so the digits run 3, 2, 1, and the text is
                                            // blank until the first slide-out ends.
                                            countdownText.setText((countdown[0]--) + "");
                                            countdownText.startAnimation(slideIn);
                                        }

                                        @Override
                                        public final void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    countdownHandler.postDelayed(countdownTask, 1000);
                                }
                            }
                        };
                        // The first run happens immediately, so the first slide starts as soon as
                        // the dialog opens.
                        countdownTask.run();

                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.nothing_enabled), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Shared between the countdown task and its dialog buttons; each tap on the fake-call button
     * replaces both with a new pair.
     */
    Handler countdownHandler;
    Runnable countdownTask;

    @Override
    protected void onDestroy() {

        // Clears "firstRun" only once both permissions are held, so first-run setup and dialogs
        // still come on the first launch after the user grants them.
        if (hasPhoneStatePermission() && hasNotificationPolicyAccess() && preferences.getBoolean("firstRun", true)) {
            preferencesEditor.putBoolean("firstRun", false);
            preferencesEditor.commit();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. A build with another package name gets a dialog that only closes
        // the activity or opens the store page of "lanbenor.pickringstop".
        if(!getPackageName().equals("lanbenor.pickringstop")) {
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
            ad.setTitle(R.string.copied_app);
            ad.setMessage(R.string.copied_app_exp);
            ad.setCancelable(false);
            ad.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            ad.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Intent rateApp = new Intent(Intent.ACTION_VIEW);
                    rateApp.setData(Uri.parse("market://details?id=lanbenor.pickringstop"));
                    startActivity(rateApp);
                }
            });

            ad.show();
        }
        else if (hasNotificationPolicyAccess() && hasPhoneStatePermission()) {

            // Pick controls need the accelerometer. With it, the switch, calibrate button, seek
            // bar and label are restored from "pick" and "sensitivity" (default 5) and their
            // listeners are attached. Without it, they are forced off and disabled.
            if (accelerometer != null){
                pickSwitch.setChecked(preferences.getBoolean("pick", false));
                // Calibration can be reached only while the pick feature is on.
                calibrateButton.setEnabled(pickSwitch.isChecked());
                sensitivitySeekBar.setProgress(preferences.getInt("sensitivity", 5));
                sensitivityValue = findViewById(R.id.sensitivityValue);
                sensitivityValue.setText(Integer.toString(preferences.getInt("sensitivity", 5)));
                // Listeners are attached again on every resume, replacing the earlier ones; each
                // change commits at once and enables or disables the dependent controls.
                pickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferencesEditor.putBoolean("pick", isChecked);
                        preferencesEditor.commit();
                        sensitivitySeekBar.setEnabled(isChecked);
                        calibrateButton.setEnabled(isChecked);
                    }
                });
                calibrateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, PickCalibrate.class));
                    }
                });
                sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Stores the raw progress as the sensitivity. The label is then read back
                        // from preferences, so it shows the value that was saved.
                        preferencesEditor.putInt("sensitivity", progress);
                        preferencesEditor.commit();
                        sensitivityValue.setText(Integer.toString(preferences.getInt("sensitivity", 5)));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            else {
                pickSwitch.setChecked(false);
                pickSwitch.setEnabled(false);
                sensitivitySeekBar.setEnabled(false);
                calibrateButton.setEnabled(false);
            }
            // Applies in both branches: the seek bar is usable only while the pick switch is on,
            // and that switch is always off when the accelerometer is missing.
            sensitivitySeekBar.setEnabled(pickSwitch.isChecked());

            // The wave feature depends on the proximity sensor in the same way. Without it the
            // switch is forced off and disabled, but the stored "wave" value is left unchanged.
            if (proximitySensor != null) {
                waveSwitch.setChecked(preferences.getBoolean("wave", false));
                waveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferencesEditor.putBoolean("wave", isChecked);
                        preferencesEditor.commit();
                    }
                });
            }
            else {
                waveSwitch.setChecked(false);
                waveSwitch.setEnabled(false);
            }
        }
        else {
            // Permissions revoked while the screen was away send the user back to
            // PermissionScreen.
            startActivity(new Intent(MainActivity.this, PermissionScreen.class));
            finish();
        }
    }

    /**
     * Wires each entry of the other-apps layout to the store page of one package. Each id is
     * looked up inside the given view, so it must be a view inflated from that layout.
     */
    public void otherAppsClickManager(View otherAppsView) {
        otherAppsView.findViewById(R.id.motodisplay_handwave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse("market://details?id=com.example.motodisplayhandwave"));
                startActivity(rateApp);
            }
        });

        otherAppsView.findViewById(R.id.instamean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse("market://details?id=lanbenor.instamean"));
                startActivity(rateApp);
            }
        });

        otherAppsView.findViewById(R.id.bg_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse("market://details?id=lanbenor.bgvideo"));
                startActivity(rateApp);
            }
        });

        otherAppsView.findViewById(R.id.opcode_8085).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse("market://details?id=lanbenor.opcode8085"));
                startActivity(rateApp);
            }
        });
    }
}
