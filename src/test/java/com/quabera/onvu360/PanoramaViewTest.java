/*
 * Robolectric tests of the 180 view, where a camera set to stream type 2 plays through RTSPStream
 * onto a TextureView inside the dewarper frame. There is no setup method: each test registers its
 * decoder first, then calls select180, which starts an EVO-12 CameraStandIn, adds the camera,
 * launches the main activity, clicks it and hands the new TextureView a SurfaceTexture through its
 * listener. Success is polled through the camera name, the view's visibility and the hidden
 * spinner, and a paused stream is reached through MainActivity's rtspStream field by name.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.STREAM_ERROR;
import static com.quabera.onvu360.LiveViewTest.addRefusingDecoder;
import static com.quabera.onvu360.LiveViewTest.text;
import static com.quabera.onvu360.LiveViewTest.waitASecond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.quabera.onvu360.client.RTSPStream;
import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;

/** Job 6: the 180 view of a VCam stream on a TextureView. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaViewTest {

    private CameraStandIn standIn;
    private EvoCamera camera;

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        // Every test runs select180 first, so standIn is set whenever this runs after a test got
        // that far.
        standIn.stop();
    }

    private static TextureView textureView(MainActivity main) {
        // Returns the first TextureView in the dewarper frame, or null before the 180 layer is
        // added or after it is removed.
        FrameLayout frame = (FrameLayout) main.findViewById(R.id.dewarperFrame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof TextureView)
                return (TextureView) frame.getChildAt(i);
        }
        return null;
    }

    private MainActivity main;

    /** Selects a VCam stream camera; the platform hands its attached TextureView a surface. */
    private TextureView select180() throws Exception {
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        standIn.start(0, 0);
        camera = addCamera(freshData(), "Hall", standIn, "admin", "secret");
        // Set before the activity starts; the first test shows the camera then counts as a 180
        // camera and its RTSP URL asks for camera=21.
        camera.getCamDetails().setStreamType(2);
        main = startMain(null);
        clickCamera(main, 0, 0);
        waitUntil("the 180 layer", () -> textureView(main) != null);
        TextureView view = textureView(main);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // Calling the listener by hand with the surface and a 1280 by 720 size gives the stream an
        // output to play onto.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        return view;
    }

    private void waitShown(TextureView view) {
        // The view must be visible and the spinner hidden as well as the name shown, so a layer
        // added but not yet playing does not count.
        waitUntil("VCam stream shown", () -> text(main, R.id.cam_name_text_view).equals("Hall")
                && view.getVisibility() == View.VISIBLE && main.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aVCamStreamPlaysOnTheTextureViewAndRefusesVCams() throws Exception {
        addAvcDecoder();
        waitShown(select180());
        assertTrue(camera.getCamDetails().isCam180());
        // The expected URL is built from the port the CameraStandIn listens on for RTSP.
        assertEquals("rtsp://127.0.0.1:" + standIn.rtspPort() + "/h264/video.sdp?camera=21", camera.getRtspURL().getUrl());
        assertEquals("no error toast", null, ShadowToast.getTextOfLatestToast());

        main.createVcam(null);
        // The app refuses a VCam on a panorama stream with this exact toast, shown after the
        // earlier check that no toast had been shown.
        assertEquals("VCAM not supported on Panorama streams", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedVCamStreamStopsWhenTheCameraIsSelectedAgain() throws Exception {
        addAvcDecoder();
        TextureView view = select180();
        waitShown(view);
        RTSPStream stream = ReflectionHelpers.getField(main, "rtspStream");
        stream.pauseClient();
        waitUntil("paused", stream::isPaused);
        waitASecond();

        clickCamera(main, 0, 0);
        // A different TextureView, or none, shows the paused stream was stopped and its view taken
        // out when the camera was selected again.
        waitUntil("the stopped stream's view removed", () -> textureView(main) != view);
    }

    @Test
    public void aDecoderThatRefusesTheVCamStreamShowsTheStreamError() throws Exception {
        // The refusing decoder is registered instead of the working one, before select180 starts
        // the stream.
        addRefusingDecoder();
        select180();
        waitUntil("stream error toast", () -> STREAM_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loadingView).getVisibility());
    }
}
