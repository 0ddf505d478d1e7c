/*
 * Shared constants for H.264 video: its MIME type, a microsecond timeout and the Live555 stream
 * state names.
 */
package com.quabera.onvu360.data;

public class Definitions {
	public static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
	
	public static enum Live555State {
		INITIALISED,
		STARTED,
		STOPPING,
		STOPPED,
		READY,
		BUFFERING,
		PLAYING,
		PAUSED,
		PAUSING,
		STARTING,
		FAILED
	}

	public static final int TIMEOUT_USEC = 100;
}
