package com.quabera.onvu360.Utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handling for the 180 (TextureView) picture. A pinch keeps a running scale that starts at
 * 1 (the stream's fitted size) and calls onScaleEvent; a one-finger drag calls onDragEvent with
 * getTranslateX/Y set to the move since the last event, last minus current. What a scale or a
 * drag does to the picture is left to the subclass.
 */
public abstract class Evo180GestureListener implements View.OnTouchListener {

    private final ScaleGestureDetector scaleDetector;
    private float currentScale = 1f;
    private float translateX, translateY;
    private float lastX, lastY;
    private float initialScaleX = 1f, initialScaleY = 1f;

    public Evo180GestureListener(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Never below the fitted size.
                currentScale = Math.max(1f, currentScale * detector.getScaleFactor());
                onScaleEvent();
                return true;
            }
        });
    }

    public abstract void onScaleEvent();

    public abstract void onDragEvent();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays becomes the drag origin, so the picture does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    translateX = lastX - event.getX();
                    translateY = lastY - event.getY();
                    lastX = event.getX();
                    lastY = event.getY();
                    onDragEvent();
                }
                break;
        }
        return true;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    /** The stream's fitted scale, handed over when the picture first shows. */
    public void setInitialScaleX(float initialScaleX) {
        this.initialScaleX = initialScaleX;
    }

    public void setInitialScaleY(float initialScaleY) {
        this.initialScaleY = initialScaleY;
    }
}
