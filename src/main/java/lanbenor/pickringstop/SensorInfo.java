/*
 * Diagnostic screen that shows live raw accelerometer X/Y/Z and proximity readings. The user can
 * see whether the device has the sensors that pick and wave detection rely on. A missing sensor
 * shows "N/A" and gets no listener. Sensors that are present share this activity as their
 * listener, and onSensorChanged routes each event by sensor type.
 */
package lanbenor.pickringstop;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SensorInfo extends AppCompatActivity implements SensorEventListener{

    TextView accelerometerText;
    TextView proximityText;
    Button closeButton;
    SensorManager sensorManager;
    Sensor proximitySensor;
    Sensor accelerometerSensor;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        accelerometerText = findViewById(R.id.accelerometerReadings);
        proximityText = findViewById(R.id.proximityReadings);
        closeButton = findViewById(R.id.closeSensorInfo);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        assert sensorManager != null;
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // getDefaultSensor returns null when the device has no sensor of that type.
        if (proximitySensor == null) proximityText.setText("N/A");
        else sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        if (accelerometerSensor == null) accelerometerText.setText("N/A");
        else sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single call removes this listener from every sensor it was registered on.
        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow closes the screen the same way the close button does.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each value is acceleration along one device axis in m/s².
            accelerometerText.setText("X: " + event.values[0] + "\nY: " + event.values[1] + "\nZ: " + event.values[2]);
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Distance in centimetres; many proximity sensors report only a near value and a far
            // value.
            proximityText.setText(event.values[0] + "");
        }
    }
}
