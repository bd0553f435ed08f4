/*
 * Turns accelerometer readings into a three-way tilt value and stores it in the static field
 * MainMidlet.tiltDirection, where other code can read it.
 */
package game.td.core.free;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerListener implements SensorEventListener {
    final MainMidlet activity;

    AccelerometerListener(MainMidlet activity) {
        this.activity = activity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // values[1] is the y-axis reading. Anything inside the dead band between -2 and 2
            // gives 0, so 2.5 gives -1 and -3.0 gives 1.
            if (event.values[1] >= 2.0F)
                MainMidlet.tiltDirection = -1;
            else if (event.values[1] <= -2.0F)
                MainMidlet.tiltDirection = 1;
            else
                MainMidlet.tiltDirection = 0;
        }
    }
}
