package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.demoCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.shownDewarper;
import static com.quabera.onvu360.LiveViewTest.streamShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CameraStandIn;

/** Job 9: VCams (saved pans) of a live 360 camera. */
@RunWith(RobolectricTestRunner.class)
public class VCamsTest {

    private DataController data;
    private CameraStandIn standIn;
    /**
     * Camera object from addCamera; its VCam list is the one the app reads and changes.
     */
    private EvoCamera camera;

    @Before
    public void setUp() throws Exception {
        data = freshData();
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        standIn.start(0, 0);
        camera = addCamera(data, "Front door", standIn, "admin", "secret");
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        standIn.stop();
    }

    private MainActivity liveView() {
        MainActivity main = startMain(null);
        clickCamera(main, 0, 0);
        waitUntil("live view", () -> streamShown(main, "Front door"));
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /**
     * A null name skips typing, as in the delete confirmation, which has no text to enter.
     */
    private static void confirm(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null)
            ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the button's handler runs here, before the test checks views or data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVCamIsSavedJumpedToAndDeleted() {
        MainActivity main = liveView();
        DewarperGLSurfaceView dewarper = shownDewarper(main);
        // The saved pans button opens the popup.
        click(main, R.id.saved_pans_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.saved_pans_popup).getVisibility());

        // A drag as DewarperGestureListener makes it: new angles, then a redraw (which keeps them in range).
        dewarper.pan = 40;
        dewarper.tilt = 30;
        dewarper.drawView();
        // Read after drawView, so the expected values are the ones left after the redraw's range
        // adjustment.
        double pan = dewarper.pan, tilt = dewarper.tilt;
        // Called with no view, as a click handler would call it.
        main.createVcam(null);
        confirm("Door");

        Button vcam1 = (Button) main.findViewById(R.id.vcam1);
        assertEquals(View.VISIBLE, vcam1.getVisibility());
        assertEquals("Door", vcam1.getText().toString());
        // Each VCam is a map; its name is stored under "NAME".
        assertEquals("Door", data.getGroupCamera("Cameras", 0).getCamDetails().getVCams().get(0).get("NAME"));

        // Leaving the saved pose makes the restore by the button click visible.
        dewarper.goToDefaultPosition();
        vcam1.performClick();
        assertEquals(pan, dewarper.pan, 0);
        assertEquals(tilt, dewarper.tilt, 0);

        click(main, R.id.vcam1Delete);
        confirm(null);
        // The slot is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, vcam1.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.saved_pans_empty_label).getVisibility());
        // Deletion removes the map from the same camera object the test holds.
        assertEquals(0, camera.getCamDetails().getVCams().size());
    }

    @Test
    public void aFifthVCamAndVCamsOfDemoCamerasAreRefused() {
        // Four entries with only a name, added before the live view opens so all four slots are
        // filled.
        for (int i = 1; i <= 4; i++) {
            Map<String, Object> vcam = new HashMap<>();
            vcam.put("NAME", "V" + i);
            camera.getCamDetails().getVCams().add(vcam);
        }
        MainActivity main = liveView();
        assertEquals("V4", ((Button) main.findViewById(R.id.vcam4)).getText().toString());
        main.createVcam(null);
        // A fifth VCam is refused with a toast.
        assertEquals("You are allowed 4 VCAMs. Please delete a VCAM to create another.", ShadowToast.getTextOfLatestToast());

        data.refreshDemoCameras(List.of(demoCamera("Demo 360", "http://127.0.0.1:9/demo360.mp4")));
        MainActivity withDemo = startMain(null);
        // Group 1, child 0 is the one demo camera set just above.
        clickCamera(withDemo, 1, 0);
        click(withDemo, R.id.saved_pans_button);
        assertEquals("VCAM not supported on Demo Cameras", ShadowToast.getTextOfLatestToast());
    }
}
