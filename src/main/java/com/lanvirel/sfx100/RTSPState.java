package com.lanvirel.sfx100;

/**
 * Where a Client stands: STARTED after SETUP, RESTARTING while the first PLAY reply is read, then
 * PLAYING, PAUSED or STOPPED.
 */
enum RTSPState {
    STARTED,
    RESTARTING,
    PLAYING,
    PAUSED,
    STOPPED
}
