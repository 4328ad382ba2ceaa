/*
 * Lets the user tune and save the pick-up sensitivity under "sensitivity" in the "main"
 * preferences, with live accelerometer feedback. Samples alternate between two states. A resting
 * sample records the baseline magnitude. Later samples compare their magnitude against that
 * baseline using a threshold taken from the seek bar. Once the threshold is crossed, "picked up"
 * is shown for liftSampleTarget samples, then the screen returns to resting and takes a fresh
 * baseline. Seek bar moves change the threshold at once but are saved only by the Save button.
 */
package lanbenor.pickringstop;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PickCalibrate extends AppCompatActivity implements SensorEventListener{

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    TextView stateLabel;
    SeekBar sensitivitySeekBar;
    TextView sensitivityValueLabel;
    Button saveButton;

    SensorManager sensorManager;
    Sensor accelerometer;

    /**
     * True means the next accelerometer sample becomes the new baseline.
     */
    boolean isResting;
    double restingMagnitude = 0;
    final int liftSampleTarget = 50;
    /**
     * Counts down from liftSampleTarget once a lift is seen; a value from 1 to 49 means a lift is
     * being shown.
     */
    int liftSamplesLeft;

    ImageView stateImage;

    /**
     * Euclidean length of the acceleration vector; a phone lying still reads about 9.8 m/s² from
     * gravity alone.
     */
    private static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_calibrate);

        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("main", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        stateLabel = findViewById(R.id.calibrateState);
        sensitivitySeekBar = findViewById(R.id.calibrateSeekbar);
        sensitivityValueLabel = findViewById(R.id.calibrateSensitivityValue);
        saveButton = findViewById(R.id.calibrateSave);
        stateImage = findViewById(R.id.stateImage);

        // 5 is used when no sensitivity has been saved yet.
        sensitivitySeekBar.setProgress(preferences.getInt("sensitivity", 5));
        sensitivityValueLabel.setText("" + preferences.getInt("sensitivity", 5));

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is removed both by Save and in onDestroy.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        isResting = true;
        liftSamplesLeft = liftSampleTarget;

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes here; onSensorChanged reads the progress directly on
                // every sample.
                sensitivityValueLabel.setText("" + sensitivitySeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putInt("sensitivity", sensitivitySeekBar.getProgress());
                // commit writes synchronously, so the value is stored before the screen finishes.
                preferencesEditor.commit();

                sensorManager.unregisterListener(PickCalibrate.this);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            if (isResting) {
                // The baseline comes from a single sample, so movement at that instant shifts it.
                restingMagnitude = magnitude(event.values[0], event.values[1], event.values[2]);
                isResting = false;
                stateLabel.setText(getString(R.string.resting));
                stateLabel.setTextColor(getResources().getColor(android.R.color.white));

                stateImage.setImageResource(R.drawable.ic_down_ringing);

                liftSamplesLeft = liftSampleTarget;

            } else {
                // higher sensitivity gives a smaller threshold
                double threshold = ((10 - sensitivitySeekBar.getProgress())) / ((sensitivitySeekBar.getProgress()+1) * 1.0);
                // Example: progress 5 gives (10-5)/6 ≈ 0.83 m/s², progress 0 gives 10, and
                // progress 10 gives 0, so at 10 any nonzero change counts as a lift.
                double valueMagnitude = magnitude(event.values[0], event.values[1], event.values[2]);

                // After the countdown reaches 0, this sample only flips back to resting; the next
                // sample records a new baseline even if the phone is still held.
                if (liftSamplesLeft <= 0) {
                    isResting = true;
                } else if (
                        (liftSamplesLeft < liftSampleTarget && liftSamplesLeft > 0)
                        ||
                        Math.abs(restingMagnitude - valueMagnitude) > threshold) {
                    stateLabel.setText(getString(R.string.picked_up));
                    stateLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                    stateImage.setImageResource(R.drawable.ic_lift_l);
                    // Once the count drops below 50, the first condition keeps this branch firing
                    // without motion. Trace: a crossing at 50 goes to 49, then 49 down to 0 follow
                    // automatically, so one lift shows "picked up" for 50 samples.
                    liftSamplesLeft--;
                }
            }

        }
    }
}
