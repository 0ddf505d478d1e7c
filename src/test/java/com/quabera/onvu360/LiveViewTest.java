/*
 * Robolectric tests of live 360 viewing: an EVO camera played over RTSP through FisheyeRTSPStream
 * and a Halo camera played over MJPEG through MJPEGStream, each served by a CameraStandIn. A test
 * registers the camera in the fresh DataController before launching the main activity, clicks
 * child 0 of group 0, then polls with waitUntil for the camera name, the spinner and the dewarper
 * view. Paused or replaced streams are reached through MainActivity's private fields by name, so
 * renaming those fields breaks these tests. The static helpers here (shownDewarper, streamShown,
 * STREAM_ERROR, addRefusingDecoder, waitASecond, text) are also used by DemoCameraTest and
 * PanoramaViewTest.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.client.FisheyeRTSPStream;
import com.quabera.onvu360.client.MJPEGClient;
import com.quabera.onvu360.client.MJPEGStream;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.CameraStandIn;

/** Jobs 5 and 7: live 360 views of an EVO camera over RTSP and of a Halo camera over MJPEG. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private DataController data;
    private CameraStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // The fresh controller is kept so startCamera can add the camera to it before the activity
        // starts.
        data = freshData();
        addAvcDecoder();
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        // The MJPEG parser test never starts a camera, so standIn can still be null here.
        if (standIn != null)
            standIn.stop();
    }

    private EvoCamera startCamera(String model, String pass) throws Exception {
        standIn = new CameraStandIn(model, "admin", "secret");
        standIn.start(0, 0);
        // The password given to the app can differ from the camera's "secret", which is how the
        // wrong-password test gets its failure.
        return addCamera(data, "Front door", standIn, "admin", pass);
    }

    /** The dewarper view in the video frame when it is shown, else null. */
    static DewarperGLSurfaceView shownDewarper(MainActivity main) {
        FrameLayout frame = (FrameLayout) main.findViewById(R.id.dewarperFrame);
        // Returns the first child that is both a DewarperGLSurfaceView and visible; a hidden or
        // removed view counts as not shown.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof DewarperGLSurfaceView && child.getVisibility() == View.VISIBLE)
                return (DewarperGLSurfaceView) child;
        }
        return null;
    }

    /** The stream has reported playing (camera name shown) and the end of buffering (spinner hidden, view shown). */
    static boolean streamShown(MainActivity main, String name) {
        // All three must hold together: the name shows the stream reported playing, and the hidden
        // spinner plus a visible dewarper show buffering has ended.
        return text(main, R.id.cam_name_text_view).equals(name) && shownDewarper(main) != null
                && main.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE;
    }

    /**
     * Compared with equals against the latest toast, so this must match the app's message exactly.
     */
    static final String STREAM_ERROR = "Error connecting to the camera video stream. Please check the camera settings";

    /** A device decoder that refuses the stream's format: configure throws, as MediaCodec does. */
    static void addRefusingDecoder() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Throwing from onConfigured makes configure fail for video/avc, which the app
                // must turn into the stream error toast and a hidden spinner.
                throw new IllegalArgumentException("unsupported format");
            }
        }));
    }

    /** Waits a second, e.g. for the frames in flight at a pause to be decoded. */
    static void waitASecond() {
        // The deadline is fixed once, and waitUntil polls until the clock passes it, so the wait
        // lasts a little over one second.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    static String text(MainActivity main, int id) {
        // Throws ClassCastException when the id is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void selectingAnEvoCameraSavesItsSnapshotReadsTheCardAndShowsTheDewarpedStream() throws Exception {
        EvoCamera camera = startCamera("EVO-12", "secret");
        MainActivity main = startMain(null);

        clickCamera(main, 0, 0);

        waitUntil("snapshot saved", () -> camera.getCamDetails().getSnapshot() != null);
        // Reading the camera back through the DataController singleton shows the snapshot was
        // stored there, not only set on the test's own object; over 100 characters rules out an
        // empty or stub value.
        assertTrue(DataController.getInstance(main).getGroupCamera("Cameras", 0).getCamDetails().getSnapshot().length() > 100);
        waitUntil("SD card details", () -> text(main, R.id.sd_card_indicator_text_view).equals("Card Mounted"));
        waitUntil("stream buffered and shown", () -> streamShown(main, "Front door"));
        // The type comes from the model string "EVO-12" that the camera reports.
        assertEquals(EvoCamera.EvoType.EVO12, camera.getCamType());
        // A null latest toast means no toast at all was shown during the whole run.
        assertEquals("no error toast", null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedStreamStopsWhenTheCameraIsSelectedAgain() throws Exception {
        startCamera("EVO-12", "secret");
        MainActivity main = startMain(null);
        clickCamera(main, 0, 0);
        waitUntil("stream shown", () -> streamShown(main, "Front door"));
        // The stream object is kept so the reselection can be checked to replace it with a new
        // one.
        FisheyeRTSPStream stream = ReflectionHelpers.getField(main, "fisheyeRtspStream");
        stream.pauseClient();
        waitUntil("paused", stream::isPaused);
        // The extra second lets frames already in flight at the pause be decoded before the camera
        // is clicked again.
        waitASecond();

        clickCamera(main, 0, 0);
        // A different object in the field shows the paused stream was stopped and a new one
        // started and shown.
        waitUntil("stopped and shown again", () -> ReflectionHelpers.getField(main, "fisheyeRtspStream") != stream && streamShown(main, "Front door"));
    }

    @Test
    public void aDecoderThatRefusesTheStreamShowsTheStreamError() throws Exception {
        startCamera("EVO-12", "secret");
        addRefusingDecoder();
        MainActivity main = startMain(null);

        clickCamera(main, 0, 0);

        waitUntil("stream error toast", () -> STREAM_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheConnectionError() throws Exception {
        startCamera("EVO-12", "wrong");
        MainActivity main = startMain(null);

        clickCamera(main, 0, 0);

        waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The exact connection error text, which differs from STREAM_ERROR; the spinner must also
        // be hidden, not left running.
        assertEquals("Error connecting to the camera. Please check the camera and/or the camera network settings", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void selectingAHaloCameraPlaysItsMjpegStream() throws Exception {
        EvoCamera camera = startCamera("Halocam", "secret");
        MainActivity main = startMain(null);

        clickCamera(main, 0, 0);

        waitUntil("MJPEG stream shown", () -> streamShown(main, "Front door"));
        assertEquals(EvoCamera.EvoType.HALO, camera.getCamType());
        // Still playing a second later (a stopped stream removes the view).
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second of frames", () -> System.currentTimeMillis() > end);
        // A stopped stream removes its view, so streamShown still being true after a second shows
        // frames keep coming.
        assertTrue(streamShown(main, "Front door"));
    }

    @Test
    public void pausingOrLeavingTheAppStopsTheHaloStreamAndResumingPlaysItAgain() throws Exception {
        startCamera("Halocam", "secret");
        // The activity is built through its controller rather than startMain so the test can drive
        // pause and resume itself.
        ActivityController<MainActivity> controller = AppTestSupport.buildMain(null).setup();
        MainActivity main = controller.get();
        clickCamera(main, 0, 0);
        waitUntil("MJPEG stream shown", () -> streamShown(main, "Front door"));

        MJPEGStream paused = ReflectionHelpers.getField(main, "mjpegStream");
        // The reader thread is captured before pausing, since the stream's own field may not be
        // readable once it ends.
        Thread reader = ReflectionHelpers.getField(paused, "mjpegThread");
        controller.pause();
        // running must be false as soon as pause returns, while the reader thread may still be
        // waiting on its next frame.
        assertFalse("stopped on pause", ReflectionHelpers.<Boolean>getField(paused, "running"));
        // The paused stream reports its stop once its next frame is in, as when the app is away.
        waitUntil("paused stream ended", () -> !reader.isAlive());
        controller.resume();
        // A different stream object after resume shows a new stream was started rather than the
        // paused one restarted.
        waitUntil("MJPEG stream shown again", () -> streamShown(main, "Front door") && ReflectionHelpers.getField(main, "mjpegStream") != paused);

        MJPEGStream left = ReflectionHelpers.getField(main, "mjpegStream");
        main.onBackPressed();
        // Leaving with back stops the current stream the same way as pausing.
        assertFalse("stopped on back", ReflectionHelpers.<Boolean>getField(left, "running"));
    }

    @Test
    public void aFailedParameterOrTimeZoneRequestShowsTheConnectionError() throws Exception {
        startCamera("EVO-12", "secret");
        MainActivity main = startMain(null);

        for (String request : new String[] {"/admin/getparam.cgi?mainvideostream", "/gettimezone.cgi"}) {
            // Each request is made to fail in turn; the toast count is taken per pass, so each
            // pass waits for its own new toast rather than the previous one.
            standIn.fail(request);
            int shown = ShadowToast.shownToastCount();
            clickCamera(main, 0, 0);

            waitUntil(request + " error toast", () -> ShadowToast.shownToastCount() > shown);
            assertEquals("Error connecting to the camera. Please check the camera and/or the camera network settings", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.loadingView).getVisibility());
        }
    }

    /** Natively drawn bitmaps, as a device decodes them (an undecodable frame gives null). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHaloStreamGoesOnPastAnUndecodableFrameAndWhileTheGlThreadIsBusy() throws Exception {
        // The camera's data files are copied into a temporary dir so the MJPEG file can be changed
        // without touching stubs/data.
        Path dir = Files.createTempDirectory("halo");
        for (String file : new String[] {"live.h264", "snapshot.jpg", "recording.mp4"})
            Files.copy(Paths.get("stubs/data", file), dir.resolve(file));
        // The stand-in's frames, then one that does not decode.
        ByteArrayOutputStream mjpeg = new ByteArrayOutputStream();
        mjpeg.write(Files.readAllBytes(Paths.get("stubs/data/halo.mjpeg")));
        // A JPEG start-of-image marker, one zero byte and an end-of-image marker: framed like a
        // picture but with nothing to decode.
        mjpeg.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 0, (byte) 0xFF, (byte) 0xD9});
        Files.write(dir.resolve("halo.mjpeg"), mjpeg.toByteArray());
        standIn = new CameraStandIn("Halocam", "admin", "secret");
        standIn.setDataDir(dir);
        standIn.start(0, 0);
        addCamera(data, "Front door", standIn, "admin", "secret");
        MainActivity main = startMain(null);
        clickCamera(main, 0, 0);
        waitUntil("MJPEG stream shown", () -> streamShown(main, "Front door"));

        // The dewarper is ready, and its GL thread is busy for a second and a half.
        DewarperGLSurfaceView dewarper = shownDewarper(main);
        // Setting ready directly makes frames go to the GL thread; the queued event then blocks
        // that thread for 1.5 s inside the 2 s in which the stream must keep showing.
        dewarper.ready = true;
        dewarper.queueEvent(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
        });
        long end = System.currentTimeMillis() + 2000;
        waitUntil("two seconds of frames", () -> System.currentTimeMillis() > end);
        assertTrue(streamShown(main, "Front door"));
    }

    @Test
    public void mjpegPartsWithoutAContentLengthAreReadWholeFromTheFirst() throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/data/snapshot.jpg"));
        // A preamble, then two parts whose headers give no length.
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        parts.write("MJPEG stream\r\n".getBytes());
        for (int i = 0; i < 2; i++) {
            parts.write("--myboundary\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            parts.write(jpeg);
            parts.write("\r\n".getBytes());
        }
        // The parser is fed from memory with no camera, so only the MJPEGClient's part reading is
        // tested.
        MJPEGClient client = new MJPEGClient(new ByteArrayInputStream(parts.toByteArray()));

        assertNotNull(client.readMjpegFrame());
        // Both frames must come back non-null, so the preamble before the first boundary is
        // skipped and each part with no Content-Length is read whole.
        assertNotNull(client.readMjpegFrame());
    }
}
