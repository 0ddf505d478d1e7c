package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.shownDewarper;
import static com.quabera.onvu360.LiveViewTest.streamShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.quabera.ogsdk.DewarperGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.CameraStandIn;

/** Job 8: shaking the device returns the dewarped 360 view to its default pose. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private CameraStandIn standIn;
    private Sensor accelerometer;
    /**
     * Shadow of the application's SensorManager; reading() sends events through it to every
     * listener MainActivity registered.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        // No card: the recordings list, filled off the main thread, stays out of this test.
        standIn.setSdStatus(0);
        standIn.start(0, 0);
        addCamera(freshData(), "Front door", standIn, "admin", "secret");
        // The device's accelerometer, there before MainActivity looks for it.
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        standIn.stop();
    }

    /** One accelerometer reading in m/s² as the device reports it. */
    private void reading(long millis, float x, float y, float z) {
        // SensorEvent timestamps are in nanoseconds, so the 60 ms reading becomes 60,000,000 ns.
        // The test states time in milliseconds.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(millis * 1_000_000L).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void aShakeReturnsTheDewarpedViewToItsDefaultPose() {
        MainActivity main = startMain(null);
        // Group 0, child 0 is the one camera added in setUp.
        clickCamera(main, 0, 0);
        waitUntil("stream shown", () -> streamShown(main, "Front door"));
        DewarperGLSurfaceView view = shownDewarper(main);
        // Angles away from the default pose, so that a reset shows up in all three values.
        view.pan = 30;
        view.tilt = 60;
        view.zoom = 40;

        // Lying still (gravity on z), then swung sideways.
        reading(0, 0.1f, 0.2f, 9.8f);
        // A single reading gives no shake, so pan keeps the 30 it was given.
        assertEquals(30.0, view.pan, 0.0);
        // Within 120 ms the x value swings from +13 to -12, with gravity still on z.
        reading(60, 13f, 0.3f, 9.6f);
        reading(120, -12f, 0.2f, 9.9f);

        // The default pose is pan 90, tilt 0 and zoom 90.
        assertEquals(90.0, view.pan, 0.0);
        assertEquals(0.0, view.tilt, 0.0);
        assertEquals(90.0, view.zoom, 0.0);
    }
}
