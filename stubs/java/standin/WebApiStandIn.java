package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's web API (a small working replacement): serves the configuration document
 * and the demo cameras' clips on loopback. No auth is checked (APIClient.get sends an
 * Authorization header of its caller's choosing).
 *
 * GET {@link #CONFIG_PATH} returns, all values strings:
 * <pre>
 * {
 *   "demoCameras": [                          // for DataController.refreshDemoCameras(List<Map<String,String>>)
 *     {"NAME": "Demo 360", "ADDRESS": "127.0.0.1", "ENABLED": "1", "HTTP": "<camera http port>",
 *      "HTTPS": "443", "IS180": "0", "IS360": "1", "CUSTOMURL": "", "mp4": "http://127.0.0.1:<port>/demo/demo360.mp4",
 *      "PASS": "...", "SNAPSHOT": "<base64 JPEG>", "USER": "...", "MOUNTTYPE": "0", "STREAMTYPE": "0",
 *      "texturescale": "1.0", "RTSP": "<camera rtsp port>", "SSL": "0", "USECUSTOMURL": "0"},
 *     {"NAME": "Demo 180", ... "IS180": "1", "IS360": "0", "STREAMTYPE": "2", "mp4": ".../demo/demo180.mp4" ...}
 *   ],
 *   "messages": {                             // for DataController.parseWelcomeMessages(Map<String, ArrayList<Map<String,String>>>)
 *     "firstInstallMessage": [{"message": "...", "duration": "4"}],
 *     "openAppMessage":      [{"message": "...", "duration": "2"}],
 *     "returnToAppMessage":  [{"message": "...", "duration": "2"}]
 *   }
 * }
 * </pre>
 * Read with Gson as Map<String, Object>, or a type with fields List<Map<String,String>> demoCameras
 * and Map<String, ArrayList<Map<String,String>>> messages.
 * GET /demo/demo360.mp4 and /demo/demo180.mp4 return the clip stubs/data/recording.mp4.
 */
public class WebApiStandIn {

    public static final String CONFIG_PATH = "/api/config";

    private final int cameraHttpPort;
    private final int cameraRtspPort;
    private final String user;
    private final String pass;
    private Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private HttpServer http;
    private byte[] clip;
    private byte[] snapshot;

    /** Demo cameras point at a camera stand-in on 127.0.0.1 with these ports and credentials. */
    public WebApiStandIn(int cameraHttpPort, int cameraRtspPort, String user, String pass) {
        this.cameraHttpPort = cameraHttpPort;
        this.cameraRtspPort = cameraRtspPort;
        this.user = user;
        this.pass = pass;
    }

    public void setDataDir(Path dir) {
        dataDir = dir;
    }

    public void start(int port) throws IOException {
        clip = Files.readAllBytes(dataDir.resolve("recording.mp4"));
        snapshot = Files.readAllBytes(dataDir.resolve("snapshot.jpg"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext(CONFIG_PATH, ex -> {
            CameraStandIn.send(ex, 200, "application/json", json(document()).getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        http.createContext("/demo/", this::demoClip);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void demoClip(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/demo/demo360.mp4") || path.equals("/demo/demo180.mp4")) {
            CameraStandIn.send(ex, 200, "video/mp4", ex.getRequestMethod().equals("HEAD") ? null : clip);
        } else {
            CameraStandIn.text(ex, 404, "Not Found");
        }
        ex.close();
    }

    private Map<String, Object> document() {
        String base = "http://127.0.0.1:" + port() + "/demo/";
        List<Object> cams = new ArrayList<>();
        cams.add(demoCamera("Demo 360", "0", "1", "0", base + "demo360.mp4"));
        cams.add(demoCamera("Demo 180", "1", "0", "2", base + "demo180.mp4"));

        Map<String, Object> messages = new LinkedHashMap<>();
        messages.put("firstInstallMessage", List.of(message("Welcome to <b>ONVU360</b>. Open the drawer to add a camera or try a demo camera.", "4")));
        messages.put("openAppMessage", List.of(message("Welcome back to ONVU360.", "2")));
        messages.put("returnToAppMessage", List.of(message("Reconnecting to your camera.", "2")));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("demoCameras", cams);
        doc.put("messages", messages);
        return doc;
    }

    private Map<String, Object> demoCamera(String name, String is180, String is360, String streamType, String mp4) {
        Map<String, Object> cam = new LinkedHashMap<>();
        cam.put("NAME", name);
        cam.put("ADDRESS", "127.0.0.1");
        cam.put("ENABLED", "1");
        cam.put("HTTP", String.valueOf(cameraHttpPort));
        cam.put("HTTPS", "443");
        cam.put("IS180", is180);
        cam.put("IS360", is360);
        cam.put("CUSTOMURL", "");
        cam.put("mp4", mp4);
        cam.put("PASS", pass);
        cam.put("SNAPSHOT", Base64.getEncoder().encodeToString(snapshot));
        cam.put("USER", user);
        cam.put("MOUNTTYPE", "0");
        cam.put("STREAMTYPE", streamType);
        cam.put("texturescale", "1.0");
        cam.put("RTSP", String.valueOf(cameraRtspPort));
        cam.put("SSL", "0");
        cam.put("USECUSTOMURL", "0");
        return cam;
    }

    private static Map<String, Object> message(String text, String duration) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", text);
        m.put("duration", duration);
        return m;
    }

    /** Maps, lists and strings as JSON. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(first ? "" : ",").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
                first = false;
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) value) {
                sb.append(first ? "" : ",").append(json(o));
                first = false;
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c == '<' || c == '>') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
        return sb.toString();
    }
}
