/*
 * Callback contract for a streaming client: it reports frames, format readiness, redirects,
 * failures, buffering and play-state changes, and clock ticks and log lines, with a client id on
 * every call except frame, tick and log.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;

public interface ClientListener {
    void clientFrame(VideoFrameBuffer buffer, boolean keyFrame);

    void clientJPEGFormatReady(StreamInfo si, int clientid);

    void clientMediaFormatReady(MediaFormat outputFormat, StreamInfo streamInfo, int clientid);

    void clientRedirect(RTSPRedirect redir, int clientid);

    void clientFailed(int reason, int clientid);

    void clientStarted(int clientid);

    void clientBuffering(boolean buffering, int clientid);

    void clientPlaying(int clientid);

    void clientPaused(int clientid);

    void clientStopped(int clientid);

    void clientTick(double tick);

    void clientLog(String entry);
}
