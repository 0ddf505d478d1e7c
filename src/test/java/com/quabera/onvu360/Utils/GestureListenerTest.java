/*
 * Tests three touch and sensor listeners. DewarperGestureListener is driven through a
 * GestureDetectorCompat and changes a real DewarperGLSurfaceView. Evo180GestureListener gets
 * events through onTouch, and anonymous subclasses record its scale and drag values.
 * ShakeGestureListener gets accelerometer events directly. touch() builds the multi-finger
 * MotionEvents, each one 20 ms after the last through the shared time field. That field starts at
 * zero for each test, because JUnit makes a new instance per test method.
 */
package com.quabera.onvu360.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;

import com.quabera.ogsdk.DewarperGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event clock in milliseconds, advanced by touch(); the down time stays 0.
     */
    private long time;

    /** A touch event at the next time step; xy holds x, y for each finger down. */
    private MotionEvent touch(int action, float... xy) {
        // Each finger takes two values, so an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the finger order, so a pointer's index equals its id.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Advanced before use, so the first event of a test is at 20 ms.
        time += 20;
        // Meta and button state are 0, the precisions are 1, and the device id, edge flags, source
        // and flags are 0.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the index bits: 5 | (1 << 8) = 261, the
     * second finger going down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void dewarperDragPansAndTiltsAndPinchZooms() {
        DewarperGLSurfaceView view = new DewarperGLSurfaceView(context);
        // Starts from the default pose, drawn once, so pan 90 and zoom 90 are the baselines for
        // the checks below.
        view.goToDefaultPosition();
        view.drawView();
        DewarperGestureListener gestures = new DewarperGestureListener(context);
        gestures.setmDewarperGLSurfaceView(view);
        GestureDetectorCompat detector = new GestureDetectorCompat(context, gestures);

        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 160));
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 220));
        // A 100 by 120 px drag.
        detector.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 220));
        assertNotEquals(90.0, view.pan, 0.01);
        assertTrue("tilt " + view.tilt, view.tilt > 0);
        // Dragging must not change zoom.
        assertEquals(90.0, view.zoom, 0.0);

        // The pinch starts at the first two-finger move (200 px apart) and spreads to 300 px.
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        // The second finger lands 100 px away; the first move below sets the 200 px starting span.
        detector.onTouchEvent(touch(SECOND_DOWN, 100, 300, 200, 300));
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 300, 300));
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 400, 300));
        // Zoom shrinks in inverse proportion to the span: 90 × 200 / 300 = 60.
        assertEquals(90.0 * 200 / 300, view.zoom, 0.01);
    }

    @Test
    public void evo180PinchScalesUpFromOne() {
        final List<Float> scales = new ArrayList<>();
        // Records the current scale at each scale callback and ignores drags.
        Evo180GestureListener gestures = new Evo180GestureListener(context) {
            @Override
            public void onScaleEvent() {
                scales.add(getCurrentScale());
            }

            @Override
            public void onDragEvent() {
            }
        };

        gestures.onTouch(null, touch(MotionEvent.ACTION_DOWN, 300, 400));
        // Fingers 400 px apart; the two moves spread them to 600 and then 800 px.
        gestures.onTouch(null, touch(SECOND_DOWN, 300, 400, 700, 400));
        gestures.onTouch(null, touch(MotionEvent.ACTION_MOVE, 200, 400, 800, 400));
        gestures.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 400, 900, 400));

        assertTrue(scales.toString(), scales.size() > 0);
        // A spreading pinch must end with a scale above 1.
        assertTrue(scales.toString(), scales.get(scales.size() - 1) > 1f);
    }

    @Test
    public void evo180DragReportsLastMinusCurrent() {
        final List<float[]> drags = new ArrayList<>();
        Evo180GestureListener gestures = new Evo180GestureListener(context) {
            @Override
            public void onScaleEvent() {
            }

            @Override
            public void onDragEvent() {
                drags.add(new float[] { getTranslateX(), getTranslateY() });
            }
        };

        // One finger: down at (100, 100), then moves to (130, 90) and (140, 90).
        gestures.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100, 100));
        gestures.onTouch(null, touch(MotionEvent.ACTION_MOVE, 130, 90));
        gestures.onTouch(null, touch(MotionEvent.ACTION_MOVE, 140, 90));

        // One drag callback for each move.
        assertEquals(2, drags.size());
        // First drag: last minus current is 100 − 130 = −30 in x and 100 − 90 = 10 in y.
        assertEquals(-30f, drags.get(0)[0], 0f);
        assertEquals(10f, drags.get(0)[1], 0f);
        // Second drag: 130 − 140 = −10, measured from the previous move, not from the down.
        assertEquals(-10f, drags.get(1)[0], 0f);
        // With no pinch the scale stays at its starting value of 1.
        assertEquals(1f, gestures.getCurrentScale(), 0f);
    }

    @Test
    public void shakeSkipsTheFirstReadingAndReportsAShakeAlongZ() {
        // A one-element array lets the lambda change the count.
        final int[] shakes = {0};
        ShakeGestureListener shake = new ShakeGestureListener();
        shake.setOnShakeListener(() -> shakes[0]++);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Held upright (gravity on y): no shake; then pushed along z: one.
        float[][] readings = { {0.1f, 9.8f, 0.2f}, {0.2f, 9.7f, 12f} };
        for (int i = 0; i < readings.length; i++) {
            shake.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(readings[i]).build());
            // After reading i the count must be i: the first reading never counts, and the z push
            // counts once.
            assertEquals(i, shakes[0]);
        }
    }
}
