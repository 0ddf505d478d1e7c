package com.quabera.onvu360.interfaces;

/**
 * Receives state changes, per-frame ticks and errors from an RTSP camera stream.
 */
public interface OnRTSPEventListener {
    void onCameraPlaying();
    void onCameraStopped();
    void onCameraFailed(int id);
    void onCameraStreamError(int error);
    void onCameraStreamInfo(double d1, double d2, double d3);
    void onCameraTick(long pts);
    void onCameraBuffering(boolean start);
    void onDecodingError(boolean d);
}
