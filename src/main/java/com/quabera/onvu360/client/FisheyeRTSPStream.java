/*
 * Connects an RTSP client to an H.264 MediaCodec decoder and hands each decoded YUV frame to a
 * dewarping GL view. The caller calls configure, then init, then startClient. The client reports
 * back through the ClientListener methods: clientMediaFormatReady creates the codec and starts the
 * decoder thread, and clientFrame queues compressed frames in bufferQueue. The decoder thread
 * takes frames from that queue, feeds the codec and pushes its output to the view, pacing itself
 * by sleepTime. The client threads, the decoder thread and the UI thread all read and write
 * live555State, bufferCount, codec and endOfStream, and every listener event is posted through
 * activity.runOnUiThread.
 */
package com.quabera.onvu360.client;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.lanvirel.sfx100.BufferQueue;
import com.lanvirel.sfx100.Client;
import com.lanvirel.sfx100.ClientListener;
import com.lanvirel.sfx100.RTSPRedirect;
import com.lanvirel.sfx100.StreamInfo;
import com.lanvirel.sfx100.VideoFrameBuffer;
import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.data.Definitions;
import com.quabera.onvu360.interfaces.OnRTSPEventListener;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.YUVFrame;

import java.nio.ByteBuffer;
import java.util.Random;

public class FisheyeRTSPStream implements
        ClientListener
{
    private static final String TAG = "FisheyeRTSPStream";
    private Client rtspClient;
    private EvoCamera camera;
    /**
     * Set once per instance to a value from 0 to 9999.
     */
    private int key = generateKey();
    private Activity activity;
    private DewarperGLSurfaceView dewarperView;
    private OnRTSPEventListener mOnRTSPEventListener;
    /**
     * Ticks counted by clientTick since fps was last taken from it.
     */
    private int fCount;
    /**
     * npt of the previous tick; while it is 0 or below, clientTick only records the new value.
     */
    private double lastNPT;
    private boolean playing;
    private boolean seeking;
    private MediaCodec codec;
    private MediaFormat mediaFormat;
    private BufferQueue bufferQueue;
    private boolean endOfStream;
    private boolean waitForKeyFrame = false;
    private boolean quality;
    private boolean playback = false;
    private boolean isCodecReady;
    /**
     * Shared state machine: clientFrame, the client callbacks, stopClient and the decoder loop
     * each set it, and which states the decoder loop acts on decides whether frames are decoded.
     */
    private Definitions.Live555State live555State;
    private boolean starting;
    private boolean stopping;
    private boolean restart;
    private boolean failed;
    private long lastTick;
    /**
     * Queue depth at or below which the decoder moves from PLAYING to BUFFERING.
     */
    private int bufferMin;
    /**
     * Frames waiting in bufferQueue: clientFrame adds one and the decoder subtracts one, both
     * under the bufferQueue lock; it is reset to 0 on pause and on format ready.
     */
    private int bufferCount;
    private int fps;
    /**
     * Milliseconds the decoder sleeps per pass, computed as 1000/fps - 10, so 190 at 5 fps.
     */
    private long sleepTime;
    /**
     * Consecutive INFO_TRY_AGAIN_LATER results; reset to 0 by each decoded frame.
     */
    private int decodeError;
    /**
     * Microseconds per frame, for example 200000 at 5 fps.
     */
    private long presentationTime;
    /**
     * Queue depth that clientFrame must exceed before the state becomes PLAYING; it grows by fps*4
     * each time the decoder falls back to BUFFERING.
     */
    private int bufferLength;
    private boolean mediaCodecRetry;

    /**
     * These three start as defaults and are replaced from the codec's output format once the codec
     * reports it; each YUVFrame is built from them.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoColourFormat;
    private boolean isJpeg;
    private boolean forced;
    private boolean forcePalette;

    private Thread rtspThread;
	private Thread decoderThread;

    /**
     * The activity is used for every runOnUiThread post, so every listener event is delivered on
     * the UI thread.
     */
    public FisheyeRTSPStream(Activity activity, OnRTSPEventListener listener)
    {
        this.activity = activity;
        this.mOnRTSPEventListener = listener;
    }

    /**
     * Must run before startClient, whose reader thread starts rtspClient. Setting the delegate is
     * what routes the ClientListener callbacks below to this object.
     */
    public void configure(EvoCamera camera)
    {
        this.camera = camera;

        rtspClient = new Client();
        rtspClient.delegate = this;
        rtspClient.setRtspTime(camera.getRtspTime());
        rtspClient.setUrl(camera.getRtspURL());

        rtspClient.setWidth(528);
        rtspClient.setHeight(480);

        videoWidth = 2144;
        videoHeight = 1944;
    }

    /**
     * Must run before frames arrive, because clientFrame and clientPaused use bufferQueue and the
     * decoder draws into dewarperView.
     */
    public void init(DewarperGLSurfaceView dewarperView)
    {
        bufferQueue = new BufferQueue();
        this.dewarperView = dewarperView;
        endOfStream = false;
        waitForKeyFrame = false;
        isJpeg = false;
        decodeError = 0;
        live555State = Definitions.Live555State.INITIALISED;
    }

    /**
     * isCodecReady is cleared so that the next clientMediaFormatReady builds a new codec; the
     * client's start call runs on rtspThread instead of the caller's thread.
     */
    public void startClient()
    {
        starting = true;
        isCodecReady = false;
        live555State = Definitions.Live555State.STARTING;
        rtspThread = new Thread(reader);
        rtspThread.start();
    }

    public void stopClient()
    {
        // Repeated calls are ignored until clientStopped or the decoder's end clears stopping. The
        // stop itself runs off the caller's thread.
        if (!stopping)
        {
            stopping = true;
            live555State = Definitions.Live555State.STOPPING;
            if (rtspClient != null)
            {
                Thread thread = new Thread(stopReader);
                thread.start();
            }
        }
    }

    /**
     * True in every state other than INITIALISED and STOPPED, so FAILED and BUFFERING both count
     * as streaming.
     */
    public boolean isStreaming()
    {
        return !((live555State == Definitions.Live555State.INITIALISED) || (live555State == Definitions.Live555State.STOPPED));
    }

    public boolean isPlaying()
    {
        return ((live555State == Definitions.Live555State.PLAYING) || (live555State == Definitions.Live555State.PAUSED) || (live555State == Definitions.Live555State.BUFFERING));
    }

    public boolean isPaused()
    {
        return (live555State == Definitions.Live555State.PAUSED);
    }

    /**
     * The client's response arrives through clientPlaying, which sets BUFFERING rather than
     * PLAYING.
     */
    public void playClient()
    {
        if (rtspClient != null)
        {
            Thread thread = new Thread(playReader);
            thread.start();
        }
    }

    /**
     * Runs the same playReader as playClient.
     */
    public void playClientFrom(String start, String end)
    {
        if (rtspClient != null)
        {
            Thread thread = new Thread(playReader);
            thread.start();
        }
    }

    /**
     * The client's response arrives through clientPaused, which empties the frame queue.
     */
    public void pauseClient()
    {
        if (rtspClient != null)
        {
            Thread thread = new Thread(pauseReader);
            thread.start();
        }
    }

    private int generateKey()
    {
        Random random = new Random();
        return random.nextInt(10000);
    }

    // Reader thread implementation
    Runnable reader = new Runnable() {
        public void run() {
            // The null check matters because the decoder thread sets rtspClient to null when it
            // finishes, and one of these runnables may still run afterwards.
            if (rtspClient != null) {
                rtspClient.start();
            }
        }
    };

    // Reader thread implementation
    Runnable stopReader = new Runnable() {
        public void run() {
            if (rtspClient != null) {
                // Completion arrives through clientStopped, which sets endOfStream.
                rtspClient.stop();
            }
        }
    };

    // Reader thread implementation
    Runnable pauseReader = new Runnable() {
        public void run() {
            if (rtspClient != null) {
                rtspClient.pause();
            }
        }
    };

    // Reader thread implementation
    Runnable playReader = new Runnable() {
        public void run() {
            if (rtspClient != null) {
                rtspClient.play();
            }
        }
    };

    // Decoder thread implementation
    Runnable decoder = new Runnable() {
        public void run() {
            System.out.println("Run started");

            // The count restarts for this decoder run; clientFrame increments it from the client's
            // thread.
            bufferCount = 0;

            endOfStream = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean codecReady = false;
            // Polls every 200 ms until a codec exists, giving up early on FAILED, STOPPING or
            // STOPPED. clientMediaFormatReady assigns codec before it starts this thread, so the
            // first pass normally succeeds, though it still sleeps 200 ms before leaving. An
            // interrupt only ends this wait; the main loop still runs.
            while ((!codecReady) && !(live555State == Definitions.Live555State.FAILED) && !(live555State == Definitions.Live555State.STOPPING) && !(live555State == Definitions.Live555State.STOPPED)) {
                if (codec != null) {
                    if (!codecReady)
                        codecReady = true;
                }
                try {
					Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
					break;
                }
            }

            int inIndex = -1;
            int outIndex = -1;
            boolean buffersReady = false;
            ByteBuffer[] codecInputBuffers = null;
            ByteBuffer[] codecOutputBuffers = null;
            // Set by each output dequeue below and read by the pacing sleep
            boolean frameDecoded = false;

            // Ends when endOfStream is set by clientStopped or clientFailed, when the codec emits
            // an end-of-stream flag, or when the thread is interrupted during a sleep.
            while (!endOfStream) {
                if (codec != null) {
                    // The buffer arrays are fetched once; afterwards only the output array is
                    // refreshed, on INFO_OUTPUT_BUFFERS_CHANGED.
                    if (!buffersReady) {
                        codecInputBuffers = codec.getInputBuffers();
                        codecOutputBuffers = codec.getOutputBuffers();
                        buffersReady = true;
                    }
                }

                // In BUFFERING, READY and the other states the loop only sleeps 250 ms, which lets
                // clientFrame fill the queue until it switches the state to PLAYING.
                if ((live555State == Definitions.Live555State.PLAYING) || (live555State == Definitions.Live555State.STOPPING) || (live555State == Definitions.Live555State.PAUSING) || (live555State == Definitions.Live555State.PAUSED)) {
                    if (codec != null && isCodecReady && buffersReady) {
                        long t = System.currentTimeMillis();
                        try {
                            // An input buffer is taken, waiting up to 100 µs for one, only when a frame
                            // waits in bufferQueue or when stopping; output is drained on every pass
                            if ((live555State == Definitions.Live555State.STOPPING || bufferQueue.bufferCount() > 0) && ((inIndex = codec.dequeueInputBuffer(Definitions.TIMEOUT_USEC)) >= 0)) {
                                // While stopping, an empty input marked end-of-stream is queued.
                                // Once the codec passes that flag to its output, the check at the
                                // bottom of the loop breaks out.
                                if (live555State == Definitions.Live555State.STOPPING) {
                                    codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else {
                                    VideoFrameBuffer buf = bufferQueue.retrieve();
                                    if (buf != null) {
                                        synchronized (bufferQueue) {
                                            bufferCount--;
                                        }
                                        // Example at 5 fps: when the queue drains to 2 frames, the
                                        // state becomes BUFFERING and bufferLength goes from 15 to
                                        // 35. clientFrame then needs more than 35 queued frames
                                        // before playback resumes, unless clientTick recomputes
                                        // bufferLength first.
                                        if (bufferCount <= bufferMin && live555State == Definitions.Live555State.PLAYING) {
                                            live555State = Definitions.Live555State.BUFFERING;
                                            bufferLength += fps * 4;
                                            Log.d(TAG, "Buffering");
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mOnRTSPEventListener.onCameraBuffering(true);
                                                }
                                            });
                                        }

                                        // The sample bytes are copied into the codec's input
                                        // buffer and queued with the sample buffer's capacity as
                                        // their size and a presentation time of 0; the sample
                                        // buffer is then cleared.
                                        if (codecInputBuffers != null && codecInputBuffers[inIndex] != null) {
                                            ByteBuffer inBuffer = codecInputBuffers[inIndex];
                                            inBuffer.clear();
                                            inBuffer.put(buf.getSampleBuffer());
                                            inBuffer.flip();
                                            codec.queueInputBuffer(inIndex, 0, buf.getSampleBuffer().capacity(), 0, 0);
                                            buf.getSampleBuffer().clear();
                                        }
                                    }
                                }
                            }
                            // Output is dequeued on every pass, even when no input was queued on
                            // this pass.
                            outIndex = codec.dequeueOutputBuffer(info, Definitions.TIMEOUT_USEC);
                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    frameDecoded = false;
                                    System.out.println("INFO_OUTPUT_BUFFERS_CHANGED");
                                    codecOutputBuffers = codec.getOutputBuffers();
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    frameDecoded = false;
                                    MediaFormat format = codec.getOutputFormat();

                                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                    videoColourFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);

                                    Log.d(TAG, "videoWidth = " + videoWidth);
                                    Log.d(TAG, "videoHeight = " + videoHeight);

                                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    frameDecoded = false;
                                    Log.i("RTSPStream", "Try again ");
                                    decodeError++;
                                    // Example: a bufferLength of 15 allows 30 consecutive empty
                                    // dequeues. When bufferLength is 2 or less the limit is 60.
                                    // Going past the limit is only logged.
                                    int maxErrorTries = (bufferLength * 2);
                                    if (bufferLength <= 2) {
                                        maxErrorTries = 60;
                                    }
                                    if (decodeError > maxErrorTries) {
                                         Log.i(TAG, "Try again exceeded");
                                    }
                                    break;
                                default:
                                    // A non-negative index is a decoded frame. Its limits are
                                    // narrowed to info.offset through offset + size, so YUVFrame
                                    // sees only that frame's bytes.
                                    frameDecoded = true;
                                    decodeError = 0;

                                    ByteBuffer buf = codecOutputBuffers[outIndex];

                                    buf.position(info.offset);
                                    buf.limit(info.offset + info.size);

                                    final YUVFrame myYUVFrame = new YUVFrame(buf, videoWidth, videoHeight, videoColourFormat);

                                    // drawView is posted to the UI thread and the texture upload
                                    // is queued on the view's GL thread. If the view isn't ready,
                                    // the frame is dropped, but its buffer is still released
                                    // below.
                                    if (dewarperView.ready) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Log.i("dewarperView", "Draw YUV");
                                                dewarperView.drawView();
                                            }
                                        });
                                        dewarperView.queueEvent(new Runnable() {
                                            public void run() {
                                                // push YUV types to shaders
                                                Log.i("dewarperView", "Push YUV");

                                                dewarperView.setNewYUVTextureBufferWithType(DewarperGLSurfaceView.OG_PixelFormat.OG_PIX_FMT_YUV420P,
                                                        myYUVFrame.getW(),
                                                        myYUVFrame.getH(),
                                                        myYUVFrame.getyPlane(),
                                                        myYUVFrame.getYStride(),
                                                        myYUVFrame.getuPlane(),
                                                        myYUVFrame.getUStride(),
                                                        myYUVFrame.getvPlane(),
                                                        myYUVFrame.getVStride());
                                            }
                                        });
                                    } else {
                                        Log.i("RTSPStream", "Dewarper not ready");
                                    }

                                    // The codec was configured without a surface, so the output
                                    // buffer is returned to the codec without rendering.
                                    codec.releaseOutputBuffer(outIndex, false);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mOnRTSPEventListener.onDecodingError(false);
                                    stopClient();
                                }
                            });
                        }
                        try {
                            // Pacing is measured from t, taken at the start of the pass. Example:
                            // with sleepTime 190 and a 30 ms pass, the thread sleeps 160 ms; if
                            // the pass took 190 ms or more, it sleeps 10 ms. A pass that decoded
                            // nothing sleeps the full sleepTime.
                            if (frameDecoded) {
                                long timeNow = System.currentTimeMillis();
                                long dif = timeNow - t;
                                if (dif<sleepTime) {
									Log.d(TAG, "sleepTime: " + (sleepTime - dif));
                                    Thread.sleep(sleepTime - dif);
                                } else {
                                    Thread.sleep(10);
                                }
                            } else {
                                Thread.sleep(sleepTime);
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

                // info is reused from pass to pass, so this tests the flags of the most recent
                // output dequeue.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(TAG, "Flag end of stream");
                    break;
                }
            }

            if (codec != null) {
                // If stop throws, release is still attempted, so the codec is always released
                // before codec is set to null.
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    codec.release();
                }
                codec = null;
            }
            if (bufferQueue != null) {
                bufferQueue.clearBuffer();
            }
            // clientStopped no longer reaches this object once it is detached, so the stop ends here.
            live555State = Definitions.Live555State.STOPPED;
            stopping = false;
            rtspClient.setDelegate(null);
            rtspClient = null;
            // This is the stop notice whenever a codec was set up; clientStopped sends it only
            // when no codec was ready.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mOnRTSPEventListener.onCameraStopped();
                }
            });
            Log.d(TAG, "run finished");
        }
    };

    @Override
    public void clientFailed(final int errorCode, int clientId)
    {
        System.out.println("clientFailed - " + clientId + ": code = " + errorCode);
        live555State = Definitions.Live555State.STOPPED;
        endOfStream = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mOnRTSPEventListener.onCameraStreamError(errorCode);
                mOnRTSPEventListener.onCameraFailed(errorCode);
            }
        });
    }

    @Override
    public void clientBuffering(boolean beginBuffer, int code)
    {

    }

    /**
     * Frames are accepted only after the codec is ready and while not stopping. When the count
     * exceeds bufferLength, the state becomes PLAYING from any other state, PAUSED included. At 5
     * fps that happens on the 16th queued frame.
     */
    @Override
    public void clientFrame(VideoFrameBuffer data, boolean aKeyFrame)
    {
        if ((isCodecReady) && (live555State != Definitions.Live555State.STOPPING)) {
            bufferQueue.add(data);
            synchronized (bufferQueue) {
                bufferCount++;
            }
            if (bufferCount > bufferLength && live555State != Definitions.Live555State.PLAYING) {
                live555State = Definitions.Live555State.PLAYING;
                Log.d(TAG, "Playing Stream.");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mOnRTSPEventListener.onCameraBuffering(false);
                    }
                });
            }
        }
    }

    @Override
    public void clientJPEGFormatReady(StreamInfo si, int index)
    {

    }

    @Override
    public void clientLog(String log)
    {
        System.out.println("clientLog - " + log);
    }

    @Override
    public void clientMediaFormatReady(MediaFormat format, StreamInfo si, int index)
    {
        if (format == null) {
			Log.d(TAG, "mediaformat = null");
        }

        if (si == null) {
			Log.d(TAG, "si = null");
        }
        starting = false;
        if (!isCodecReady) {

            mediaFormat = format;
            // The colour format is forced to planar YUV420, matching the OG_PIX_FMT_YUV420P type
            // the decoder loop passes to the view.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            isJpeg = false;

            // fps starts at 5 until clientTick measures it, which gives bufferLength 15,
            // presentationTime 200000 µs and sleepTime 190 ms.
            fps = 5;
            bufferLength = fps * 3;
            presentationTime = (long) ((1.0 / fps) * 1000000.0);
            bufferMin = 2;
            bufferCount = 0;

            sleepTime = 1000/fps-10;

            Log.d(TAG, "fps = " + fps);
            Log.d(TAG, "presentationTime = " + presentationTime);
            Log.d(TAG, "bufferLength = " + bufferLength);
            Log.d(TAG, "bufferMin = " + bufferMin);
            Log.d(TAG, "sleepTime = " + sleepTime);
            try {
                // The AVC decoder is configured with no surface, so its output stays in byte
                // buffers for YUVFrame. READY is set before the decoder thread starts, and that
                // thread idles until clientFrame reaches PLAYING.
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(mediaFormat, null, null, 0);
                codec.start();
                isCodecReady = true;
                live555State = Definitions.Live555State.READY;
                decoderThread = new Thread(decoder);
                decoderThread.start();
                Log.d(TAG, "Stream = running");
            }
            catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                isCodecReady = false;
                if (codec != null) codec.release();
                // mediaCodecRetry is never reset, so the zero-size recreate is tried at most once
                // per instance.
                if (!mediaCodecRetry) {
                    mediaCodecRetry = true;
                    try {
                        // The retry sets the client's width and height to 0 and has the client
                        // rebuild the format, then repeats the same codec setup. If that also
                        // fails, the state becomes FAILED and the listener receives a decoding
                        // error.
                        rtspClient.setWidth(0);
                        rtspClient.setHeight(0);
                        mediaFormat = rtspClient.recreateFormat();
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                        isJpeg = false;

                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        codec.configure(mediaFormat, null, null, 0);
                        codec.start();
                        isCodecReady = true;
                        live555State = Definitions.Live555State.READY;
                        decoderThread = new Thread(decoder);
                        decoderThread.start();
                        Log.d(TAG, "Stream = running after retry");
                    }
                    catch (Exception e1) {
                        live555State = Definitions.Live555State.FAILED;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                mOnRTSPEventListener.onDecodingError(false);
                            }
                        });

                    }
                }
                else {
                    live555State = Definitions.Live555State.FAILED;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mOnRTSPEventListener.onDecodingError(false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void clientPaused(int code)
    {
        System.out.println("clientPaused - " + code);
        live555State = Definitions.Live555State.PAUSED;
        bufferCount = 0;
        bufferQueue.clearBuffer();
    }

    @Override
    public void clientPlaying(int code)
    {
        live555State = Definitions.Live555State.BUFFERING;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mOnRTSPEventListener.onCameraPlaying();
                mOnRTSPEventListener.onCameraBuffering(true);
            }
        });
    }

    @Override
    public void clientRedirect(RTSPRedirect redirect, int code)
    {

    }

    @Override
    public void clientStarted(int code)
    {
        System.out.println("clientStarted - " + code);
        live555State = Definitions.Live555State.STARTED;
        failed = false;
        starting = false;
    }

    @Override
    public void clientStopped(int code)
    {
        System.out.println("clientStopped - " + code);
        live555State = Definitions.Live555State.STOPPED;
        endOfStream = true;
        starting = false;
        stopping = false;
        if ((!isCodecReady)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mOnRTSPEventListener.onCameraStopped();
                }
            });
        }
    }

    @Override
    public void clientTick(double npt)
    {
        if (lastNPT > 0) {
            double dif = npt - lastNPT;
            fCount++;
            if (dif == 1) {
                fps = fCount;
                calculateFrameRate();
                fCount = 0;
            }
        }
        lastNPT = npt;
    }

    /**
     * Example at fps 25: presentationTime becomes 40000 µs, bufferLength 75 and sleepTime 30 ms.
     * Resetting bufferLength to fps*3 also discards the increases added by earlier fallbacks to
     * BUFFERING.
     */
    private void calculateFrameRate()
    {
        presentationTime = (long)((1.0/fps)*1000000.0);
        bufferLength = (fps * 3);
        bufferMin = 2;
        sleepTime = 1000/fps-10;
    }
}
