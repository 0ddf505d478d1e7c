/*
 * Receives an RTSP video stream through a client library and decodes its H.264 frames with
 * MediaCodec onto a TextureView, reporting progress to a listener on the UI thread. The caller
 * runs configure, then init, then startClient; after that the client calls back on its own
 * threads. clientMediaFormatReady builds the codec and starts the decoder thread, clientFrame
 * queues frames into bufferQueue, and the decoder thread feeds them to the codec at a pace derived
 * from fps. live555State is shared by the callbacks and the decoder loop and moves playback
 * between buffering, playing, pausing and stopping. adjustAspectRatio fits the decoded picture
 * inside the view using sizes and density the caller sets.
 */
package com.quabera.onvu360.client;

import android.app.Activity;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lanvirel.sfx100.BufferQueue;
import com.lanvirel.sfx100.Client;
import com.lanvirel.sfx100.ClientListener;
import com.lanvirel.sfx100.RTSPRedirect;
import com.lanvirel.sfx100.StreamInfo;
import com.lanvirel.sfx100.VideoFrameBuffer;
import com.quabera.onvu360.data.Definitions;
import com.quabera.onvu360.interfaces.OnRTSPEventListener;
import com.quabera.onvu360.model.EvoCamera;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Acts as the client's delegate, so every ClientListener callback below runs on a client thread,
 * not the UI thread. Listener calls are therefore posted through activity.runOnUiThread.
 */
public class RTSPStream implements ClientListener {
    private static final String TAG = "RTSPStream";

    private int key = generateKey();

    private Activity activity;

    private EvoCamera camera;

    private Client rtspClient;

    private Thread rtspThread;
    private Thread decoderThread;

    private BufferQueue bufferQueue;

    private MediaFormat           mediaFormat;
    private MediaCodec            codec;

    /**
     * Written by adjustAspectRatio. scaledX and scaledY are density-scaled offsets, and
     * scaledWidth and scaledHeight are the fitted picture size in the same units as viewWidth and
     * viewHeight.
     */
    private float scaledX = 0;
    private float scaledY = 0;
    private float scaledWidth = 0;
    private float scaledHeight = 0;

    /**
     * Ratios of the fitted size to the view size, applied as the TextureView transform scale.
     */
    private float scaleX;
    private float scaleY;

    /**
     * Must be set to non-zero values before adjustAspectRatio runs, because the scale factors
     * divide by them.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;

    private float density;

    private TextureView textureView;

    private boolean starting;
    private boolean failed;
    private boolean stopping;
    private boolean quality;

    private boolean forcePalette;
    private int orientation;

    private boolean seeking;

    private boolean waitForKeyFrame;

    private boolean restart;
    /**
     * bufferCount is the number of frames waiting in bufferQueue. It must pass bufferLength before
     * playback starts, and it drops playback back to buffering once it falls to bufferMin.
     * sleepTime is the per-frame pacing in milliseconds; at 5 fps the values are 15, 2 and 190.
     */
    private int     bufferCount;
    private int     bufferLength;
    private int     bufferMin;
    private long    sleepTime;
    private boolean forced;
    /**
     * Gates clientFrame, so frames that arrive before the codec is configured are dropped.
     */
    private boolean isCodecReady;
    private boolean isJpeg;
    /**
     * lastNPT and fCount hold clientTick's previous time and the ticks counted since the last
     * frame-rate update.
     */
    private double  lastNPT;
    private long    lastTick;
    private int     fCount;
    /**
     * Ends the decoder loop when true; clientStopped and clientFailed set it.
     */
    private boolean endOfStream;

    private int videoWidth;
    private int videoHeight;
    private int fps;

    /**
     * Counts consecutive INFO_TRY_AGAIN_LATER results. It is reset whenever an output buffer is
     * released.
     */
    private int decodeError;

    private OnRTSPEventListener mOnRTSPEventListener;

    private Definitions.Live555State       live555State;
    /**
     * Microseconds per frame, 1000000 / fps, so 200000 at 5 fps.
     */
    private long presentationTime;

    /**
     * Allows one fallback codec setup per object, because nothing resets it once it is set.
     */
    private boolean mediaCodecRetry;

    private boolean playback;
    private boolean playing;

    public RTSPStream(Activity activity, OnRTSPEventListener listener) {
        this.activity = activity;
        mOnRTSPEventListener = listener;
    }

    /**
     * Creates a fresh Client for each call and registers this object as its delegate. The preset
     * video size is replaced with the stream's real size when clientMediaFormatReady runs.
     */
    public void configure(EvoCamera camera) {
        this.camera = camera;

        rtspClient = new Client();
        rtspClient.delegate = this;

        rtspClient.setRtspTime(camera.getRtspTime());

        rtspClient.setUrl(camera.getRtspURL());

        rtspClient.setWidth(2144);
        rtspClient.setHeight(1944);

        videoHeight = 1944;
        videoWidth = 2144;
    }

    /**
     * Must run before startClient, because clientFrame, clientPaused and the decoder all use
     * bufferQueue. Each call replaces the queue.
     */
    public void init(TextureView textureView) {
        bufferQueue = new BufferQueue();

        this.textureView = textureView;
        endOfStream = false;

        waitForKeyFrame = false;
        isJpeg = false;
        decodeError = 0;

        live555State = Definitions.Live555State.INITIALISED;
    }

    /**
     * configure must have run first. The client's start runs on a new thread, and state then
     * advances through clientStarted and clientMediaFormatReady.
     */
    public void startClient() {
        this.starting = true;
        isCodecReady = false;
        live555State = Definitions.Live555State.STARTING;
        rtspThread = new Thread(reader);
        rtspThread.start();
    }

    /**
     * The stopping flag makes repeated calls start a single stop thread. clientStopped, or the
     * decoder's end, clears the flag. The client call runs on its own thread so the caller does
     * not wait on it.
     */
    public void stopClient() {
        // stopping is cleared by clientStopped or by the decoder's cleanup. A later stopClient
        // call can only start a new stop thread after one of those runs.
        if (!stopping) {
            stopping = true;

            live555State = Definitions.Live555State.STOPPING;

            if (rtspClient != null) {
                new Thread(stopReader).start();
            }
        }
    }

    /**
     * Counts FAILED, STOPPING and every intermediate state as streaming.
     */
    public boolean isStreaming() {
        return live555State != Definitions.Live555State.INITIALISED && live555State != Definitions.Live555State.STOPPED;
    }

    /**
     * Buffering and paused both count as playing, so this is true from clientPlaying until a stop
     * or failure.
     */
    public boolean isPlaying() {
        return live555State == Definitions.Live555State.PLAYING || live555State == Definitions.Live555State.PAUSED || live555State == Definitions.Live555State.BUFFERING;
    }

    public boolean isPaused() {
        return live555State == Definitions.Live555State.PAUSED;
    }

    /**
     * play runs on its own thread; the client then calls clientPlaying, which moves the state to
     * BUFFERING.
     */
    public void playClient() {
        if (rtspClient != null) {
            new Thread(playReader).start();
        }
    }

    public void playClientFrom(String startTime, String endTime) {
        if (rtspClient != null) {
            new Thread(playReader).start();
        }
    }

    public void pauseClient() {
        if (rtspClient != null) {
            new Thread(pauseReader).start();
        }
    }

    /**
     * Each of these Runnables re-checks rtspClient because the decoder's cleanup sets it to null,
     * possibly while a call is still in flight.
     */
    Runnable reader = new Runnable() {
        @Override
        public void run() {
            if (rtspClient != null) {
                rtspClient.start();
            }
        }
    };

    Runnable stopReader = new Runnable() {
        @Override
        public void run() {
            if (rtspClient != null) {
                rtspClient.stop();
            }
        }
    };

    Runnable pauseReader = new Runnable() {
        @Override
        public void run() {
            if (rtspClient != null) {
                rtspClient.pause();
            }

        }
    };

    Runnable playReader = new Runnable() {
        @Override
        public void run() {
            if (rtspClient != null) {
                rtspClient.play();
            }
        }
    };

    /**
     * Returns a value from 0 to 9999.
     */
    private int generateKey() {
        Random r = new Random();
        return r.nextInt(10000);
    }

    @Override
    public void clientBuffering(boolean buffering, int key) {

    }


    @Override
    public void clientRedirect(RTSPRedirect rtspRedirect, int key) {

    }

    /**
     * Setting STOPPED and endOfStream makes the decoder loop exit and run its cleanup. The two
     * listener calls are posted together and run in this order.
     */
    @Override
    public void clientFailed(final int errorCode, int clientId) {
        System.out.println("clientFailed - " + clientId + ": code = " + errorCode);

        live555State = Definitions.Live555State.STOPPED;

        endOfStream = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnRTSPEventListener.onCameraStreamError(errorCode);
                mOnRTSPEventListener.onCameraFailed(errorCode);
            }
        });

    }

    @Override
    public void clientFrame(VideoFrameBuffer videoFrameBuffer, boolean keyFrame) {
        // Frames arriving before the codec is ready, or during a stop, are discarded rather than
        // queued.
        if (isCodecReady && live555State != Definitions.Live555State.STOPPING) {
            bufferQueue.add(videoFrameBuffer);

            // The count changes under the bufferQueue lock, matching the decrement in the decoder
            // loop.
            synchronized (bufferQueue) {
                bufferCount++;
            }

            // Leaves any non-PLAYING state once enough frames are queued. At 5 fps bufferLength is
            // 15, so the 16th queued frame starts playback, and the decoder begins feeding from
            // then on.
            if (bufferCount > bufferLength && live555State != Definitions.Live555State.PLAYING) {
                live555State = Definitions.Live555State.PLAYING;

                Log.d(TAG, "Playing Stream.");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOnRTSPEventListener.onCameraBuffering(false);
                    }
                });
            }
        }
    }

    @Override
    public void clientJPEGFormatReady(StreamInfo streamInfo, int i) {

    }

    @Override
    public void clientLog(String log) {
        System.out.println("clientLog - " + log);
    }

    /**
     * Only the first successful call builds a codec; later calls clear starting and return at the
     * isCodecReady check.
     */
    @Override
    public void clientMediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo, int key) {
        if (mediaFormat == null) Log.d(TAG, "mediaformat = null");

        if (streamInfo == null) Log.d(TAG, "si = null");

        starting = false;

        if (isCodecReady) return;

        this.mediaFormat = mediaFormat;
        isJpeg = false;

        videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

        Log.d(TAG, "videoWidth = " + videoWidth);
        Log.d(TAG, "videoHeight = " + videoHeight);

        // fps starts at 5 and stays there until clientTick measures a rate. With 5 fps the lines
        // below give bufferLength 15, presentationTime 200000 µs and sleepTime 190 ms.
        fps = 5;

        bufferLength = fps * 3;
        presentationTime = (long) (((1.0 / fps) * 1000000.0));
        bufferMin = 2;

        bufferCount = 0;

        sleepTime = (1000 / fps) - 10;

        Log.d(TAG, "fps = " + fps);
        Log.d(TAG, "presentationTime = " + presentationTime);
        Log.d(TAG, "bufferLength = " + bufferLength);
        Log.d(TAG, "bufferMin = " + bufferMin);
        Log.d(TAG, "sleepTime = " + sleepTime);

        Surface surface = null;
        try {
            // Needs the TextureView passed to init, with its SurfaceTexture already available. The
            // codec renders decoded frames straight onto this surface.
            surface = new Surface(textureView.getSurfaceTexture());
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(this.mediaFormat, surface, null, 0);
            codec.start();
            isCodecReady = true;
            live555State = Definitions.Live555State.READY;
            decoderThread = new Thread(decoder);
            decoderThread.start();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            // The codec and surface from the failed attempt are released before trying again.
            if (codec != null) codec.release();
            if (surface != null) surface.release();

            // The fallback clears the client's preset size, has the client rebuild the format, and
            // forces a planar YUV420 color format. This codec is configured without a surface, so
            // its output is not drawn to the view.
            if (!mediaCodecRetry) {
                mediaCodecRetry = true;
                try {
                    rtspClient.setWidth(0);
                    rtspClient.setHeight(0);
                    this.mediaFormat = rtspClient.recreateFormat();
                    this.mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

                    isJpeg = false;
                    videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    Log.d(TAG, "videoWidth = " + videoWidth);
                    Log.d(TAG, "videoHeight = " + videoHeight);

                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    codec.configure(this.mediaFormat, null, null, 0);
                    codec.start();
                    isCodecReady = true;
                    live555State = Definitions.Live555State.READY;
                    decoderThread = new Thread(decoder);
                    decoderThread.start();
                } catch (Exception e2) {
                    // With both attempts failed, the state is FAILED and no decoder thread runs,
                    // so a later stop leaves no thread to exit.
                    live555State = Definitions.Live555State.FAILED;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnRTSPEventListener.onDecodingError(false);
                        }
                    });
                }
            } else {
                live555State = Definitions.Live555State.FAILED;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOnRTSPEventListener.onDecodingError(false);
                    }
                });
            }
        }
    }

    /**
     * Dropping queued frames and zeroing the count means playback must refill past bufferLength
     * before clientFrame switches back to PLAYING.
     */
    @Override
    public void clientPaused(int key) {
        System.out.println("clientPaused - " + key);
        live555State = Definitions.Live555State.PAUSED;
        bufferCount = 0;
        bufferQueue.clearBuffer();
    }

    @Override
    public void clientPlaying(int key) {
        // The decoder does not feed frames in BUFFERING; it waits for clientFrame to switch to
        // PLAYING.
        live555State = Definitions.Live555State.BUFFERING;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mOnRTSPEventListener.onCameraPlaying();
                mOnRTSPEventListener.onCameraBuffering(true);
            }
        });
    }

    @Override
    public void clientStarted(int clientId) {
        System.out.println("clientStarted - " + clientId);
        live555State = Definitions.Live555State.STARTED;
        failed = false;
        starting = false;
    }

    /**
     * If the codec was never ready, no decoder cleanup will report the stop, so it is reported
     * here. Otherwise endOfStream ends the decoder loop, and its cleanup calls onCameraStopped.
     */
    @Override
    public void clientStopped(final int key) {
        System.out.println("clientStopped - " + key);

        live555State = Definitions.Live555State.STOPPED;

        endOfStream = true;
        starting = false;
        stopping = false;

        if (!isCodecReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRTSPEventListener.onCameraStopped();
                }
            });
        }
    }

    @Override
    public void clientTick(double npt) {
        // The first tick only records its time, as does any tick at time 0. fps is updated only
        // when two consecutive ticks are exactly 1.0 apart. It then becomes the number of ticks
        // counted since the last update, which is at least 1, so calculateFrameRate never divides
        // by zero.
        if (lastNPT > 0) {
            double delta = npt - lastNPT;
            fCount++;
            if (delta == 1) {
                fps = fCount;
                calculateFrameRate();
                fCount = 0;
            }
        }

        lastNPT = npt;
    }

    /**
     * Recomputes every value that depends on fps. At 10 fps this gives presentationTime 100000,
     * bufferLength 30 and sleepTime 90. Any growth added to bufferLength by rebuffering is
     * discarded.
     */
    private void calculateFrameRate() {
        presentationTime = (long) (((1.0 / fps) * 1000000.0));
        bufferLength = fps * 3;
        bufferMin = 2;
        sleepTime = (1000 / fps) - 10;
    }

    /**
     * Runs on decoderThread. It waits for a codec, loops feeding and draining it until endOfStream
     * or an end-of-stream output, then releases everything and detaches from the client.
     */
    Runnable decoder = new Runnable() {
        @Override
        public void run() {
            System.out.println("Run started");

            long start;

            // Set by each output dequeue below and read by the pacing sleep
            boolean output = false;
            // The input buffer array is fetched once and reused by index for the life of the
            // codec.
            boolean buffersReady = false;
            int inIndex;
            int outIndex;

            ByteBuffer[] inputBuffers = null;

            // The count restarts here, so frames counted before this thread runs are not tracked.
            bufferCount = 0;

            endOfStream = false;
            boolean codecReady = false;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Wait for codec
            while (!codecReady && live555State != Definitions.Live555State.FAILED && live555State != Definitions.Live555State.STOPPING && live555State != Definitions.Live555State.STOPPED) {
                // The wait loop sleeps 200 ms per pass until a codec exists. It also exits on
                // FAILED, STOPPING, STOPPED or an interrupt.
                if ((codec != null) && (!codecReady)) {
                    codecReady = true;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // Codec ready
            while (!endOfStream) {
                if (codec != null) {
                    if (!buffersReady) {
                        inputBuffers = codec.getInputBuffers();
                        codec.getOutputBuffers();
                        buffersReady = true;
                    }
                }

                // The codec is fed only in these states. In BUFFERING or READY the loop just
                // sleeps 250 ms while clientFrame fills the queue.
                if (live555State == Definitions.Live555State.PLAYING || live555State == Definitions.Live555State.STOPPING || live555State == Definitions.Live555State.PAUSING || live555State == Definitions.Live555State.PAUSED) {
                    if ((codec != null) && (isCodecReady) && (buffersReady)) {
                        start = System.currentTimeMillis();

                        try {
                            // An input buffer is taken only when a frame waits in bufferQueue or
                            // when stopping; output is drained on every pass
                            inIndex = (live555State == Definitions.Live555State.STOPPING || bufferQueue.bufferCount() > 0) ? codec.dequeueInputBuffer(Definitions.TIMEOUT_USEC) : MediaCodec.INFO_TRY_AGAIN_LATER;

                            if (inIndex >= 0) {
                                // fill inputBuffers[inIndex] with valid data
                                if (live555State == Definitions.Live555State.STOPPING) {
                                    // Sends an empty end-of-stream buffer. Once the codec returns
                                    // an output carrying that flag, the check after this block
                                    // ends the loop.
                                    codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else {
                                    VideoFrameBuffer frame = bufferQueue.retrieve();

                                    if (frame != null) {
                                        synchronized (bufferQueue) {
                                            bufferCount--;
                                        }

                                        // Each drop back to buffering raises the threshold by four
                                        // seconds of frames. At 5 fps bufferLength goes 15, then
                                        // 35, then 55.
                                        if ((bufferCount <= bufferMin) && (live555State == Definitions.Live555State.PLAYING)) {
                                            live555State = Definitions.Live555State.BUFFERING;

                                            bufferLength = bufferLength + (fps * 4);
                                            Log.d(TAG, "Buffering");
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mOnRTSPEventListener.onCameraBuffering(true);
                                                }
                                            });
                                        }

                                        // The frame is copied into the codec's own input buffer,
                                        // and flip limits that buffer to the copied bytes. The
                                        // length given to the codec is the sample buffer's
                                        // capacity, with presentation time 0.
                                        if ((inputBuffers != null) && (inputBuffers[inIndex] != null)) {
                                            ByteBuffer byteBuffer = inputBuffers[inIndex];
                                            byteBuffer.clear();

                                            byteBuffer.put(frame.getSampleBuffer());
                                            byteBuffer.flip();

                                            codec.queueInputBuffer(inIndex, 0, frame.getSampleBuffer().capacity(), 0, 0);

                                            // Resets the sample buffer's position and limit after
                                            // its contents are copied.
                                            frame.getSampleBuffer().clear();
                                        }
                                    }
                                }
                            }

                            // Output is drained on every pass, even without new input, so decoded
                            // frames and the end-of-stream flag keep coming out.
                            outIndex = codec.dequeueOutputBuffer(info, Definitions.TIMEOUT_USEC);

                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                    output = false;
                                    System.out.println("INFO_OUTPUT_BUFFERS_CHANGED");
                                    codec.getOutputBuffers();
                                    break;
                                }

                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                    output = false;
                                    MediaFormat mf = codec.getOutputFormat();

                                    // The decoded size can differ from the format's, so the
                                    // picture is refitted. adjustAspectRatio changes the
                                    // TextureView and so is posted to the UI thread.
                                    videoWidth = mf.getInteger(MediaFormat.KEY_WIDTH);
                                    videoHeight = mf.getInteger(MediaFormat.KEY_HEIGHT);

                                    Log.d(TAG, "videoWidth = " + videoWidth);
                                    Log.d(TAG, "videoHeight = " + videoHeight);

                                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adjustAspectRatio();
                                        }
                                    });
                                    break;
                                }

                                case MediaCodec.INFO_TRY_AGAIN_LATER: {
                                    output = false;
                                    Log.i(TAG, "Try again ");

                                    decodeError++;

                                    // The limit is twice bufferLength, or 60 when bufferLength is
                                    // 2 or less. At 5 fps more than 30 empty polls in a row are
                                    // logged, and the loop carries on.
                                    int maxErrorTries = (bufferLength * 2);

                                    if (bufferLength <= 2) {
                                        maxErrorTries = 60;
                                    }

                                    if (decodeError > maxErrorTries) {
                                        Log.i("FisheyeRTSPStream", "Try again exceeded");
                                    }
                                    break;
                                }

                                default: {
                                    // Buffers are drawn only while PLAYING. While paused or
                                    // stopping they are released without rendering, which keeps
                                    // the codec's output moving.
                                    output = live555State == Definitions.Live555State.PLAYING;

                                    try {
                                        decodeError = 0;
                                        codec.releaseOutputBuffer(outIndex, output);
                                    } catch (IllegalStateException e) {
                                        // Do nothing.
                                    }
                                }
                            }
                        } catch (IllegalStateException e) {
                            // A codec state error reports a decoding error and requests a stop on
                            // the UI thread. The loop keeps running until the stop's end-of-stream
                            // or endOfStream ends it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mOnRTSPEventListener.onDecodingError(false);
                                    stopClient();
                                }
                            });
                        }

                        // When a frame was drawn, the loop sleeps for the rest of sleepTime and at
                        // least 10 ms; at 5 fps, 40 ms of work leaves a 150 ms sleep. Otherwise it
                        // sleeps 100 ms.
                        long time = System.currentTimeMillis() - start;

                        try {
                            if (output) {
                                if (time < sleepTime) {
                                    Thread.sleep(sleepTime - time);
                                } else {
                                    Thread.sleep(10);
                                }
                            } else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "Flag end of stream");
                    break;
                }
            }

            // Stop before release; a failed stop still releases. Exceptions are ignored so the rest
            // of the cleanup still runs.
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    codec.release();
                }
                codec = null;
            }

            if (bufferQueue != null) {
                // Drops frames still queued so a later start begins with an empty queue.
                bufferQueue.clearBuffer();
            }

            // No further callbacks reach this object, clientStopped included, so the stop ends here.
            // The play, pause and stop calls become no-ops until configure runs again.
            live555State = Definitions.Live555State.STOPPED;
            stopping = false;
            rtspClient.setDelegate(null);
            rtspClient = null;

            // Posted to the UI thread like every other listener call.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRTSPEventListener.onCameraStopped();
                }
            });

            Log.d(TAG, "run finished");
        }
    };

    /**
     * Fits the video inside the view while keeping its shape, centres it, and applies the result
     * as the TextureView transform. It must run on the UI thread. For example, a 1920x1080 video
     * gives aspectRatio 0.5625. In a 1080x1920 view, 1920 > 607, so the picture becomes 1080 by
     * 607.5, with scaleY about 0.316 and a vertical offset of 656.25 × density + 0.5.
     */
    public void adjustAspectRatio() {
        float aspectRatio = (float) videoHeight / videoWidth;

        Log.d(TAG, "Video Width = " + videoWidth);
        Log.d(TAG, "Video Height = " + videoHeight);

        Log.d(TAG, "View Width = " + viewWidth);
        Log.d(TAG, "View Height = " + viewHeight);
        Log.d(TAG, "Orientation = " + orientation);
        Log.d(TAG, "Aspect ratio = " + aspectRatio);

        // The fitted height is truncated to an int for this comparison only; the stored sizes keep
        // their fractions.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            scaledWidth = viewWidth;
            scaledHeight = viewWidth * aspectRatio;
            Log.d(TAG, viewHeight + " > " + (int) (viewWidth * aspectRatio));
        } else {
            // limited by short height; restrict width
            scaledWidth = viewHeight / aspectRatio;
            scaledHeight = viewHeight;
            Log.d(TAG, "New Width = " + scaledWidth);
            Log.d(TAG, viewHeight + " <= " + (int) (viewWidth * aspectRatio));
        }

        Log.d(TAG, "New Width = " + scaledWidth);
        Log.d(TAG, "New Height = " + scaledHeight);

        // Only the offsets are multiplied by density; the scale factors below use the unscaled
        // sizes.
        scaledX = ((viewWidth - scaledWidth) / 2.0f) * density + 0.5f;
        scaledY = ((viewHeight - scaledHeight) / 2.0f) * density + 0.5f;

        Log.d(TAG, "DX = " + scaledX);
        Log.d(TAG, "DY = " + scaledY);

        Matrix txform = new Matrix();
        textureView.getTransform(txform);

        scaleX = scaledWidth / viewWidth;
        scaleY = scaledHeight / viewHeight;

        // setScale replaces whatever matrix getTransform returned, so any earlier transform on the
        // view is discarded.
        txform.setScale(scaleX, scaleY);
        txform.postTranslate(scaledX, scaledY);

        textureView.setTransform(txform);
        textureView.invalidate();
    }

    public float getScaledWidth() {
        return scaledWidth;
    }

    public float getScaledHeight() {
        return scaledHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * Setters only store values; adjustAspectRatio must run again for a new size, orientation or
     * density to take effect.
     */
    public void setViewWidth(float w) {
        viewWidth = w;
    }

    public void setViewHeight(float h) {
        viewHeight = h;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getScaledX() {
        return scaledX;
    }

    /**
     * Overwritten by the next adjustAspectRatio call, as are the other scale and offset setters.
     */
    public void setScaledX(float scaledX) {
        this.scaledX = scaledX;
    }

    public float getScaledY() {
        return scaledY;
    }

    public void setScaledY(float scaledY) {
        this.scaledY = scaledY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }
}
