package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a plain stand-in for the camera (the device), not a camera and not the app's code.
 * It answers, on loopback, what EvoCamera, MJPEGClient, VideoDownload and the RTSP Client
 * (com.lanvirel.sfx100) send, from its own state: model, user and password, the stream settings
 * (getparam names), the stream list, the SD card status and a list of recordings.
 *
 * HTTP (Basic auth, 401 on a wrong user or password):
 *   /admin/getparam.cgi?n1&n2&...   one "name=value" line per asked name, in the asked order
 *   /gettimezone.cgi                "Timezone=<id>"
 *   /getcameralist.cgi              "<id> <N>M <w>x<h>" per stream
 *   /geth264settings.cgi?camera=..  "maxfps=<n>"
 *   /snapshot.cgi?camera=N          the JPEG in stubs/data/snapshot.jpg
 *   /mjpg/video.cgi?camera=12|13    multipart/x-mixed-replace of the JPEGs in halo.mjpeg, each part
 *                                   with Content-Type and Content-Length, about 5 a second
 *   /recordings.cgi?sdinsert|usage|search=min,max|erase|format|mount
 *   /<FN> (no auth, as the app's player sends none)  a recording's MP4 (stubs/data/recording.mp4)
 * RTSP (Digest auth) on its own port: see RtspConnection; streams "/h264/video.sdp?camera=<id>" for
 * the ids in the stream list (EVO models) and, for EVO-05, "/PSIA/Streaming/channels/2|3".
 *
 * Model "EVO-..." (e.g. EVO-12, EVO-05, EVO-180) is an H.264 camera with a 360 main stream and four
 * VCam streams; "Halocam" is an MJPEG camera without RTSP streams.
 *
 * Start: java -cp target/classes standin.CameraStandIn --model EVO-12 --user admin --pass admin
 *        --http 8080 --rtsp 8554 [--api 8090] [--data stubs/data] [--sd 3]
 *        [--recordings -300,-3600,-129600] [--set mounttype=2 ...]
 * (ports 0 = any free port; --recordings are start offsets in seconds from now; --api also starts
 * WebApiStandIn with its demo cameras pointing at this camera).
 *
 * The files in stubs/data were made once with Debian's ffmpeg (testsrc pattern, 320x240):
 *   live.h264     -f lavfi -i testsrc=size=320x240:rate=10 -t 2 -c:v libx264 -profile:v baseline
 *                 -pix_fmt yuv420p -g 10 -bf 0 -x264-params keyint=10:min-keyint=10:scenecut=0
 *                 -crf 32 -bsf:v filter_units=remove_types=6 -f h264   (IDR units ~2.8 KB: FU-A)
 *   snapshot.jpg  -f lavfi -i testsrc=size=320x240:rate=10 -frames:v 1 -q:v 20
 *   halo.mjpeg    -f lavfi -i testsrc=size=320x240:rate=3 -t 1 -q:v 24 -f mjpeg
 *   recording.mp4 -f lavfi -i testsrc=size=320x240:rate=10 -t 2 -c:v libx264 -profile:v baseline
 *                 -pix_fmt yuv420p -g 10 -crf 32 -movflags +faststart
 */
public class CameraStandIn {

    // What stubs/data/live.h264 was made with (ffmpeg testsrc, 320x240, 10 frames a second).
    static final int CLIP_FPS = 10;
    static final int CLIP_WIDTH = 320;
    static final int CLIP_HEIGHT = 240;
    // Length in seconds of stubs/data/recording.mp4, given as each recording's DU.
    private static final int RECORDING_SECONDS = 2;
    private static final long CARD_KB = 31_166_976L;   // a 32 GB card
    private static final long[] DEFAULT_OFFSETS = {-300, -3_600, -10_800, -129_600, -216_000, -302_400};
    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneOffset.UTC);

    private final String model;
    private final String user;
    private final String pass;
    private final boolean halo;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> streams = new LinkedHashMap<>();   // id -> "<N>M <w>x<h>"
    private final List<Recording> recordings = new ArrayList<>();
    private int sdStatus = 3;   // 0 none, 1 unmounted, 3 mounted, 13 formatting
    private Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private volatile String failing;   // requests answered 500, see fail

    private HttpServer http;
    private ServerSocket rtsp;
    private ExecutorService executor;
    private final Set<RtspConnection> connections = Collections.synchronizedSet(new HashSet<>());
    private H264Clip clip;
    private byte[] snapshot;
    private List<byte[]> mjpegFrames;
    private byte[] recordingMp4;

    private static final class Recording {
        final String file;
        final Instant start;
        final int seconds;
        final String trigger;

        Recording(Instant start) {
            this.start = start;
            this.file = "rec_" + FILE.format(start) + ".mp4";
            this.seconds = RECORDING_SECONDS;
            this.trigger = "Motion";
        }
    }

    public CameraStandIn(String model, String user, String pass) {
        this.model = model;
        this.user = user;
        this.pass = pass;
        this.halo = !model.startsWith("EVO");
        String main = model.startsWith("EVO-05") ? "5M 2560x1920" : "12M 2992x2992";
        settings.put("productname", halo ? "Halocam" : model);
        settings.put("model", model);
        settings.put("mainstreamenable", "1");
        settings.put("mainvideostream", "12");
        settings.put("codectype", halo ? "MJPEG" : "H264");
        settings.put("secondstreamenable", "1");
        settings.put("secondvideostream", "13");
        settings.put("secondcodectype", halo ? "MJPEG" : "H264");
        settings.put("mounttype", "0");
        settings.put("mountwallinvert", "0");
        settings.put("rtspnvrh264port", "554");
        settings.put("vcamenable", halo ? "0" : "15");
        for (int i = 1; i <= 4; i++) {
            settings.put("vcam" + i + "stream", String.valueOf(20 + i));
        }
        settings.put("timezone", "UTC");
        streams.put("12", halo ? "1M 1280x960" : main);
        streams.put("13", halo ? "4M 2048x2048" : "3M 1536x1536");
        if (!halo) {
            for (int i = 1; i <= 4; i++) {
                streams.put(String.valueOf(20 + i), "1M 1280x720");
            }
        }
        setRecordingOffsets(DEFAULT_OFFSETS);
    }

    /** Folder with live.h264, snapshot.jpg, halo.mjpeg and recording.mp4; default stubs/data. */
    public void setDataDir(Path dir) {
        dataDir = dir;
    }

    /** A getparam value, e.g. ("mounttype", "2"). */
    public synchronized void setSetting(String name, String value) {
        settings.put(name, value);
    }

    /** Answers 500 to each HTTP request whose path and query start with this, e.g. "/recordings.cgi?usage"; null for none. */
    public void fail(String request) {
        failing = request;
    }

    /** SD card status as sdinsert reports it: 0 none, 1 unmounted, 3 mounted, 13 formatting. */
    public synchronized void setSdStatus(int status) {
        sdStatus = status;
    }

    /**
     * Replaces the recordings with ones starting at these offsets (seconds) from now. By default
     * 5 min, 1 h and 3 h ago (the app's recent window, now - 1 day to now + 1 day) and 36, 60 and
     * 84 h ago (its archive, before now - 1 day). Each is the 2 s clip recording.mp4, and its
     * size (SZ) and the card usage follow that file's length.
     */
    public synchronized void setRecordingOffsets(long... secondsFromNow) {
        recordings.clear();
        Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        for (long offset : secondsFromNow) {
            recordings.add(new Recording(now.plusSeconds(offset)));
        }
        recordings.sort(Comparator.comparing(r -> r.start));
    }

    public void start(int httpPort, int rtspPort) throws IOException {
        clip = new H264Clip(dataDir.resolve("live.h264"));
        snapshot = Files.readAllBytes(dataDir.resolve("snapshot.jpg"));
        mjpegFrames = splitJpegs(Files.readAllBytes(dataDir.resolve("halo.mjpeg")));
        recordingMp4 = Files.readAllBytes(dataDir.resolve("recording.mp4"));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        rtsp = new ServerSocket(rtspPort, 50, loopback);
        setSetting("rtspnvrh264port", String.valueOf(rtsp.getLocalPort()));
        Thread acceptor = new Thread(this::acceptRtsp, "standin-rtsp");
        acceptor.setDaemon(true);
        acceptor.start();

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        BasicAuthenticator auth = new BasicAuthenticator("Stand-in Camera") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && pass.equals(p);
            }
        };
        secured("/admin/getparam.cgi", this::getParam, auth);
        secured("/gettimezone.cgi", ex -> text(ex, 200, "Timezone=" + setting("timezone")), auth);
        secured("/getcameralist.cgi", this::cameraList, auth);
        secured("/geth264settings.cgi", ex -> text(ex, 200, "maxfps=" + CLIP_FPS), auth);
        secured("/snapshot.cgi", ex -> send(ex, 200, "image/jpeg", snapshot), auth);
        secured("/mjpg/video.cgi", this::mjpeg, auth);
        secured("/recordings.cgi", this::recordingsCgi, auth);
        http.createContext("/", this::recordingFile);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
        try {
            if (rtsp != null) {
                rtsp.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            for (RtspConnection c : connections) {
                c.close();
            }
            connections.clear();
        }
    }

    // --- used by RtspConnection

    String model() {
        return model;
    }

    String user() {
        return user;
    }

    String pass() {
        return pass;
    }

    H264Clip clip() {
        return clip;
    }

    void closed(RtspConnection c) {
        connections.remove(c);
    }

    /** "/h264/video.sdp?camera=<id>" for a listed stream on EVO models; PSIA channels 2 and 3 on EVO-05. */
    synchronized boolean hasRtspStream(String path) {
        if (halo) {
            return false;
        }
        if (model.startsWith("EVO-05") && (path.startsWith("/PSIA/Streaming/channels/2") || path.startsWith("/PSIA/Streaming/channels/3"))) {
            return true;
        }
        String prefix = "/h264/video.sdp?camera=";
        if (!path.startsWith(prefix)) {
            return false;
        }
        String id = path.substring(prefix.length()).split("[&/]")[0];
        return streams.containsKey(id);
    }

    private void acceptRtsp() {
        while (!rtsp.isClosed()) {
            try {
                Socket s = rtsp.accept();
                RtspConnection c = new RtspConnection(this, s);
                connections.add(c);
                Thread t = new Thread(c, "standin-rtsp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // --- HTTP handlers

    private void secured(String path, HttpHandler handler, BasicAuthenticator auth) {
        HttpContext context = http.createContext(path, ex -> {
            try {
                String fail = failing;
                if (fail != null && (ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getRawQuery()).startsWith(fail))
                    text(ex, 500, "");
                else
                    handler.handle(ex);
            } finally {
                ex.close();
            }
        });
        context.setAuthenticator(auth);
    }

    private synchronized String setting(String name) {
        return settings.getOrDefault(name, "");
    }

    private void getParam(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        StringBuilder sb = new StringBuilder();
        if (query != null) {
            for (String name : query.split("&")) {
                if (!name.isEmpty()) {
                    sb.append(name).append('=').append(setting(name)).append('\n');
                }
            }
        }
        text(ex, 200, sb.toString());
    }

    private synchronized void cameraList(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : streams.entrySet()) {
            sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        text(ex, 200, sb.toString());
    }

    private void mjpeg(HttpExchange ex) throws IOException {
        String camera = query(ex, "camera");
        if (camera == null || !streams.containsKey(camera)) {
            text(ex, 404, "camera=-1");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (int i = 0; ; i = (i + 1) % mjpegFrames.size()) {
                byte[] jpeg = mjpegFrames.get(i);
                out.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or stopping
        }
    }

    private void recordingsCgi(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) {
            text(ex, 400, "");
            return;
        }
        String reply;
        synchronized (this) {
            if (query.equals("sdinsert")) {
                reply = "sdinsert=" + sdStatus + "\n";
            } else if (query.equals("usage")) {
                long used = 0;
                if (sdStatus == 3) {
                    for (Recording r : recordings) {
                        used += (recordingMp4.length + 1023) / 1024;
                    }
                }
                long free = sdStatus == 3 ? CARD_KB - used : 0;
                reply = "used=" + used + "KB,available=" + free + "KB";
            } else if (query.startsWith("search=")) {
                reply = search(query.substring(7));
                if (reply == null) {
                    text(ex, 400, "search=-1");
                    return;
                }
            } else if (query.equals("erase")) {
                if (sdStatus == 3) {
                    recordings.clear();
                    reply = "erase=0";
                } else {
                    reply = "erase=-1";
                }
            } else if (query.equals("format")) {
                if (sdStatus == 1 || sdStatus == 3) {
                    recordings.clear();
                    sdStatus = 3;
                    reply = "format=0";
                } else {
                    reply = "format=-1";
                }
            } else if (query.equals("mount")) {
                if (sdStatus == 1 || sdStatus == 3) {
                    sdStatus = 3;
                    reply = "mount=0";
                } else {
                    reply = "mount=-1";
                }
            } else {
                text(ex, 400, "");
                return;
            }
        }
        text(ex, 200, reply);
    }

    /**
     * "min,max" in UTC "yyyy-MM-ddTHH:mm:ssZ": "search=\n" (8 characters) then the recordings whose
     * start is in [min, max), oldest first, separated by ';'. Nothing after the prefix when none
     * or when the card is not mounted; null when the window does not parse.
     */
    private String search(String window) {
        String[] minMax = window.split(",");
        Instant min;
        Instant max;
        try {
            min = Instant.parse(minMax[0]);
            max = Instant.parse(minMax[1]);
        } catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        List<String> found = new ArrayList<>();
        if (sdStatus == 3) {
            for (Recording r : recordings) {
                if (!r.start.isBefore(min) && r.start.isBefore(max)) {
                    found.add(String.format("FN:%s,M:1,SZ:%d,TR:%s,DU:%ds,ST:%s", r.file, recordingMp4.length, r.trigger, r.seconds, START.format(r.start)));
                }
            }
        }
        return "search=\n" + String.join(";", found);
    }

    private void recordingFile(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            boolean stored;
            synchronized (this) {
                stored = sdStatus == 3 && recordings.stream().anyMatch(r -> r.file.equals(name));
            }
            if (stored) {
                send(ex, 200, "video/mp4", ex.getRequestMethod().equals("HEAD") ? null : recordingMp4);
            } else {
                text(ex, 404, "Not Found");
            }
        } finally {
            ex.close();
        }
    }

    // --- helpers

    private static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith(key + "=")) {
                    return part.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A file of concatenated JPEGs (ffmpeg -f mjpeg) split after each EOI followed by an SOI or the end. */
    static List<byte[]> splitJpegs(byte[] d) {
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 1; i < d.length; i++) {
            boolean eoi = (d[i - 1] & 0xFF) == 0xFF && (d[i] & 0xFF) == 0xD9;
            boolean next = i + 2 >= d.length || ((d[i + 1] & 0xFF) == 0xFF && (d[i + 2] & 0xFF) == 0xD8);
            if (eoi && next) {
                byte[] frame = new byte[i + 1 - start];
                System.arraycopy(d, start, frame, 0, frame.length);
                frames.add(frame);
                start = i + 1;
            }
        }
        return frames;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        List<String> sets = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--set")) {
                sets.add(args[i + 1]);
            } else {
                opts.put(args[i], args[i + 1]);
            }
        }
        String user = opts.getOrDefault("--user", "admin");
        String pass = opts.getOrDefault("--pass", "admin");
        CameraStandIn cam = new CameraStandIn(opts.getOrDefault("--model", "EVO-12"), user, pass);
        if (opts.containsKey("--data")) {
            cam.setDataDir(Paths.get(opts.get("--data")));
        }
        if (opts.containsKey("--sd")) {
            cam.setSdStatus(Integer.parseInt(opts.get("--sd")));
        }
        for (String set : sets) {
            String[] kv = set.split("=", 2);
            cam.setSetting(kv[0], kv.length > 1 ? kv[1] : "");
        }
        cam.start(Integer.parseInt(opts.getOrDefault("--http", "0")), Integer.parseInt(opts.getOrDefault("--rtsp", "0")));
        if (opts.containsKey("--recordings")) {
            String[] parts = opts.get("--recordings").split(",");
            long[] offsets = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                offsets[i] = Long.parseLong(parts[i].trim());
            }
            cam.setRecordingOffsets(offsets);
        }
        System.out.println("camera stand-in " + cam.model + ": http 127.0.0.1:" + cam.httpPort() + ", rtsp 127.0.0.1:" + cam.rtspPort());
        if (opts.containsKey("--api")) {
            WebApiStandIn api = new WebApiStandIn(cam.httpPort(), cam.rtspPort(), user, pass);
            api.setDataDir(cam.dataDir);
            api.start(Integer.parseInt(opts.get("--api")));
            System.out.println("web API stand-in: http://127.0.0.1:" + api.port() + WebApiStandIn.CONFIG_PATH);
        }
        Thread.currentThread().join();
    }
}
