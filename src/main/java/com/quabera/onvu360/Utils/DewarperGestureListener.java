package com.quabera.onvu360.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quabera.ogsdk.DewarperGLSurfaceView;

/**
 * Dewarper gestures, fed by MainActivity's GestureDetectorCompat. One finger drags pan and tilt
 * from panBaseValue and tiltBaseValue by its move from startX/startY; two fingers pinch zoom (the
 * view's field of view) from zoomBaseValue by the ratio of the first to the current finger
 * distance. MainActivity resets these fields when the finger count changes.
 */
public class DewarperGestureListener implements GestureDetector.OnGestureListener {

    /** Finger distance at the start of a pinch, -1 while unset. */
    public double initialTwoFingerDistance = -1;
    public double zoomBaseValue;
    public float startX, startY;
    public double panBaseValue, tiltBaseValue;

    private final Context context;
    private DewarperGLSurfaceView mDewarperGLSurfaceView;

    public DewarperGestureListener(Context context) {
        this.context = context;
    }

    public void setmDewarperGLSurfaceView(DewarperGLSurfaceView view) {
        mDewarperGLSurfaceView = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mDewarperGLSurfaceView == null)
            return false;
        startX = e.getX();
        startY = e.getY();
        panBaseValue = mDewarperGLSurfaceView.pan;
        tiltBaseValue = mDewarperGLSurfaceView.tilt;
        zoomBaseValue = mDewarperGLSurfaceView.zoom;
        initialTwoFingerDistance = -1;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mDewarperGLSurfaceView == null)
            return false;

        if (e2.getPointerCount() >= 2) {
            double distance = Math.hypot(e2.getX(0) - e2.getX(1), e2.getY(0) - e2.getY(1));
            if (initialTwoFingerDistance < 0) {
                initialTwoFingerDistance = distance;
            } else if (distance > 0) {
                // Spreading the fingers narrows the field of view, that is zooms in.
                mDewarperGLSurfaceView.zoom = zoomBaseValue * initialTwoFingerDistance / distance;
            }
        } else {
            // A drag across the whole screen width turns the view by its field of view, so the
            // picture follows the finger.
            double degreesPerPixel = mDewarperGLSurfaceView.zoom / context.getResources().getDisplayMetrics().widthPixels;
            mDewarperGLSurfaceView.pan = panBaseValue - (e2.getX() - startX) * degreesPerPixel;
            mDewarperGLSurfaceView.tilt = tiltBaseValue + (e2.getY() - startY) * degreesPerPixel;
        }
        mDewarperGLSurfaceView.drawView();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
