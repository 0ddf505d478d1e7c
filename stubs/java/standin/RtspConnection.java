package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, part of the camera stand-in (see CameraStandIn): one RTSP client on one TCP
 * connection, as the camera answers it: OPTIONS; DESCRIBE challenged
 * with Digest (RFC 2617, MD5, no qop) and then answered with the SDP; SETUP with interleaved TCP
 * only; PLAY, after which a sender thread streams the H.264 clip as RTP in '$' frames, looping in
 * real time; PAUSE; TEARDOWN. Requests keep being answered while streaming; writes of responses
 * and RTP frames are serialised on the output stream.
 */
class RtspConnection implements Runnable {

    static final String REALM = "Stand-in Camera";
    private static final int MAX_PAYLOAD = 1400;
    private static final int CLOCK = 90000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CameraStandIn camera;
    private final Socket socket;
    private final OutputStream out;
    private final String nonce = hex(16);
    private final int ssrc = RANDOM.nextInt();

    private String describedPath;   // stream path of the last DESCRIBE
    private String session;
    private int channel = 0;
    private volatile boolean playing;
    private Thread sender;
    private int seq = RANDOM.nextInt(0x8000);
    // Small start value so that timestamps do not wrap within a long session.
    private long rtpTime = RANDOM.nextInt(1 << 20);

    RtspConnection(CameraStandIn camera, Socket socket) throws IOException {
        this.camera = camera;
        this.socket = socket;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            while (true) {
                int first = in.read();
                if (first < 0) {
                    break;
                }
                if (first == '$') {
                    // Interleaved data from the client (RTCP receiver reports): skipped
                    in.read();
                    int len = (in.read() << 8) | in.read();
                    in.readNBytes(len);
                    continue;
                }
                String head = (char) first + readHeader(in);
                handle(head);
            }
        } catch (IOException ignored) {
            // connection closed
        } finally {
            playing = false;
            camera.closed(this);
        }
    }

    void close() {
        playing = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        int state = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            // ends at "\r\n\r\n" or "\n\n"
            if (c == '\n') {
                if (state == 1) {
                    break;
                }
                state = 1;
            } else if (c != '\r') {
                state = 0;
            }
        }
        if (c < 0) {
            throw new IOException("closed");
        }
        String head = b.toString(StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(head);
        if (m.find()) {
            in.readNBytes(Integer.parseInt(m.group(1)));
        }
        return head;
    }

    private void handle(String head) throws IOException {
        String[] lines = head.split("\r?\n");
        String[] requestLine = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String cseq = headers.getOrDefault("cseq", "0");
        if (requestLine.length < 3) {
            reply(400, "Bad Request", cseq, null, null);
            return;
        }
        String method = requestLine[0];
        String path = pathOf(requestLine[1]);

        if (method.equals("OPTIONS")) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER");
            reply(200, "OK", cseq, h, null);
            return;
        }
        if (method.equals("GET_PARAMETER") || method.equals("SET_PARAMETER")) {
            reply(200, "OK", cseq, null, null);
            return;
        }
        if (!authorized(method, headers.get("authorization"))) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("WWW-Authenticate", String.format("Digest realm=\"%s\", nonce=\"%s\"", REALM, nonce));
            reply(401, "Unauthorized", cseq, h, null);
            return;
        }
        switch (method) {
            case "DESCRIBE":
                describe(requestLine[1], path, cseq);
                break;
            case "SETUP":
                setup(path, headers.get("transport"), cseq);
                break;
            case "PLAY":
                play(requestLine[1], headers.get("session"), cseq);
                break;
            case "PAUSE":
                if (!sessionMatches(headers.get("session"))) {
                    reply(454, "Session Not Found", cseq, null, null);
                    return;
                }
                stopSending();
                reply(200, "OK", cseq, sessionHeader(), null);
                break;
            case "TEARDOWN":
                stopSending();
                reply(200, "OK", cseq, null, null);
                session = null;
                close();
                break;
            default:
                reply(501, "Not Implemented", cseq, null, null);
        }
    }

    private void describe(String url, String path, String cseq) throws IOException {
        if (!camera.hasRtspStream(path)) {
            reply(404, "Stream Not Found", cseq, null, null);
            return;
        }
        describedPath = path;
        H264Clip clip = camera.clip();
        String sdp = "v=0\r\n"
                + "o=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=" + camera.model() + " stand-in\r\n"
                + "i=H.264 video " + path + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "t=0 0\r\n"
                + "a=tool:standin.CameraStandIn\r\n"
                + "a=type:broadcast\r\n"
                + "a=control:*\r\n"
                + "a=range:npt=now-\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/" + CLOCK + "\r\n"
                + "a=fmtp:96 " + clip.fmtp() + "\r\n"
                + "a=control:trackID=1\r\n"
                + "a=framerate:" + CameraStandIn.CLIP_FPS + "\r\n"
                + "a=framesize:96 " + CameraStandIn.CLIP_WIDTH + "-" + CameraStandIn.CLIP_HEIGHT + "\r\n";
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Base", url + "/");
        h.put("Content-Type", "application/sdp");
        reply(200, "OK", cseq, h, sdp.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void setup(String path, String transport, String cseq) throws IOException {
        // The control URL is the described URL with "/trackID=1" appended.
        if (describedPath == null || !path.startsWith(describedPath) || !path.endsWith("trackID=1")) {
            reply(404, "Stream Not Found", cseq, null, null);
            return;
        }
        Matcher m = transport == null ? null : Pattern.compile("interleaved=(\\d+)").matcher(transport);
        if (m == null || !transport.contains("RTP/AVP/TCP") || !m.find()) {
            reply(461, "Unsupported Transport", cseq, null, null);
            return;
        }
        channel = Integer.parseInt(m.group(1));
        if (session == null) {
            session = hex(8).toUpperCase(Locale.ROOT);
        }
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Transport", String.format("RTP/AVP/TCP;unicast;interleaved=%d-%d;ssrc=%08X", channel, channel + 1, ssrc));
        h.put("Session", session + ";timeout=60");
        reply(200, "OK", cseq, h, null);
    }

    private void play(String url, String sessionId, String cseq) throws IOException {
        if (!sessionMatches(sessionId)) {
            reply(454, "Session Not Found", cseq, null, null);
            return;
        }
        Map<String, String> h = sessionHeader();
        h.put("Range", "npt=0.000-");
        synchronized (out) {
            h.put("RTP-Info", String.format("url=%s/trackID=1;seq=%d;rtptime=%d", url, seq & 0xFFFF, rtpTime));
            reply(200, "OK", cseq, h, null);
            if (!playing) {
                playing = true;
                sender = new Thread(this::send, "standin-rtp");
                sender.setDaemon(true);
                sender.start();
            }
        }
    }

    private boolean sessionMatches(String sessionId) {
        return session != null && sessionId != null && sessionId.split(";")[0].trim().equals(session);
    }

    private Map<String, String> sessionHeader() {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Session", session);
        return h;
    }

    private void stopSending() {
        playing = false;
        Thread t = sender;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sender = null;
    }

    /**
     * Checks "Authorization: Digest username=, realm=, nonce=, uri=, response=" against the
     * camera's user and password: response = MD5(MD5(user:realm:pass):nonce:MD5(method:uri)), or
     * with qop MD5(HA1:nonce:nc:cnonce:qop:HA2).
     */
    private boolean authorized(String method, String authorization) {
        if (authorization == null || !authorization.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // The realm is not compared, and the Digest uri is used as sent without checking it
        // against the request line, which RFC 2617 asks a server to do.
        if (!camera.user().equals(p.get("username")) || !nonce.equals(p.get("nonce")) || p.get("uri") == null) {
            return false;
        }
        String ha1 = md5(camera.user() + ":" + REALM + ":" + camera.pass());
        String ha2 = md5(method + ":" + p.get("uri"));
        String qop = p.get("qop");
        String expected = (qop != null && !qop.isEmpty())
                ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private void reply(int code, String reason, String cseq, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("RTSP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
        sb.append("CSeq: ").append(cseq).append("\r\n");
        sb.append("Server: ").append(camera.model()).append(" stand-in\r\n");
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        sb.append("Cache-Control: no-cache\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        synchronized (out) {
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }
    }

    /** Streams the clip's frames at the clip's rate, looping, until paused or closed. */
    private void send() {
        List<List<byte[]>> frames = camera.clip().frames;
        long ticksPerFrame = CLOCK / CameraStandIn.CLIP_FPS;
        long frameNanos = 1_000_000_000L / CameraStandIn.CLIP_FPS;
        long next = System.nanoTime();
        int index = 0;
        try {
            while (playing) {
                List<byte[]> frame = frames.get(index);
                synchronized (out) {
                    for (int i = 0; i < frame.size(); i++) {
                        sendNal(frame.get(i), i == frame.size() - 1);
                    }
                    out.flush();
                    rtpTime = (rtpTime + ticksPerFrame) & 0xFFFFFFFFL;
                }
                index = (index + 1) % frames.size();
                next += frameNanos;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (IOException | InterruptedException e) {
            playing = false;
            close();
        }
    }

    // One NAL as a single packet, or as FU-A fragments when over MAX_PAYLOAD.
    private void sendNal(byte[] nal, boolean lastOfFrame) throws IOException {
        if (nal.length <= MAX_PAYLOAD) {
            sendRtp(nal, 0, nal.length, null, lastOfFrame);
            return;
        }
        byte indicator = (byte) ((nal[0] & 0xE0) | 28);
        int type = nal[0] & 0x1F;
        int pos = 1;
        while (pos < nal.length) {
            int len = Math.min(MAX_PAYLOAD - 2, nal.length - pos);
            boolean first = pos == 1;
            boolean last = pos + len == nal.length;
            byte fuHeader = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | type);
            sendRtp(nal, pos, len, new byte[]{indicator, fuHeader}, last && lastOfFrame);
            pos += len;
        }
    }

    private void sendRtp(byte[] data, int offset, int len, byte[] prefix, boolean marker) throws IOException {
        int payload = len + (prefix == null ? 0 : prefix.length);
        int size = 12 + payload;
        byte[] p = new byte[4 + 12];
        p[0] = '$';
        p[1] = (byte) channel;
        p[2] = (byte) (size >> 8);
        p[3] = (byte) size;
        p[4] = (byte) 0x80;
        p[5] = (byte) ((marker ? 0x80 : 0) | 96);
        p[6] = (byte) (seq >> 8);
        p[7] = (byte) seq;
        p[8] = (byte) (rtpTime >> 24);
        p[9] = (byte) (rtpTime >> 16);
        p[10] = (byte) (rtpTime >> 8);
        p[11] = (byte) rtpTime;
        p[12] = (byte) (ssrc >> 24);
        p[13] = (byte) (ssrc >> 16);
        p[14] = (byte) (ssrc >> 8);
        p[15] = (byte) ssrc;
        out.write(p);
        if (prefix != null) {
            out.write(prefix);
        }
        out.write(data, offset, len);
        seq = (seq + 1) & 0xFFFF;
    }

    /** "rtsp://host:port/path?query" gives "/path?query". */
    static String pathOf(String url) {
        if (url.startsWith("rtsp://")) {
            int slash = url.indexOf('/', 7);
            return slash < 0 ? "/" : url.substring(slash);
        }
        return url;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
