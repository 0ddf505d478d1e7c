/*
 * Runs the edit-camera job against a CameraStandIn on loopback. setUp stores two cameras and
 * starts MainActivity. It then taps the "Gate" row's edit button and builds CameraDetailsActivity
 * from the intent MainActivity started, pausing MainActivity meanwhile. Each test then deletes,
 * renames, or edits and saves, and backInMain delivers the result to MainActivity and resumes it.
 * Saved state is checked by rereading a freshly built DataController, and tearDown ends the
 * activities before it stops the camera.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.streamShown;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.util.Map;

import standin.CameraStandIn;

/** Job 3: a camera row's edit opens CameraDetailsActivity, where the camera is deleted or renamed. */
@RunWith(RobolectricTestRunner.class)
public class CameraEditTest {

    private CameraStandIn standIn;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The started intent and its request code, kept so the details screen's result can be handed
     * back under the same request.
     */
    private ShadowActivity.IntentForResult opened;
    private CameraDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        // This must run first so the two cameras go into a new store and not one left by an
        // earlier test.
        DataController data = freshData();
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        // No card: the renamed camera's reconnection ends at the card status.
        standIn.setSdStatus(0);
        standIn.start(0, 0);
        addCamera(data, "Front door", standIn, "admin", "secret");
        addCamera(data, "Gate", standIn, "admin", "secret");
        // buildMain records the controller, so endActivities closes this MainActivity in tearDown.
        mainController = AppTestSupport.buildMain(null).setup();
        main = mainController.get();

        // The edit button of the "Gate" row; MainActivity goes to the background meanwhile.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.camera_expandable_list);
        // Child 1 of group 0 is "Gate", the second camera added.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.edit_camera_button).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        // Pausing MainActivity while the details screen is in front matches the host's order;
        // backInMain resumes it.
        mainController.pause();
        details = Robolectric.buildActivity(CameraDetailsActivity.class, opened.intent).setup().get();
    }

    @After
    public void tearDown() {
        // The activities end before the camera stops, so the streams their onPause stops can still
        // finish against it.
        AppTestSupport.endActivities();
        standIn.stop();
    }

    /** Hands the details screen's result back to MainActivity, which comes to the front again. */
    private ExpandableListAdapter backInMain() {
        // Runs any work posted to the main looper, so the details screen's finish has taken effect
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        mainController.resume();
        return ((ExpandableListView) main.findViewById(R.id.camera_expandable_list)).getExpandableListAdapter();
    }

    private static String name(ExpandableListAdapter list, int child) {
        // Group 0 is "Cameras", where setUp put both cameras.
        return ((EvoCamera) list.getChild(0, child)).getCamDetails().getName();
    }

    @Test
    public void deletingTheCameraRemovesItFromTheListAndTheSavedData() throws Exception {
        details.deleteCamera(null);
        // Confirms the deletion dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ExpandableListAdapter list = backInMain();
        assertEquals(1, list.getChildrenCount(0));
        assertEquals("Front door", name(list, 0));
        // A new DataController reads the saved data, so this proves the deletion was stored and
        // not only applied in memory.
        assertEquals(1, freshData().getGroupCameras("Cameras").size());
    }

    @Test
    public void aRenamedCameraIsSavedAndListedUnderItsNewName() {
        EditText nameField = (EditText) details.findViewById(R.id.cam_name_edit_text);
        assertEquals("Gate", nameField.getText().toString());
        nameField.setText("Back gate");
        // Unlike the last test, this save follows a completed stream refresh.
        details.refreshStreams(null);
        waitUntil("streams refreshed", () -> ((TextView) details.findViewById(R.id.txtCameraStreamSelected)).getText().toString().equals("Primary stream selected."));
        shadowOf(details).clickMenuItem(R.id.save_cam_details);

        ExpandableListAdapter list = backInMain();
        assertEquals(2, list.getChildrenCount(0));
        // The renamed camera keeps index 1 in its group rather than being re-added at the end.
        assertEquals("Back gate", name(list, 1));
        assertEquals("Back gate", ((TextView) list.getChildView(0, 1, false, null, null).findViewById(R.id.camera_name_text_view)).getText().toString());
        // And selected: it streams under its new name (and has finished asking the camera).
        waitUntil("the renamed camera streaming", () -> streamShown(main, "Back gate")
                && text(main, R.id.sd_card_indicator_text_view).equals("Card Not Inserted")
                && ((EvoCamera) list.getChild(0, 1)).getCamDetails().getSnapshot() != null);
    }

    @Test
    public void editsSavedWithoutRefreshingStreamsAreKeptWithTheSavedVCams() throws Exception {
        // A virtual camera is added to the stored details behind the form; the save must keep it
        // even though streams were not refreshed.
        DataController.getInstance(details).getGroupCamera("Cameras", 1).getCamDetails().getVCams().add(Map.of("NAME", "Porch"));
        ((EditText) details.findViewById(R.id.cam_name_edit_text)).setText("Back gate");
        // Toggles the secure-server switch, which must come back as isSsl after saving.
        ShadowView.clickOn(details.findViewById(R.id.use_secure_server_switch));
        shadowOf(details).clickMenuItem(R.id.save_cam_details);

        // MainActivity is not brought back here; only the stored data is checked.
        assertTrue(details.isFinishing());
        EvoCameraDetails saved = freshData().getGroupCamera("Cameras", 1).getCamDetails();
        assertEquals("Back gate", saved.getName());
        assertTrue(saved.isSsl());
        assertEquals("Porch", saved.getVCams().get(0).get("NAME"));
    }
}
