package com.quabera.onvu360.interfaces;

/**
 * Defines an interface for receiving events from a video player.
 */
public interface OnVideoPlayerEventListener {
    void videoReady();
    void videoPlaying();
    void videoPaused();
    void videoStopped();
    void videoFailed(boolean fatal);
    void videoTick(long pts);
}
