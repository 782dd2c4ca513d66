/*
 * Drives StepTrackerService with synthetic accelerometer readings and checks the counts it shares
 * with the bridge. The first test starts the pedometer through the bridge and then builds the
 * service itself from the intent the activity asked to start, since Robolectric only records that
 * request. The bridge then reads steps, a snapshot and a one-shot delta. The second test uses the
 * service's static accessors to compare two sensitivity extras on the same peak.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class StepTrackerServiceTest extends PortalTest {
    private ServiceController<StepTrackerService> service;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /**
     * The accelerometer is added between create and startCommand, so it is present by the time the
     * start command runs.
     */
    private void startService(Intent intent) {
        service = Robolectric.buildService(StepTrackerService.class, intent).create();
        sensors = shadowOf(service.get().getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        service.startCommand(0, 1);
    }

    /** One reading whose magnitude stands this far above gravity, at this many ms. */
    private void reading(float aboveGravity, long ms) {
        // Sensor timestamps are in nanoseconds, hence ms times 1,000,000. The vector lies along z,
        // so its magnitude is gravity plus aboveGravity; 3f gives about 12.81.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{ 0f, 0f, SensorManager.GRAVITY_EARTH + aboveGravity })
                .setTimestamp(ms * 1_000_000L).build());
    }

    @Test
    public void pedometerCountsStridesAndHandsTheDeltaOnce() {
        launch();
        bridge.startPedometer("normal");
        lastScript();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(StepTrackerService.class.getName(), started.getComponent().getClassName());
        startService(started);
        assertTrue(bridge.isPedometerRunning());

        reading(3f, 0);     // a step
        reading(0f, 100);
        reading(3f, 150);   // too soon after it: the same stride
        reading(0f, 200);
        reading(1f, 600);   // a small shake
        reading(3f, 1000);  // a step, held above the threshold
        reading(3f, 1400);
        reading(0f, 1500);
        reading(3f, 2000);  // a step
        assertEquals(3, bridge.getStepCount());
        // The snapshot reports the delta without consuming it. Only consumeStepDelta resets it,
        // which is why the second call returns 0.
        assertEquals("{\"running\":true,\"steps\":3,\"delta\":3,\"sensitivity\":\"normal\"}", bridge.getPedometerSnapshot());
        assertEquals(3, bridge.consumeStepDelta());
        assertEquals(0, bridge.consumeStepDelta());

        bridge.stopPedometer();
        lastScript();
        assertEquals(StepTrackerService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Stopping only records a stop request, so the service is destroyed by hand. After that it
        // is off the sensor manager and not running, yet the session total of 3 stays readable.
        service.destroy();
        assertFalse(bridge.isPedometerRunning());
        assertFalse(sensors.hasListener(service.get()));
        assertEquals(3, bridge.getSessionSteps());
    }

    @Test
    public void highSensitivityCountsAPeakThatNormalIgnores() {
        int[] steps = new int[2];
        String[] sensitivities = { "fast", "high" };
        for (int i = 0; i < 2; i++) {
            // After "fast" the snapshot says normal, so that value falls back to normal, which
            // ignores a peak 2 above gravity that high counts. Steps are read before each destroy.
            startService(new Intent().putExtra(StepTrackerService.EXTRA_SENSITIVITY, sensitivities[i]));
            reading(2f, 0);
            steps[i] = StepTrackerService.getSessionSteps();
            if (i == 0) assertTrue(StepTrackerService.snapshotJson().contains("\"sensitivity\":\"normal\""));
            service.destroy();
        }
        assertEquals(0, steps[0]);
        assertEquals(1, steps[1]);
    }
}
