package com.quabera.onvu360.interfaces;

/**
 * Defines an interface for receiving the result of a video test.
 */
public interface OnVideoTestEventListener {
    void testResult(boolean success);
}
