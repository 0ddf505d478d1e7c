/*
 * Robolectric tests of the demo camera that the configuration lists as child 0 of group 1 in the
 * camera list: downloading its clip, playing the downloaded copy, playing its URL with no
 * download, and recovering from a download cut short. Each test starts from fresh data and an AVC
 * decoder, with a WebApiStandIn answering on the configuration URL's port, and only then launches
 * the main activity, so the list is built from that configuration. Progress is checked by polling
 * with waitUntil, and DeviceMediaExtractor counts how often a played file is opened.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import standin.WebApiStandIn;

/** Job 13: demo cameras from the configuration, downloaded and played. */
@RunWith(RobolectricTestRunner.class)
public class DemoCameraTest {

    private WebApiStandIn webApi;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        freshData();
        addAvcDecoder();
        webApi = new WebApiStandIn(8080, 8554, "demo", "demo");
        // The server listens on the port of R.string.api_config_url, where the app asks for its
        // configuration; it is started before startMain so the demo camera is in the list when the
        // activity builds it.
        webApi.start(HttpUrl.parse(RuntimeEnvironment.getApplication().getString(R.string.api_config_url)).port());
        main = startMain(StartTest.launch());
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        webApi.stop();
    }

    private Button downloadButton() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.camera_expandable_list);
        // Each call asks the adapter for a new row with no view to reuse, so the button text
        // reflects the camera's state now; the waits below call this again rather than keep the
        // first button.
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        return (Button) row.findViewById(R.id.download_demo_button);
    }

    @Test
    public void aDemoCameraFromTheConfigurationIsDownloadedAndPlaysTheLocalFile() throws Exception {
        Button download = downloadButton();
        assertEquals("Download", download.getText().toString());

        download.performClick();

        // The button switches from "Download" to "Downloaded" when the clip is done, and the saved
        // demo360.mp4 in the app's files dir must then match stubs/data/recording.mp4 byte for
        // byte.
        waitUntil("clip downloaded", () -> downloadButton().getText().toString().equals("Downloaded"));
        File clip = new File(main.getFilesDir(), "demo360.mp4");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/recording.mp4")), Files.readAllBytes(clip.toPath()));

        // The count is taken before the click, so any failure toast raised during playback shows
        // up as a higher count.
        int toasts = ShadowToast.shownToastCount();
        clickCamera(main, 1, 0);

        waitUntil("demo clip playing", () -> text(main, R.id.cam_name_text_view).equals("Demo 360")
                && main.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
        assertEquals("no failure toast", toasts, ShadowToast.shownToastCount());
        // opened looks up the clip registered for this absolute path; an open count of 1 shows the
        // player read the local file once.
        assertEquals("the downloaded file read", 1, DeviceMediaExtractor.opened(clip.getAbsolutePath()).opens.get());
    }

    private EvoCamera demoCamera() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.camera_expandable_list);
        // getChild returns the EvoCamera model behind the row, so a test can read or change its
        // details before clicking.
        return (EvoCamera) list.getExpandableListAdapter().getChild(1, 0);
    }

    @Test
    public void aStreamedClipWithAudioFirstAndNoDurationPlaysItsVideoAtItsFrameRate() {
        // Not downloaded, the demo plays its URL: an audio track, then 20 frames at 100 a second with no duration.
        DataSource clip = DataSource.toDataSource(demoCamera().getCamDetails().getMp4());
        // The audio track comes first, so the player has to find the video track rather than take
        // track 0.
        ShadowMediaExtractor.addTrack(clip, MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[1]);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 100);
        // Twenty blocks of 512 KiB of sample bytes, one block per frame of the 20, and no
        // KEY_DURATION is set on the format.
        ShadowMediaExtractor.addTrack(clip, video, new byte[20 * 512 * 1024]);
        int toasts = ShadowToast.shownToastCount();
        clickCamera(main, 1, 0);

        waitUntil("demo clip playing", () -> text(main, R.id.cam_name_text_view).equals("Demo 360")
                && main.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
        long start = System.currentTimeMillis();
        // Playback is timed from the moment the clip is shown until the dewarper view is gone at
        // its end; 20 frames at 100 a second take 200 ms, so the 1200 ms bound fails when the
        // frames are paced much slower than the format's rate.
        waitUntil("clip played", () -> LiveViewTest.shownDewarper(main) == null);
        long played = System.currentTimeMillis() - start;
        assertTrue("played in " + played + " ms", played < 1200);
        assertEquals("no failure toast", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aDownloadCutShortLeavesTheClipToDownloadAgain() throws Exception {
        // Port 0 takes any free port, with a backlog of 1, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Half of a 2 KB chunk, then the connection drops.
                try (Socket client = server.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    // The chunk header 800 is hex for 2048 bytes, but only 1024 follow before the
                    // socket closes, so the body ends short.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n800\r\n".getBytes());
                    client.getOutputStream().write(new byte[1024]);
                } catch (Exception ignored) {
                }
            }).start();
            EvoCamera demo = demoCamera();
            demo.getCamDetails().setMp4("http://127.0.0.1:" + server.getLocalPort() + "/demo/demo360.mp4");

            downloadButton().performClick();

            // Once the download stops, the button must be back at "Download" rather than
            // "Downloaded", leaving the clip free to be fetched again.
            waitUntil("download ended", () -> !demo.isDownloading());
            assertEquals("Download", downloadButton().getText().toString());
        }
    }
}
