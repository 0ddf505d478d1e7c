/*
 * Callbacks for a camera stream: playing, stopped, failure codes, stream timing info, timestamp
 * ticks, buffering and decoding errors.
 */
package com.quabera.onvu360.interfaces;

public interface OnRTSPEventListener {
    void onCameraPlaying();
    void onCameraStopped();
    void onCameraFailed(int error);
    void onCameraStreamError(int error);
    void onCameraStreamInfo(double frameRate, double startTime, double duration);
    void onCameraTick(long pts);
    void onCameraBuffering(boolean start);
    void onDecodingError(boolean d);
}
