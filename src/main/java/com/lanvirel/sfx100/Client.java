/*
 * Drives one RTSP session over a single TCP socket with Okio, then splits the interleaved byte
 * stream into RTSP messages and RTP frames and hands decoded video to a ClientListener. start()
 * opens the socket and runs DESCRIBE, SETUP and PLAY as a chain of blocking calls. Each step
 * writes a request and reads its reply from the shared bufferData. The first PLAY ends in
 * readLoop, so start() returns only when the stream ends. readLoop feeds interleavedPacket, which
 * passes channel-0 payloads to RTPFrame; its callbacks come back through newNALUnit and the format
 * methods. Frames go straight to the delegate or, with usingBuffer, through videoBuffer drained by
 * a render timer, while a keep-alive timer writes OPTIONS requests on the same sink.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Implements RTPFrame's listener so the framer built in the constructor reports formats and frames
 * back to this client, which relays them with its clientTag.
 */
public class Client implements RTPFrame.OnRTSPFrameListener, Constants {

    /**
     * Stays true from start() until the first PLAY succeeds; stop() uses it to choose between
     * tearing down and force closing.
     */
    private boolean starting;
    /**
     * Checked by describe, setup and play before each step, so a stop() during startup takes
     * effect at the next step.
     */
    private boolean stopping;
    private boolean socketSetupComplete;
    private byte[] announceHeaders;

    private Auth auth;
    private int authAttempts;
    /**
     * bufferAttempts grows each time buffering restarts, and bufferCount, the queue size that ends
     * buffering, is bufferAttempts times the frame rate.
     */
    private int bufferAttempts;
    private int bufferCount;
    private int rtpChannel;
    /**
     * -1 means the next bytes in bufferData begin a new unit; otherwise it holds the length of a
     * unit whose header is parsed but whose body may not have fully arrived.
     */
    private long rtpLength;
    private RTPFrame rtpFramer;
    /**
     * Session id from the SETUP reply, sent with later requests; teardown skips its wait and only
     * closes when it is null.
     */
    private String session;
    /**
     * Set by teardown while it waits and cleared in readLoop's finally block, which ends that
     * wait.
     */
    private boolean tearingDown;
    private boolean usingBuffer;
    /**
     * Incremented before each request built here and reset to 0 by start().
     */
    private int cSeq;
    private int width;
    private int height;
    /**
     * Single receive buffer shared by every synchronous reply read and by the interleaved stream;
     * unread bytes carry over between reads.
     */
    private Buffer bufferData;
    private RTSPUrl url;
    private RTSPTime rtspTime;
    /**
     * Frames waiting for the render timer when usingBuffer is set; touched from the read side and
     * the timer side only inside the two synchronized methods.
     */
    private ArrayList<VideoFrameBuffer> videoBuffer;
    private int clientTag;
    private int preferredPayload;
    private boolean payloadPreselected;
    private boolean buffering;
    private Buffer describeData;
    private boolean reading;
    /**
     * Thread currently inside readLoop, or null; volatile because teardown and keepalive read it
     * from other threads.
     */
    private volatile Thread readThread;
    private boolean isRedirect;
    private int readTag;
    private int writeTag;
    private boolean UDP;
    private float currentFrameRate;
    private boolean startedTimer;
    private boolean isRTSPCommand;
    private boolean isSetParam;
    private boolean isAnnounce;
    private boolean isAnnounceData;
    private byte[] eohBytes;
    private boolean cancelTimer;
    private ByteString endOfHeader;
    /**
     * Guard for closeAll: once set, later calls return false until start() resets it.
     */
    private boolean closingStreams;
    private BufferedSink tcpSink;
    private BufferedSource tcpSource;
    private int headerLength;
    private Buffer rtpData;
    private int lengthChar;
    private boolean retry;
    private int retryCount;

    private long processCount;
    private long packetCount;
    private long packetPosition;
    private long packetRemaining;

    /**
     * Bytes left in bufferData after the end of the last reply header read by a blocking request.
     */
    private long remainingBytesInBuffer;

    private Socket rtspTCPSocket;
    public ClientListener delegate;
    private RTSPState state;
    private boolean nativePause;
    private boolean describing;
    private String firstLine;
    private int contentLength;


    private Timer keepAliveHandler = new Timer();
    private Timer renderHandler = new Timer();
    private TimerTask keepAliveRunnable = new TimerTask() {
        @Override
        public void run() {
            // Skips sending once teardown has turned reading off.
            if (reading) keepalive();
        }
    };
    private TimerTask renderRunnable = new TimerTask() {
        @Override
        public void run() {
            // Runs on the render timer's thread and hands at most one queued frame to the delegate
            // per tick.
            sendVideoBuffer();
        }
    };
    /**
     * Every transaction whose exchange got past its write is appended here; forceStop clears the
     * list.
     */
    private ArrayList<RTSPCommand> transactions = new ArrayList<>();
    private int clCount;
    private VideoFrameBuffer frameBuffer;


    /**
     * The client does nothing until setUrl and start are called; start needs url because
     * setupSocket reads its host and port.
     */
    public Client() {
        cSeq = 0;
        usingBuffer = false;
        rtpFramer = new RTPFrame();
        rtpFramer.delegate = this;
        reading = true;
        // Four-byte marker that ends an RTSP header block; every reply read and the stream parser
        // search bufferData for it.
        eohBytes = new byte[]{13, 10, 13, 10};
        endOfHeader = ByteString.of(eohBytes, 0, 4);
        retryCount = 0;
        // -1 makes the first stream bytes parse as a unit header.
        rtpLength = -1;
        System.out.println("Client init");
    }

    /**
     * Writes a PAUSE without waiting for its reply, which is left for the running read loop; state
     * becomes PAUSED before the write, and any failure closes the connection and reports 500.
     */
    public void pause() {

        cSeq++;
        state = RTSPState.PAUSED;
        RTSPPause transaction = new RTSPPause();
        transaction.setcSeq(cSeq);
        transaction.setSession(session);
        transaction.setUseHTTP(false);
        transaction.setAuth(auth);
        transaction.setRtspTime(rtspTime);
        transaction.startWithURL(url);
        // Sets a 15 second per-operation timeout on the source, removed again right after the
        // flush.
        startTransactionTimer();
        try {
            writeTag = transaction.getTag();
            readTag = transaction.getTag();
            tcpSink.write(transaction.getTransaction().getRequest().getData());
            tcpSink.flush();
            clearTransactionTimer();
            // The delegate hears of the pause as soon as the request is flushed, not when the
            // server answers.
            delegate.clientPaused(clientTag);
            transactions.add(transaction);
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }

    }

    /**
     * Right after SETUP (state STARTED) it reads the PLAY reply itself and then runs the read loop
     * on this thread, so the call returns only when streaming ends; when resuming from PAUSED it
     * only switches state and leaves the reply to the running loop.
     */
    public void play() {
        Log.d("Client", "Client play");
        if (stopping) {
            if (closeAll()) {
                if (delegate != null) delegate.clientStopped(clientTag);
            }
            return;
        }

        cSeq++;
        RTSPPlay playTransaction = new RTSPPlay();
        playTransaction.setcSeq(cSeq);
        playTransaction.setSession(session);
        playTransaction.setUseHTTP(false);
        playTransaction.setAuth(auth);
        playTransaction.setRtspTime(rtspTime);
        playTransaction.startWithURL(url);

            try {
                writeTag = playTransaction.getTag();
                readTag = playTransaction.getTag();
                tcpSink.write(playTransaction.getTransaction().getRequest().getData());
                tcpSink.flush();
                if (this.state == RTSPState.STARTED) {
                    state = RTSPState.RESTARTING;
                    long endOfResponse = 0L;
                    boolean foundEndOfResponse = false;
                    // Reads in 512-byte steps until the header marker shows up in bufferData.
                    readMore(512L);
                    do {
                        endOfResponse = bufferData.indexOf(endOfHeader);
                        if (endOfResponse == -1) {
                            readMore(512L);
                        } else {
                            foundEndOfResponse = true;
                            remainingBytesInBuffer = bufferData.size() - (endOfResponse + 4);
                        }
                    } while (!foundEndOfResponse);
                    // Only the header is consumed; any stream bytes that arrived with it stay in
                    // bufferData for readLoop.
                    ByteString resp = bufferData.readByteString(endOfResponse+4);
                    playTransaction.receivedResponse(resp.toByteArray(),null);
                    // Resets framing counters so the stream after this reply is parsed from a
                    // fresh unit header.
                    rtpLength = -1;
                    headerLength = -1;
                    packetCount = 0;
                    processCount = 0;
                    rtspTime = playTransaction.getRtspTime();
                    MediaSubsession ms = rtpFramer.getSession().getSubsessions().get("video");
                    MediaSubsessionAttributes sessionAttribute = ms.getAttributes();
                    // The video subsession's rtpmap CLOCK entry sets rtspTime's RTP clock; a value
                    // of 0 is replaced by 90000 just below.
                    rtspTime.setRtpClock(Integer.parseInt((String) sessionAttribute.getRtpMap().get("CLOCK")));

                    if (rtspTime.getRtpClock() == 0) {
                        rtspTime.setRtpClock(90000L);
                    }

                    state = RTSPState.PLAYING;
                    delegate.clientPlaying(clientTag);
                    // A stop() that arrived during the PLAY exchange is honored here, before the
                    // timers and read loop start.
                    if (stopping) {
                        if (closeAll()) {
                            if (delegate != null) delegate.clientStopped(clientTag);
                        }
                        return;
                    }
                    starting = false;
                    // The keep-alive is scheduled before readLoop because readLoop blocks this
                    // thread until the stream ends.
                    setupKeepalive();
                    readLoop();
                } else {
                    // Resume path: the PLAY reply arrives through interleavedPacket on the read
                    // loop thread.
                    if (state == RTSPState.PAUSED) {
                        state = RTSPState.PLAYING;
                        delegate.clientPlaying(clientTag);
                    }

                }
                // On the first PLAY this runs only after readLoop has returned.
                transactions.add(playTransaction);
            } catch (IOException e) {
                Log.e("Client", e.getLocalizedMessage(), e);
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
                }
            }

    }

    /**
     * Resets per-run flags and cSeq, opens the socket, and on success runs the whole DESCRIBE,
     * SETUP, PLAY chain on the calling thread; a socket failure is reported as 1002.
     */
    public void start() {
        socketSetupComplete = false;
        cancelTimer = false;
        describing = false;
        starting = true;
        stopping = false;
        closingStreams = false;
        reading = true;
        cSeq = 0;
        System.out.println("Client start");
        if (setupSocket()) {
            socketSetupComplete = true;
            // Fresh buffers each run, since closeAll nulls bufferData.
            bufferData = new Buffer();
            describeData = new Buffer();
            videoBuffer = new ArrayList<>();
            describe();
        } else {
            if (delegate != null) {
                delegate.clientFailed(1002, clientTag);
            }
        }

    }

    /**
     * Repeated calls return at once through the stopping flag. After the first PLAY succeeded it
     * tears down; during startup with the socket open it only sets stopping, and the next
     * describe, setup or play step closes and reports clientStopped.
     */
    public void stop() {
        if (stopping) return;
        Log.d("Client", "Client stop");
        stopping = true;
        describing = false;
        isRedirect = false;
        retry = false;

        // A cancelled Timer cannot schedule again, so the field is nulled and setupKeepalive makes
        // a new one.
        if (keepAliveHandler != null) {
            keepAliveHandler.cancel();
            keepAliveHandler = null;

        }

        if (!starting) {
            Log.d("Client", "Stream started so call teardown");
            teardown();
        } else {
            if (!socketSetupComplete) {
                Log.d("Client", "Socket setup not complete force close.");
                if (closeAll()) {
                    if (delegate != null) delegate.clientStopped(clientTag);
                }

            }
        }
    }

    @Override
    public void jpegDetails(StreamInfo streamInfo) {
        if (delegate != null && streamInfo != null) {
            Log.d("Client", "clientJPEGFormatReady");
            delegate.clientJPEGFormatReady(streamInfo, clientTag);
        }
    }

    @Override
    public void mediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo) {
        if (delegate != null && mediaFormat != null) {
            delegate.clientMediaFormatReady(mediaFormat, streamInfo, clientTag);
        }
    }

    @Override
    public synchronized void newNALUnit(VideoFrameBuffer frameBuffer, boolean isKeyFrame, double timestamp) {
        if (frameBuffer == null) return;

        if (usingBuffer) {
            videoBuffer.add(frameBuffer);
            if ((videoBuffer.size() >= bufferCount)) {
                buffering = false;
            }
            if (!buffering && videoBuffer.size() < (currentFrameRate / 2.0F)) {

                buffering = true;
                if (currentFrameRate > 1.0) {
                    bufferCount = (int) (bufferAttempts * currentFrameRate);
                } else {
                    bufferCount = bufferAttempts;
                }
                bufferAttempts++;
            }

            if (delegate != null) {
                delegate.clientBuffering(buffering, clientTag);
            }
            // The render timer starts once, the first time buffering is off, and then pulls one
            // frame every 1000 divided by the frame rate ms, e.g. 33 ms at 30 fps.
            if (!buffering && !startedTimer) {
                startedTimer = true;
                double frameRateMS = 1.0/currentFrameRate * 1000;
                renderHandler.schedule(renderRunnable, 0, (long)frameRateMS);
            }

        } else {
            if (delegate != null) {
                delegate.clientFrame(frameBuffer, frameBuffer.isKeyFrame());
                delegate.clientTick(frameBuffer.getTick());
                rtspTime.setuFrom(frameBuffer.getTick());
            }
        }

    }

    /**
     * Removes the per-operation timeout set by startTransactionTimer, so later reads have none
     * until readLoop sets its deadline.
     */
    private void clearTransactionTimer() {
        tcpSource.timeout().clearTimeout();
    }

    /**
     * Closes buffer, sink, source and socket in that order and nulls each. Returns true for the
     * first call after start(), even when a close throws, so callers that check the result notify
     * the delegate once; later calls return false and touch nothing.
     */
    private boolean closeAll() {
        Log.d("Client", "Attempting to closeAll");
        if (closingStreams) return false;
        closingStreams = true;

        try {
            if (bufferData != null) {
                bufferData.clear();
                bufferData.close();
                bufferData = null;
            }
            if (tcpSink != null) {
                tcpSink.close();
                tcpSink = null;
            }
            if (tcpSource != null) {
                tcpSource.close();
                tcpSource = null;
            }

            if (rtspTCPSocket != null) {
                Log.d("Client", "Attempting to close rtspTCPSocket");
                rtspTCPSocket.close();
                rtspTCPSocket = null;
            }

        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            return true;
        }
        return true;
    }

    /**
     * Sends DESCRIBE and reads its reply synchronously. With a positive Content-Length the body is
     * read in full and parsed into a media session, the video attributes give the frame rate, and
     * setup() follows on this thread. Without a body the reply is checked for an auth challenge,
     * retried with credentials while authAttempts stays below 2, then failed with 401. Other
     * outcomes report 1000, 1001 or 500 and close.
     */
    private void describe() {
        System.out.println("Client describe");

        if (stopping) {
            if (closeAll()) {
                if (delegate != null) delegate.clientStopped(clientTag);
            }
            return;
        }
        cSeq++;
        describing = true;
        // Drops anything left from an earlier exchange so the header search starts at this reply.
        bufferData.clear();
        RTSPDescribe describeTransaction = new RTSPDescribe();
        describeTransaction.setcSeq(cSeq);
        describeTransaction.setAuth(auth);
        describeTransaction.startWithURL(url);
        try {
            System.out.println("Write Describe");
            writeTag = describeTransaction.getTag();
            readTag = describeTransaction.getTag();


            tcpSink.write(describeTransaction.getTransaction().getRequest().getData());
            tcpSink.flush();

            long endOfResponse = 0L;
            long contentLength = 0;
            boolean foundEndOfResponse = false;

            System.out.println("Read Describe");
            readMore(512L);
            remainingBytesInBuffer = 0 ;
            do {
                endOfResponse = bufferData.indexOf(endOfHeader);
                if (endOfResponse == -1) {
                    System.out.println("Read Describe");
                    readMore(512L);
                } else {
                    foundEndOfResponse = true;
                    remainingBytesInBuffer = bufferData.size() - (endOfResponse + 4);
                }
            } while (!foundEndOfResponse);


            ByteString byteStringSource = bufferData.readByteString(endOfResponse+4);
            // Splits on runs of line breaks, so each element is one header line.
            String[] headerLines = byteStringSource.string(Charset.defaultCharset()).split("[\\r\\n]+");

            for (String headerLine : headerLines) {
                if (headerLine.startsWith("Content-Length")) {
                    contentLength = parseContentLength(headerLine);
                }
            }
            if (contentLength > 0) {

                // Reads until the body is fully buffered; each read asks for the missing count,
                // e.g. 200 more bytes for a 700-byte body with 500 already buffered.
                if (bufferData.size() < contentLength) {
                    do {
                        readMore(contentLength-bufferData.size());
                    } while (bufferData.size() < contentLength);
                }
                // copyTo leaves the body in bufferData; setup() clears it before its own request.
                bufferData.copyTo(describeData,0,contentLength);
                describeTransaction.receivedResponse(byteStringSource.toByteArray(), describeData.readByteArray());
                if (describeTransaction.getMediaSession() != null) {
                    rtpFramer.setSession(describeTransaction.getMediaSession());
                    rtpFramer.getSession().setWidth(getWidth());
                    rtpFramer.getSession().setHeight(getHeight());
                    MediaSubsession ms = rtpFramer.getSession().getSubsessions().get("video");
                    MediaSubsessionAttributes sessionAttribute = ms.getAttributes();
                    if (sessionAttribute != null) {
                        // A fraction above 1 divides the frame rate, e.g. 30000 over 1001 gives
                        // about 29.97 fps; otherwise the frame rate is used as is.
                        if (sessionAttribute.getFraction() > 1) {
                            this.currentFrameRate = (float) ((1.0 * sessionAttribute.getFrameRate()) / (1.0 * sessionAttribute.getFraction()));
                        } else {
                            this.currentFrameRate = (float) (1.0 * sessionAttribute.getFrameRate());
                        }
                        bufferAttempts = 1;
                        // The first buffering target is one second of frames.
                        bufferCount = (int) (bufferAttempts * currentFrameRate);
                        setup();
                    } else {
                        delegate.clientFailed(1001, clientTag);
                        closeAll();
                    }
                } else {
                    delegate.clientFailed(1000, clientTag);
                    closeAll();
                }

            } else {
                describeTransaction.receivedResponse(byteStringSource.toByteArray(), null);
                if (describeTransaction.isNeedAuth()) {
                    authAttempts++;
                    String authHeader = describeTransaction.getAuthHeader();
                    // Builds credentials from the challenge header; the repeated describe() sends
                    // them.
                    auth = new Auth(authHeader);
                    auth.setUrl(url);
                    if (authAttempts < 2) {
                        describe();
                    } else {
                        delegate.clientFailed(401, clientTag);
                        closeAll();
                    }
                } else {
                    delegate.clientFailed(500, clientTag);
                    closeAll();
                }
            }


            // Reached only after setup, play and the whole stream have finished, since setup runs
            // play and its read loop.
            transactions.add(describeTransaction);
        } catch (IOException e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /**
     * Cancels both timers, clears queued frames and transactions, and closes the connection. With
     * retry set it calls start() again while retryCount stays below 2, then gives up with 1002;
     * without retry it reports 1002 at once.
     */
    private void forceStop() {

        describing = false;
        if (videoBuffer != null) {
            videoBuffer.clear();
            videoBuffer = null;
        }
        keepAliveHandler.cancel();
        renderHandler.cancel();
        state = RTSPState.STOPPED;
        transactions.clear();
        closeAll();
        if (retry) {
            retryCount++;
            if (retryCount < 2) {
                start();
            } else {
                retry = false;
                retryCount = 0;
                if (delegate != null) {
                    delegate.clientFailed(1002, clientTag);
                }
            }
        } else {
            retry = false;
            retryCount = 0;
            if (delegate != null) {
                delegate.clientFailed(1002, clientTag);
            }
        }

    }

    /**
     * Runs on the keep-alive timer's thread and writes an OPTIONS request with the session id. Its
     * reply is read here only when paused with no read loop running. A write failure cancels the
     * timer, closes and reports 500.
     */
    private void keepalive() {
        long endOfResponse = 0L;
        boolean foundEndOfResponse = false;
        // Nothing is sent once closeAll has begun, since the sink may already be gone.
        if (closingStreams) {
            return;
        }
        cSeq ++;
        RTSPOptions optionsTransaction = new RTSPOptions();
        optionsTransaction.setcSeq(cSeq);
        optionsTransaction.setSession(session);
        optionsTransaction.setUseHTTP(false);
        optionsTransaction.setAuth(auth);
        optionsTransaction.startWithURL(url);

            try {
                writeTag = optionsTransaction.getTag();
                readTag = optionsTransaction.getTag();
                tcpSink.write(optionsTransaction.getTransaction().getRequest().getData());
                tcpSink.flush();
                // The read loop takes the reply while it runs
                if (state == RTSPState.PAUSED && readThread == null) {
                    readMore(512L);
                    remainingBytesInBuffer = 0 ;
                    do {
                        endOfResponse = bufferData.indexOf(endOfHeader);
                        if (endOfResponse == -1) {
                            readMore(512L);
                        } else {
                            foundEndOfResponse = true;
                            remainingBytesInBuffer = bufferData.size() - (endOfResponse + 4);
                        }
                    } while (!foundEndOfResponse);
                    ByteString resp = bufferData.readByteString(endOfResponse + 4);
                    optionsTransaction.receivedResponse(resp.toByteArray(), null);
                }
                transactions.add(optionsTransaction);
            } catch (IOException e) {
                Log.e("Client", e.getLocalizedMessage(), e);
                if (keepAliveHandler != null) {
                    keepAliveHandler.cancel();
                    keepAliveHandler = null;
                }
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
                }
            }
    }


    /**
     * Consumes whole units from the head of bufferData and leaves a partial one for the next call.
     * A unit is either an RTSP message, whose length runs through the header marker, or a '$'
     * frame with a 4-byte header of marker, channel and 16-bit big-endian length. rtpLength keeps
     * the pending length between calls so a frame split across reads is finished later.
     */
    private void interleavedPacket() throws IOException {
        packetPosition = 0;
        packetRemaining = bufferData.size();
        while (packetRemaining > 0) {

            if (rtpLength == -1) {
                if (packetRemaining>=4) {
                    int startByte = bufferData.getByte(packetPosition);
                    // 'R', 'S' or 'A' start an RTSP message, '$' starts an interleaved frame
                    if (startByte == 'R' || startByte == 'S' || startByte == 'A' ) {
                        System.out.println("startByte = "+startByte);
                        // The marker is searched across the whole buffer; if it has not arrived
                        // yet the call returns to wait for more data.
                        long rtspResponseEndPosition = bufferData.indexOf(endOfHeader);
                        if (rtspResponseEndPosition == -1) {
                            rtpLength = -1;
                            packetRemaining = 0;
                            return;
                        } else {
                            rtpLength = rtspResponseEndPosition + 4;
                            isRTSPCommand = true;
                        }
                    } else {
                        if(startByte == '$') {
                            // Header bytes 2 and 3 give the payload length, e.g. 0x01 and 0x2C
                            // give 256 + 44 = 300 bytes; the four header bytes are consumed here.
                            byte[] headerBytes = bufferData.readByteArray(4);
                            int lengthHigh = 0xff & headerBytes[2];
                            int lengthLow = 0xff & headerBytes[3];
                            isRTSPCommand = false;
                            rtpChannel = headerBytes[1] ;
                            rtpLength = (lengthHigh << 8) + lengthLow;
                            packetRemaining -= 4 ;
                        } else {
                            // Any other start byte drops everything buffered, so parsing restarts
                            // with whatever the next read brings.
                            bufferData.clear();
                            return;
                        }
                    }
                } else {
                    return;
                }
            }

            // Incomplete unit: rtpLength and the buffered bytes are kept and the call waits for
            // more input.
            if (packetRemaining < rtpLength) {
                return;
            } else {
                if (rtpData != null) {
                    rtpData.clear();
                    rtpData = null ;
                }
                rtpData = new Buffer();
                rtpData.write(bufferData.readByteArray(rtpLength));
                if (isRTSPCommand) {
                        System.out.println("this.bufferData.size() = "+bufferData.size());
                        System.out.println("this.rtpData.size() = "+rtpData.size());
                }
                packetRemaining -= rtpLength;

                if (rtpChannel == 0) {
                    if (rtpData.size()>0 && !isRTSPCommand ) {
                        // The unit after an ANNOUNCE header is its body; it becomes the framer's
                        // new media session with payload 0 selected.
                        if (isAnnounceData) {
                            ByteString announceBody = rtpData.readByteString();
                            System.out.println(announceBody.toString());
                            isAnnounceData = false;
                            cSeq++;
                            RTSPAnnounce announceResponse = new RTSPAnnounce();
                            announceResponse.setcSeq(cSeq);
                            announceResponse.setAuth(auth);
                            announceResponse.receivedResponse(announceHeaders, announceBody.toByteArray());
                            rtpFramer.setSession(announceResponse.getMediaSession());
                            rtpFramer.getSession().setSelectedPayload("0");
                            transactions.add(announceResponse);
                        } else {
                            // RTP gets a copy because rtpData is cleared at the end of this pass.
                            RTP rtpPacket = new RTP(rtpData.clone());
                            rtpPacket.setRtspTime(rtspTime);
                            rtpFramer.processRTP(rtpPacket);
                        }
                    }
                }
                if (rtpChannel == 1) {
                     System.out.println("RTCP Frame");
                }

                // Reset before the message checks below, because an ANNOUNCE sets rtpLength again
                // to its body length.
                rtpLength = -1;
                if (isRTSPCommand) {
                    isRTSPCommand = false;
                    ByteString rtspMessage = rtpData.readByteString();
                    String header = rtspMessage.string(Charset.defaultCharset());
                    System.out.println(header);
                    isAnnounce = false;
                    isRedirect = false;
                    isSetParam = false;
                    if (header.startsWith("ANNOUNCE")) {
                        isAnnounce = true;
                    }
                    if (header.startsWith("SETPARAMETER")) {
                        isSetParam = true;
                    }
                    if (header.startsWith("REDIRECT")) {
                        isRedirect = true;
                    }
                    if (isAnnounce) {

                        announceHeaders = rtspMessage.toByteArray();
                        String[] headerLines = header.split("[\\r\\n]+");
                        long contentLength = -1;
                        for (String headerLine : headerLines) {
                            if (headerLine.startsWith("Content-Length")) {
                                contentLength = parseContentLength(headerLine);
                            }
                        }

                        // With -1 from a missing or bad Content-Length, the next unit's length
                        // comes from header parsing instead.
                        rtpLength = contentLength;
                        isAnnounceData = true;
                        isAnnounce = false;
                    }

                    if (isRedirect) {
                        isRedirect = false;
                        cSeq++;
                        RTSPRedirect redirectResponse = new RTSPRedirect();
                        redirectResponse.setcSeq(cSeq);
                        redirectResponse.setAuth(auth);
                        redirectResponse.receivedResponse(rtspMessage.toByteArray(), null);
                        transactions.add(redirectResponse);
                        // stop() on this thread leads into teardown, whose wait loop exits at once
                        // because the read loop's thread is the current one.
                        stop();
                    }

                }
                rtpData.clear();
                rtpData = null;
            }
        }
    }

    /** Reads up to byteCount more bytes into bufferData; the camera hanging up ends in EOFException. */
    private void readMore(long byteCount) throws IOException {
        if (tcpSource.read(bufferData, byteCount) == -1) throw new EOFException();
    }

    /**
     * Parses the text after the first 16 characters, the header name with its colon and space,
     * e.g. "Content-Length: 512" gives 512. Negative, non-numeric or too-short lines give -1.
     */
    private static long parseContentLength(String headerLine) {
        try {
            long value = Long.parseLong(headerLine.substring(16).trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Clears the describing and announce flags and tears the session down.
     */
    private void retry() {
        describing = false;
        isAnnounce = false;
        teardown();
    }

    /**
     * Runs on the caller's thread until reading turns false or an error occurs, reading up to 4096
     * bytes at a time and parsing after each read. Bytes received with the end of stream are still
     * parsed because the -1 check follows interleavedPacket. The finally block clears readThread
     * and tearingDown, which releases a teardown waiting on another thread.
     */
    private void readLoop() throws IOException {
            readThread = Thread.currentThread();
            try {
                while (reading) {
                    if (tcpSource != null && bufferData != null ) {
                            // A fresh 30 second deadline per read, so a stream that stays silent
                            // that long fails the loop.
                            tcpSource.timeout().deadline(30, TimeUnit.SECONDS);
                            long count = tcpSource.read(bufferData, 4096L);
                            interleavedPacket();
                            if (count == -1) throw new EOFException();
                        }
                }
            } catch (SocketTimeoutException e) {
                Log.e("Client", e.getLocalizedMessage(), e);
                    closeAll();
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
            } catch (Exception e) {
                Log.e("Client", e.getLocalizedMessage(), e);
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
                }
            } finally {
                readThread = null;
                tearingDown = false;
            }
    }

    /**
     * Render timer tick: removes the oldest queued frame and hands it to the delegate; an empty or
     * cleared queue makes the tick do nothing. Synchronized with newNALUnit because both change
     * videoBuffer from different threads.
     */
    private synchronized void sendVideoBuffer() {
            if (videoBuffer == null || videoBuffer.isEmpty()) return;
            VideoFrameBuffer frameBuffer = videoBuffer.remove(0);

            if (delegate != null) {
                delegate.clientFrame(frameBuffer, frameBuffer.isKeyFrame());
                delegate.clientTick(frameBuffer.getTick());
                rtspTime.setuFrom(frameBuffer.getTick());
            }

    }

    /**
     * Sends SETUP for the video subsession and reads its reply synchronously, storing the session
     * id, setting state STARTED and then calling play(), which does not return until streaming
     * ends.
     */
    private void setup() {
        System.out.println("Client setup");

        if (stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }

        cSeq++;
        describing = false;
        String uri = null;
        if (bufferData != null) {
            bufferData.clear();
        } else {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
            return;
        }

        MediaSubsession ms = rtpFramer.getSession().getSubsessions().get("video");
        MediaSubsessionAttributes sessionAttribute = ms.getAttributes();
        if (sessionAttribute != null) {
            if (sessionAttribute.getControl().startsWith("rtsp")) {
                uri = sessionAttribute.getControl();
            } else {
                uri = String.format("%s/%s", url.getUrl(), sessionAttribute.getControl());
            }
        }
        // strip "rtsp://" and keep the path from the first slash
        String urlUri = uri.substring(7);
        // For the example above the path kept is /live/trackID=1.
        int slashPosition = urlUri.indexOf('/');
        urlUri = urlUri.substring(slashPosition);
        // Same host, port and credentials as the base URL; only the path and full URL change.
        RTSPUrl newURL = new RTSPUrl();
        newURL.setPort(url.getPort());
        newURL.setHost(url.getHost());
        newURL.setPass(url.getPass());
        newURL.setUser(url.getUser());
        newURL.setUri(urlUri);
        newURL.setUrl(uri);
        RTSPSetup setupTransaction = new RTSPSetup();
        setupTransaction.setcSeq(cSeq);
        setupTransaction.setUseHTTP(false);
        setupTransaction.setAuth(auth);
        setupTransaction.setSession(session);
        setupTransaction.startWithURL(newURL);
        long endOfResponse = 0L;
        boolean foundEndOfResponse = false;

        startTransactionTimer();

        try {
            writeTag = setupTransaction.getTag();
            readTag = setupTransaction.getTag();

            tcpSink.write(setupTransaction.getTransaction().getRequest().getData());
            tcpSink.flush();

            readMore(512L);
            remainingBytesInBuffer = 0;
            do {
                endOfResponse = bufferData.indexOf(endOfHeader);
                if (endOfResponse == -1) {
                    readMore(512L);
                } else {
                    foundEndOfResponse = true;
                    remainingBytesInBuffer = bufferData.size() - (endOfResponse + 4);
                }
            } while (!foundEndOfResponse);
            // Only the reply header is consumed, and the SETUP reply is handled without a body.
            ByteString resp = bufferData.readByteString(endOfResponse+4);
            setupTransaction.receivedResponse(resp.toByteArray(),null);
            // Later PAUSE, PLAY and OPTIONS requests carry this session id.
            session = setupTransaction.getSession();
            state = RTSPState.STARTED;
            delegate.clientStarted(clientTag);
            clearTransactionTimer();
            play();
            transactions.add(setupTransaction);

        } catch (IOException e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }

    }


    private void setupKeepalive() {
        // stop cancels the timer for good, so a client started again takes a new timer and task
        if (keepAliveHandler == null) {
            keepAliveHandler = new Timer();
            keepAliveRunnable = new TimerTask() {
                @Override
                public void run() {
                    if (reading) keepalive();
                }
            };
        }
        // First OPTIONS goes out 10 seconds after playback starts, then every 30 seconds.
        keepAliveHandler.schedule(keepAliveRunnable,10000, 30000);
    }

    /**
     * Connects to the url's host and port and wraps the socket in buffered Okio streams with 60
     * second per-operation timeouts; any failure, including the name lookup, returns false.
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: "+url.getHost()+":"+url.getPort());
        try {
            rtspTCPSocket = new Socket(InetAddress.getByName(url.getHost()), url.getPort());
            System.out.println("Setup OKIO Source and Sink");
            tcpSink = Okio.buffer(Okio.sink(rtspTCPSocket));
            tcpSink.timeout().timeout(60, TimeUnit.SECONDS);
            tcpSource = Okio.buffer(Okio.source(rtspTCPSocket));
            tcpSource.timeout().timeout(60, TimeUnit.SECONDS);
            return true;
        } catch (Exception ex ) {
            System.err.println(ex.getMessage());
            return false;
        }
    }

    /**
     * Shortens the source's per-operation timeout to 15 seconds for a request whose reply is read
     * synchronously.
     */
    private void startTransactionTimer() {
        tcpSource.timeout().timeout(15, TimeUnit.SECONDS);
    }

    /**
     * Ends the session locally: drops queued frames, turns reading off and waits for the read loop
     * to leave, then closes in the finally block and reports clientStopped when closeAll returns
     * true. Without a session id, or while another teardown is waiting, it goes straight to
     * closing.
     */
    private void teardown() {
        Log.d("Client", "Client stop");

        try {
            if (!this.tearingDown && session != null) {
                this.tearingDown = true;
                if (videoBuffer != null) {
                    videoBuffer.clear();
                    videoBuffer = null;
                }
                reading = false;
                // wait until the read loop has finished, unless it has ended or this is its thread
                do {
                    try {
                        // Polls every 100 ms until readLoop's finally block clears the flags.
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                } while (tearingDown && readThread != null && readThread != Thread.currentThread());
            }
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
        } finally {
            if (closeAll() ) {
                if (delegate != null) delegate.clientStopped(clientTag);
            }
        }
    }

    public void setDelegate (ClientListener delegate) {
        this.delegate = delegate;
    }


    public RTSPUrl getUrl() {
        return url;
    }

    /**
     * Must be set before start(), which connects to its host and port and builds every request
     * from it.
     */
    public void setUrl(RTSPUrl url) {
        this.url = url;
    }

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }

    public int getClientTag() {
        return clientTag;
    }

    public void setClientTag(int clientTag) {
        this.clientTag = clientTag;
    }

    public int getPreferredPayload() {
        return preferredPayload;
    }

    public void setPreferredPayload(int preferredPayload) {
        this.preferredPayload = preferredPayload;
    }

    public boolean isPayloadPreselected() {
        return payloadPreselected;
    }

    public void setPayloadPreselected(boolean payloadPreselected) {
        this.payloadPreselected = payloadPreselected;
    }

    public boolean isUsingBuffer() {
        return usingBuffer;
    }

    /**
     * Read for every frame in newNALUnit; queued frames need videoBuffer, which start() creates.
     */
    public void setUsingBuffer(boolean usingBuffer) {
        this.usingBuffer = usingBuffer;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isUDP() {
        return UDP;
    }

    public void setUDP(boolean UDP) {
        this.UDP = UDP;
    }

    public RTSPState getState() {
        return state;
    }

    /**
     * Overrides the state that play() and keepalive() branch on.
     */
    public void setState(RTSPState state) {
        this.state = state;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Width and height are copied into the media session by describe() and recreateFormat(), so
     * changes after start take effect through recreateFormat.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Pushes the current width and height into the framer's session, clears its VFD-created flag
     * and returns the session's VFD format; it needs a session, which describe or an ANNOUNCE body
     * sets.
     */
    public MediaFormat recreateFormat() {
        rtpFramer.getSession().setWidth(getWidth());
        rtpFramer.getSession().setHeight(getHeight());
        rtpFramer.getSession().setVfdCreated(false);
        return rtpFramer.getSession().getVFD();
    }

}
