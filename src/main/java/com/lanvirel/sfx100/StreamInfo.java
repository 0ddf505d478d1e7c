package com.lanvirel.sfx100;

/**
 * Stream details handed out with the decoder's format.
 */
public class StreamInfo {

    private int fps;

    public void setFps(int fps) {
        this.fps = fps;
    }
}
