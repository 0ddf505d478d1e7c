/*
 * Runs Client end to end against MiniCamera, a loopback RTSP server that challenges with Digest,
 * answers DESCRIBE, SETUP and PLAY, then streams interleaved RTP built with RtpPackets. Each test
 * starts the client on a daemon thread through startClient. Recorder turns its callbacks into a
 * queue of event names that the test takes off in order with await. Assertions then check the
 * callback order, the methods the camera saw, the codec data and the frames with their start
 * codes.
 */
package com.lanvirel.sfx100;

import static com.lanvirel.sfx100.RtpPackets.concat;
import static com.lanvirel.sfx100.RtpPackets.fuA;
import static com.lanvirel.sfx100.RtpPackets.interleaved;
import static com.lanvirel.sfx100.RtpPackets.rtp;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * The SDP carries these two arrays as Base64 sprop-parameter-sets, so csd-0 and csd-1 can be
     * compared with them behind a four-byte start code.
     */
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x2d, 0x04};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Live\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
            + Base64.getEncoder().encodeToString(SPS) + "," + Base64.getEncoder().encodeToString(PPS) + "\r\n"
            + "a=control:trackID=1\r\n";

    private MiniCamera camera;
    private Client client;
    private final Recorder listener = new Recorder();

    @After
    public void tearDown() throws IOException {
        // Closing the camera ends its accept loop and any open connection. stop runs on a new
        // thread that teardown does not wait for.
        if (camera != null) {
            camera.close();
        }
        if (client != null) {
            new Thread(client::stop).start();
        }
    }

    @Test
    public void playsLiveVideoAfterDigestChallenge() throws Exception {
        // Three FU-A fragments of one type-5 unit at timestamp 90000 (start, middle, end, marker
        // on the last), then one single-unit slice at 270000.
        camera = new MiniCamera(concat(
                interleaved(0, rtp(1, 90000, false, fuA(true, false, 5, new byte[]{1, 2, 3}))),
                interleaved(0, rtp(2, 90000, false, fuA(false, false, 5, new byte[]{4, 5, 6}))),
                interleaved(0, rtp(3, 90000, true, fuA(false, true, 5, new byte[]{7, 8}))),
                interleaved(0, rtp(4, 270000, true, new byte[]{0x41, 9, 9}))));
        client = startClient(MiniCamera.PASS);

        assertEquals(Arrays.asList("started", "playing", "format", "frame", "frame"), listener.await(5));
        // The first DESCRIBE has no Authorization and gets the 401 challenge. The repeat carries
        // the Digest answer, as do SETUP and PLAY, which the camera would challenge otherwise.
        assertEquals(Arrays.asList("DESCRIBE", "DESCRIBE", "SETUP", "PLAY"), camera.methods);
        // This is the Range the client sent with PLAY, taken from the time that EvoCamera.connect
        // set up.
        assertEquals("Range: npt=now-", camera.playRange);
        assertArrayEquals(concat(new byte[]{0, 0, 0, 1}, SPS), bytes(listener.format.getByteBuffer("csd-0")));
        assertArrayEquals(concat(new byte[]{0, 0, 0, 1}, PPS), bytes(listener.format.getByteBuffer("csd-1")));
        VideoFrameBuffer idr = listener.frames.get(0);
        VideoFrameBuffer slice = listener.frames.get(1);
        // Reassembly puts the start code and the header byte 0x65 before the fragments' payloads,
        // joined in sequence order.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7, 8}, bytes(idr.getSampleBuffer()));
        assertEquals(Arrays.asList(true, false), Arrays.asList(idr.isKeyFrame(), slice.isKeyFrame()));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9, 9}, bytes(slice.getSampleBuffer()));
        // 180000 ticks after the PLAY reply's rtptime at 90 kHz
        assertEquals(2, slice.getTick());
    }

    @Test
    public void wrongPasswordFailsAfterSecondChallenge() throws Exception {
        camera = new MiniCamera(new byte[0]);
        // The returned client is not kept, so tearDown does not stop it.
        startClient("wrong");

        assertEquals(Arrays.asList("failed 401"), listener.await(1));
        // The client answers the challenge once and, refused again, gives up without a third try.
        assertEquals(Arrays.asList("DESCRIBE", "DESCRIBE"), camera.methods);
        // closed is counted down only when the camera reads end of stream, so this shows the
        // client closed its connection.
        assertTrue(camera.closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraHangingUpFailsTheClientAndStopStillReturns() throws Exception {
        camera = new MiniCamera(interleaved(0, rtp(1, 90000, true, new byte[]{0x41, 9})));
        // The camera then closes the socket 100 ms after sending the PLAY reply and media.
        camera.hangUpAfterMedia = true;
        client = startClient(MiniCamera.PASS);
        assertEquals(Arrays.asList("started", "playing", "frame", "failed 500"), listener.await(4));

        // stop must return within five seconds even though the connection already failed; a stuck
        // stop leaves the thread alive and fails the assertion.
        Thread stopper = new Thread(client::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    @Test
    public void cameraHangingUpOnSetupFailsTheClient() throws Exception {
        camera = new MiniCamera(new byte[0]);
        // The camera records SETUP and closes the connection without replying.
        camera.dropOn = "SETUP";
        startClient(MiniCamera.PASS);

        // The first event is the failure, so no started callback comes before it.
        assertEquals(Arrays.asList("failed 500"), listener.await(1));
    }

    @Test
    public void redirectDuringPlaybackStopsTheClient() throws Exception {
        // The media after the PLAY reply is a REDIRECT request from the camera, arriving on the
        // same connection as the stream.
        camera = new MiniCamera("REDIRECT rtsp://127.0.0.1/other RTSP/1.0\r\nCSeq: 9\r\n\r\n".getBytes(ISO_8859_1));
        startClient(MiniCamera.PASS);

        assertEquals(Arrays.asList("started", "playing", "stopped"), listener.await(3));
    }

    @Test
    public void redirectRangeStandsWhicheverHeaderFollows() {
        String range = "Range: clock=19960213T143205Z-19960213T153205Z";
        // The range parsed from a REDIRECT must come out the same whether Location comes before or
        // after it.
        assertEquals(redirectRange(range + "\r\nLocation: rtsp://b/v"), redirectRange("Location: rtsp://b/v\r\n" + range));
    }

    @Test
    public void stoppedClientPlaysAgainWhenStartedAgain() throws Exception {
        camera = new MiniCamera(concat(
                interleaved(0, rtp(1, 90000, true, fuA(true, true, 5, new byte[]{1}))),
                interleaved(0, rtp(2, 90000, true, new byte[]{0x41, 9}))));
        client = startClient(MiniCamera.PASS);
        List<String> run = Arrays.asList("started", "playing", "format", "frame", "frame");
        assertEquals(run, listener.await(5));
        client.stop();
        assertEquals(Arrays.asList("stopped"), listener.await(1));

        // The second start runs on its own thread as in startClient, and MiniCamera's serve loop
        // accepts the new connection. The whole sequence, format included, must repeat.
        new Thread(client::start).start();
        assertEquals(run, listener.await(5));
        client.stop();
        assertEquals(Arrays.asList("stopped"), listener.await(1));
    }

    @Test
    public void bufferedPlaybackHandsOutEachFrameOnceInOrder() throws Exception {
        byte[][] packets = new byte[30][];
        for (int i = 0; i < packets.length; i++) {
            // Timestamps step by 3600 ticks, which at 90 kHz is 40 ms, matching the a=framerate:25
            // added below.
            packets[i] = interleaved(0, rtp(i, 90000 + 3600 * i, true, new byte[]{0x41, (byte) i}));
        }
        camera = new MiniCamera(concat(packets));
        camera.sdp = SDP + "a=framerate:25\r\n";
        client = startClient(MiniCamera.PASS, true);

        // Waiting for 32 callbacks and then reading all 30 frames by index checks that each
        // packet's slice arrives with a start code, none missing, repeated or reordered.
        assertEquals(32, listener.await(32).size());
        for (int i = 0; i < packets.length; i++) {
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, (byte) i}, bytes(listener.frames.get(i).getSampleBuffer()));
        }
    }

    private static String redirectRange(String headers) {
        RTSPRedirect redirect = new RTSPRedirect();
        redirect.receivedResponse(("REDIRECT rtsp://a/v RTSP/1.0\r\nCSeq: 9\r\n" + headers + "\r\n\r\n").getBytes(ISO_8859_1), null);
        return redirect.getRange();
    }

    /** The camera's connect() makes the URL and time, and the client is set up as the streams do. */
    private Client startClient(String pass) {
        return startClient(pass, false);
    }

    private Client startClient(String pass, boolean buffered) {
        EvoCameraDetails details = new EvoCameraDetails();
        details.setAddress("127.0.0.1");
        details.setRtspPort(camera.server.getLocalPort());
        details.setUser(MiniCamera.USER);
        details.setPass(pass);
        details.setUseCustomURL(true);
        details.setCustomURL("/h264/video.sdp?camera=12");
        EvoCamera evoCamera = new EvoCamera(details);
        // connect builds the RTSP URL from the address, port and custom path, and builds the
        // RTSPTime the client is given.
        evoCamera.connect();

        Client rtspClient = new Client();
        rtspClient.delegate = listener;
        rtspClient.setRtspTime(evoCamera.getRtspTime());
        rtspClient.setUrl(evoCamera.getRtspURL());
        rtspClient.setWidth(528);
        rtspClient.setHeight(480);
        rtspClient.setUsingBuffer(buffered);
        Thread reader = new Thread(rtspClient::start);
        // As a daemon, the reader thread cannot keep the test JVM alive if a client never returns
        // from start.
        reader.setDaemon(true);
        reader.start();
        return rtspClient;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        // Reading through a duplicate leaves the caller's buffer position unchanged.
        buffer.duplicate().get(data);
        return data;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(ISO_8859_1));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * One camera connection on loopback: any request without a matching Digest answer gets a 401
     * challenge; DESCRIBE gets the SDP, SETUP a session, PLAY a Range and RTP-Info followed by
     * the given interleaved RTP.
     */
    private static final class MiniCamera {
        static final String USER = "admin";
        static final String PASS = "secret";
        static final String REALM = "EVO";
        static final String NONCE = "5f0c2a91";

        final ServerSocket server;
        /**
         * Request methods in arrival order; copy-on-write because the serving thread adds while
         * the test reads.
         */
        final List<String> methods = new CopyOnWriteArrayList<>();
        /**
         * Counted down when a client hangs up on its own, not when the camera drops the call or is
         * closed.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * The volatile settings are written by the test thread and read by the serving thread;
         * playRange goes the other way.
         */
        volatile String sdp = SDP;
        volatile String dropOn;
        volatile boolean hangUpAfterMedia;
        volatile String playRange;
        private final byte[] media;
        /**
         * The socket being served, kept so close can end a connection blocked in a read or in the
         * stream loop.
         */
        private volatile Socket socket;

        MiniCamera(byte[] media) throws IOException {
            this.media = media;
            // Port 0 takes a free port, which startClient reads back; the backlog is one and only
            // loopback is bound.
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this::serve);
            thread.setDaemon(true);
            thread.start();
        }

        /** Serves one connection after another; a connection ends when either side hangs up. */
        private void serve() {
            // After close, accept throws, serveOne swallows it, and the closed check ends the
            // loop.
            while (!server.isClosed()) {
                serveOne();
            }
        }

        private void serveOne() {
            try (Socket s = server.accept()) {
                socket = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                OutputStream out = s.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    // Requests carry no body here, so a request is just its line and its headers
                    // up to the first blank line.
                    String method = line.split(" ")[0];
                    Map<String, String> headers = new HashMap<>();
                    for (String h = in.readLine(); !h.isEmpty(); h = in.readLine()) {
                        headers.put(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
                    }
                    methods.add(method);
                    // Returning closes the socket through try-with-resources, with no reply and
                    // without counting down closed.
                    if (method.equals(dropOn)) {
                        return;
                    }
                    String reply = "RTSP/1.0 200 OK\r\nCSeq: " + headers.get("CSeq") + "\r\n";
                    byte[] after = new byte[0];
                    // Every method, not just DESCRIBE, must carry a matching Digest answer.
                    // Otherwise the reply is the 401 with the fixed realm and nonce and no qop.
                    if (!digestMatches(method, headers.get("Authorization"))) {
                        reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + headers.get("CSeq") + "\r\n"
                                + "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\"\r\n\r\n";
                    } else if (method.equals("DESCRIBE")) {
                        reply += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                    } else if (method.equals("SETUP")) {
                        reply += "Session: 4711;timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
                    } else {
                        playRange = "Range: " + headers.get("Range");
                        reply += "Session: 4711\r\nRange: npt=0.000-\r\n"
                                + "RTP-Info: url=rtsp://127.0.0.1/trackID=1;seq=1;rtptime=90000\r\n\r\n";
                        after = media;
                    }
                    out.write(concat(reply.getBytes(ISO_8859_1), after));
                    out.flush();
                    // a camera keeps streaming: the client reads on only when more data arrives
                    while (after.length > 0) {
                        Thread.sleep(100);
                        if (hangUpAfterMedia) {
                            return;
                        }
                        // A short packet on interleaved channel 1, the second channel SETUP
                        // granted, keeps data flowing without adding video. The loop runs until a
                        // write fails or hangUpAfterMedia is set.
                        out.write(interleaved(1, new byte[]{(byte) 0x80, (byte) 0xc8, 0, 0}));
                        out.flush();
                    }
                }
                closed.countDown();
            } catch (Exception ignored) {
                // closed by the test
            }
        }

        private static boolean digestMatches(String method, String authorization) throws Exception {
            if (authorization == null) {
                return false;
            }
            Matcher uri = Pattern.compile("uri=\"([^\"]*)\"").matcher(authorization);
            Matcher response = Pattern.compile("response=\"([^\"]*)\"").matcher(authorization);
            // The expected answer is the no-qop form, MD5(HA1:nonce:MD5(method:uri)), built from
            // the uri the client itself sent.
            return uri.find() && response.find() && response.group(1).equals(md5(md5(USER + ":" + REALM + ":" + PASS)
                    + ":" + NONCE + ":" + md5(method + ":" + uri.group(1))));
        }

        void close() throws IOException {
            // Closing the server first ends the serve loop; closing the last socket ends a
            // connection still being read or streamed to.
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** Keeps the callbacks in the order they come. */
    private static final class Recorder implements ClientListener {
        /**
         * Event names in arrival order; frames and format keep the objects behind the frame and
         * format events.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<VideoFrameBuffer> frames = new CopyOnWriteArrayList<>();
        volatile MediaFormat format;

        /**
         * Takes exactly count events, each waited for at most 10 s. Later events stay queued for
         * the next call, and a timeout fails with the events seen so far.
         */
        List<String> await(int count) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String event = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("after " + seen, event);
                seen.add(event);
            }
            return seen;
        }

        @Override
        public void clientFrame(VideoFrameBuffer buffer, boolean keyFrame) {
            frames.add(buffer);
            events.add("frame");
        }

        @Override
        public void clientMediaFormatReady(MediaFormat outputFormat, StreamInfo streamInfo, int clientid) {
            format = outputFormat;
            events.add("format");
        }

        @Override
        public void clientFailed(int code, int clientid) {
            events.add("failed " + code);
        }

        @Override
        public void clientStarted(int clientid) {
            events.add("started");
        }

        @Override
        public void clientPlaying(int clientid) {
            events.add("playing");
        }

        /**
         * Callbacks that add nothing never show up in the event lists, so the asserted sequences
         * leave out pauses, ticks, redirects and buffering.
         */
        @Override
        public void clientJPEGFormatReady(StreamInfo si, int clientid) {
        }

        @Override
        public void clientRedirect(RTSPRedirect redir, int clientid) {
        }

        @Override
        public void clientBuffering(boolean complete, int error) {
        }

        @Override
        public void clientPaused(int clientid) {
        }

        @Override
        public void clientStopped(int clientid) {
            events.add("stopped");
        }

        @Override
        public void clientTick(double fps) {
        }

        @Override
        public void clientLog(String entry) {
        }
    }
}
