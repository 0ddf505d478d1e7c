/*
 * Runs the add-camera job. MainActivity's add button starts CameraDetailsActivity, the form is
 * filled in against a CameraStandIn on loopback, and streams are refreshed over HTTP. The camera
 * is then saved and the result handed back to MainActivity. The tests cover a successful add into
 * a new group, the refusal of an incomplete, unchecked or unreachable camera and of a taken group
 * name, and the connection error when the camera fails one chosen request. tearDown closes the
 * activities before stopping the camera.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.streamShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CameraStandIn;

/** Job 2: adding a camera through CameraDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest {

    private CameraStandIn standIn;
    private MainActivity main;
    private ShadowActivity.IntentForResult opened;
    private CameraDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        freshData();
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        // The form takes its ports from this started camera through httpPort and rtspPort.
        standIn.start(0, 0);
        main = startMain(null);
        main.addNewCam(null);
        // The intent MainActivity started, used both to build the details screen and to hand its
        // result back.
        opened = shadowOf(main).getNextStartedActivityForResult();
        details = Robolectric.buildActivity(CameraDetailsActivity.class, opened.intent).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        standIn.stop();
    }

    /**
     * String.valueOf lets callers pass ports as ints.
     */
    private void type(int id, Object text) {
        ((EditText) details.findViewById(id)).setText(String.valueOf(text));
    }

    /**
     * A test passes 1 as the HTTP port to get a connection error.
     */
    private void fillForm(int httpPort) {
        type(R.id.cam_name_edit_text, "Garage");
        type(R.id.ip_address_edit_text, "127.0.0.1");
        type(R.id.http_port_edit_text, httpPort);
        type(R.id.rtsp_port_edit_text, standIn.rtspPort());
        type(R.id.username_edit_text, "admin");
        type(R.id.password_edit_text, "secret");
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Types a group name into the Add Group dialog and saves it. */
    private void addGroup(String name) {
        details.addCamGroup(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this runs one 50 ms pass of the main looper, letting the
        // dialog's handling take effect.
        waitUntil("group handled", () -> true);
    }

    @Test
    public void aRefreshedCameraIsSavedIntoItsNewGroupListedAndSelected() {
        addGroup("Garden");
        fillForm(standIn.httpPort());
        details.refreshStreams(null);
        // The refresh answers from another thread, so the test polls the label while idling the
        // main looper.
        waitUntil("streams refreshed", () -> ((TextView) details.findViewById(R.id.txtCameraStreamSelected)).getText().toString().equals("Primary stream selected."));
        assertEquals("Evolution 12", ((TextView) details.findViewById(R.id.refresh_streams_text_view)).getText().toString());

        shadowOf(details).clickMenuItem(R.id.save_cam_details);
        // A refreshed camera saves with RESULT_OK, and that result is then delivered to
        // MainActivity by hand under the same intent.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());

        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.camera_expandable_list)).getExpandableListAdapter();
        // The new group comes after "Cameras", as group 1.
        assertEquals("Garden", list.getGroup(1));
        assertEquals("Garage", ((EvoCamera) list.getChild(1, 0)).getCamDetails().getName());
        waitUntil("the new camera streaming", () -> streamShown(main, "Garage"));
    }

    @Test
    public void incompleteUncheckedOrUnreachableCamerasAndTakenGroupNamesAreRefused() {
        // An empty form is refused before any connection is tried.
        details.refreshStreams(null);
        assertEquals("Missing Camera Details", title(ShadowAlertDialog.getLatestAlertDialog()));

        fillForm(1);
        details.refreshStreams(null);
        waitUntil("connection error", () -> title(ShadowAlertDialog.getLatestAlertDialog()).equals("Camera Connection Error"));

        // Saving after a failed refresh is refused and asks for the streams to be checked.
        shadowOf(details).clickMenuItem(R.id.save_cam_details);
        assertEquals("Check camera streams", title(ShadowAlertDialog.getLatestAlertDialog()));

        // "Cameras" already exists, so adding it again is refused.
        addGroup("Cameras");
        assertEquals("Group Error", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aFailedStreamSettingsOrStreamListRequestShowsTheConnectionError() {
        fillForm(standIn.httpPort());
        // Each request fails in turn; capturing the latest dialog first makes the wait require a
        // new error dialog, not the one left by the previous pass.
        for (String request : new String[] {"/admin/getparam.cgi?mainstreamenable", "/getcameralist.cgi"}) {
            standIn.fail(request);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            details.refreshStreams(null);
            waitUntil(request + " error", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && title(ShadowAlertDialog.getLatestAlertDialog()).equals("Camera Connection Error"));
        }
    }
}
