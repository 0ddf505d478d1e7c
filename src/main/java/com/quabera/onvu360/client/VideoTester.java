/*
 * Tests whether a video URI can be decoded by opening it with MediaExtractor on a background
 * thread, building a MediaCodec decoder for a video track, and then running a second thread that
 * feeds samples and counts decoded output buffers. Both threads share the extractor and codec
 * fields, and the decoder thread relies on the codec being started before it runs. The verdict
 * reaches the listener through testResult: false when no video track is found or setup throws, and
 * otherwise true only if five frames decode.
 */
package com.quabera.onvu360.client;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.quabera.onvu360.interfaces.OnVideoTestEventListener;

import java.nio.ByteBuffer;

public class VideoTester {
    private static final String TAG = "VideoTester";
    /**
     * Timeout for the dequeue calls, which MediaCodec takes in microseconds, so each wait is at
     * most 1 ms.
     */
    private static final int TIMEOUT = 1000;

    private OnVideoTestEventListener delegate;
    private Context ctx;
    private Uri videoFile;

    private MediaCodec videoCodec;
    private MediaExtractor videoExtractor;

    private Thread loadingThread;
    private Thread videoThread;

    public VideoTester(OnVideoTestEventListener delegate, Context ctx, Uri videoFile) {
        this.delegate = delegate;
        this.ctx = ctx;
        this.videoFile = videoFile;
    }

    /**
     * tests video, success will happen if at least 5 frames of the video can be decoded.
     */
    public void test() {
        // All work happens off the caller's thread, so test() returns at once and the result
        // arrives later through the delegate.
        loadingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    videoExtractor = new MediaExtractor();
                    videoExtractor.setDataSource(ctx, videoFile, null);

                    // Unselects every track so that readSampleData only returns samples from the
                    // video track selected below.
                    int n = videoExtractor.getTrackCount();
                    for (int u = 0; u < n; u++) {
                        videoExtractor.unselectTrack(u);
                    }

                    boolean foundVideo = false;

                    for (int i = 0; i < n; i++) {
                        MediaFormat format = videoExtractor.getTrackFormat(i);
                        Log.d(TAG, "Media format : " + format);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        // For a video track, the decoder is configured without an output surface
                        // and started before the decoder thread launches, because that thread
                        // reads input buffers from the codec right away.
                        if (mime != null && mime.startsWith("video")) {
                            videoExtractor.selectTrack(i);

                            videoCodec = MediaCodec.createDecoderByType(mime);
                            videoCodec.configure(format, null, null, 0);
                            videoCodec.start();

                            videoThread = new Thread(videoDecoder);
                            videoThread.start();

                            foundVideo = true;
                        }
                    }

                    // With no video track, no decoder thread exists to release the extractor, so
                    // it is released here.
                    if (!foundVideo) {
                        videoExtractor.release();
                        if (delegate != null) {
                            delegate.testResult(false);
                        }
                    }
                } catch (Exception e) {
                    // Releases whatever setup managed to create before the exception.
                    if (videoCodec != null) {
                        videoCodec.release();
                    }
                    if (videoExtractor != null) {
                        videoExtractor.release();
                    }
                    if (delegate != null) {
                        delegate.testResult(false);
                    }
                }
            }
        });

        loadingThread.start();
    }

    Runnable videoDecoder = new Runnable() {
        @Override
        public void run() {
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            boolean videoIsOver = false;

            // This array is indexed by the values that dequeueInputBuffer returns.
            final ByteBuffer[] inputBuffers = videoCodec.getInputBuffers();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            boolean videoFrameSuccess = false;
            int successfulFrames = 0;
            while (!videoIsOver) {
                if (!videoIsOver) {
                    try {
                        // Each pass queues at most one sample. A negative index means no input
                        // buffer freed up within the timeout, so the same sample is retried after
                        // the sleep.
                        int inputBufIndex = videoCodec.dequeueInputBuffer(TIMEOUT);
                        if (inputBufIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inputBufIndex];
                            int sampleSize = videoExtractor.readSampleData(buffer, 0);
                            // A value of -1 means the samples are exhausted. The break skips the
                            // success check, so the result stays false.
                            if (sampleSize == -1) {
                                // end of stream: stop right away
                                videoIsOver = true;
                                break;
                            } else {
                                videoCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, videoExtractor.getSampleTime(), videoExtractor.getSampleFlags());

                                // Output is polled once per queued sample. A decoder that lags
                                // returns INFO_TRY_AGAIN_LATER for early samples, so five frames
                                // can take more than five samples, for example seven if the first
                                // two polls find nothing.
                                final int res = videoCodec.dequeueOutputBuffer(videoInfo, TIMEOUT);
                                switch (res) {
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    {
                                        // Nothing to do
                                        break;
                                    }
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    {
                                        break;
                                    }
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    {
                                        MediaFormat format = videoCodec.getOutputFormat();
                                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + format);

                                        break;
                                    }
                                    // A non-negative result is the index of a decoded frame. It is
                                    // counted and released without rendering, since no surface was
                                    // configured.
                                    default:
                                    {
                                        Log.d(TAG, "Success");
                                        successfulFrames++;
                                        // if at least 5 frames have been decoded successfully, we can assume video can be played
                                        if (successfulFrames == 5) {
                                            videoFrameSuccess = true;
                                            videoIsOver = true;
                                        }
                                        videoCodec.releaseOutputBuffer(res, false);
                                    }
                                }
                                // Once the fifth frame is reached the extractor stops advancing.
                                // Otherwise, advance() returning false after the last sample ends
                                // the loop.
                                if (!videoFrameSuccess) {
                                    videoIsOver = !videoExtractor.advance();
                                }
                            }
                        }
                        try {
                            // Pauses 50 ms per pass, whether or not an input buffer was obtained.
                            Thread.sleep(50);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception ex) {
                        // Any codec or extractor error ends the loop, and the result reported is
                        // whatever videoFrameSuccess already holds.
                        videoIsOver = true;
                    }
                }
            }
            // The decoder thread owns the codec and extractor once started, so every way out of
            // the loop passes through this release.
            try {
                if (videoCodec != null) {
                    videoCodec.stop();
                    videoCodec.release();
                }
                if (videoExtractor != null) {
                    videoExtractor.release();
                }
            } catch (Exception e2) {
                Log.e(TAG, e2.getMessage(), e2);
            }

            if (delegate != null) {
                delegate.testResult(videoFrameSuccess);
            }
        }
    };
}
