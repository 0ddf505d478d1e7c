/*
 * Checks MainActivity's camera drawer against cameras put straight into a fresh DataController
 * before the activity starts. It covers the group and camera rows, the stored snapshot on a row,
 * the intent the edit button starts, and the deletion of a group. Rows are obtained by calling the
 * adapter's getGroupView and getChildView directly with no view to reuse. Each test gets its own
 * store from the @Before method.
 */
package com.quabera.onvu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraListAdapterTest {

    private DataController data;

    @Before
    public void freshData() throws Exception {
        // Qualified because this @Before method has the same name as the helper.
        data = AppTestSupport.freshData();
    }

    /**
     * A minimal camera that is not yet stored; callers add it to the DataController before
     * starting MainActivity.
     */
    static EvoCamera camera(String name, String group) {
        EvoCameraDetails details = new EvoCameraDetails();
        details.setName(name);
        details.setGroup(group);
        details.setAddress("127.0.0.1");
        // An empty but non-null list of virtual cameras.
        details.setVCams(new ArrayList<Map<String, Object>>());
        return new EvoCamera(details);
    }

    /**
     * A 4x3 JPEG as single-line base64, the form setSnapshot is given; the row's decoded bitmap
     * width of 4 is checked below.
     */
    private static String jpegBase64() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static View row(ExpandableListAdapter adapter, ExpandableListView list, int group, int child) {
        // A negative child selects the group header row; otherwise it is the camera row at that
        // index within the group.
        return child < 0 ? adapter.getGroupView(group, true, null, list)
                : adapter.getChildView(group, child, false, null, list);
    }

    @Test
    public void listsGroupsAndCamerasAndEditOpensTheDetailsScreen() {
        data.addGroup("Garden");
        EvoCamera porch = camera("Porch", "Cameras");
        porch.getCamDetails().setSnapshot(jpegBase64());
        data.addCamera(porch);
        data.addCamera(camera("Shed", "Garden"));
        data.addCamera(camera("Gate", "Garden"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.camera_expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // Cameras, Garden, Demo Cameras (empty)
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Garden", ((TextView) row(adapter, list, 1, -1).findViewById(R.id.group_name_text_view)).getText().toString());
        // The "Cameras" group header shows no delete button, while Garden's delete button is the
        // one pressed in the second test.
        assertEquals(View.GONE, row(adapter, list, 0, -1).findViewById(R.id.delete_group_button).getVisibility());
        // Shed and Gate were both put into Garden.
        assertEquals(2, adapter.getChildrenCount(1));

        View porchRow = row(adapter, list, 0, 0);
        assertEquals("Porch", ((TextView) porchRow.findViewById(R.id.camera_name_text_view)).getText().toString());
        // The stored snapshot is shown.
        assertEquals(4, ((BitmapDrawable) ((ImageView) porchRow.findViewById(R.id.camera_snapshot_image_view)).getDrawable()).getBitmap().getWidth());

        View gateRow = row(adapter, list, 1, 1);
        assertEquals("Gate", ((TextView) gateRow.findViewById(R.id.camera_name_text_view)).getText().toString());
        // The download button is hidden on an ordinary camera row.
        assertEquals(View.GONE, gateRow.findViewById(R.id.download_demo_button).getVisibility());
        gateRow.findViewById(R.id.edit_camera_button).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The edit intent carries request code 1, newCam false, and the camera's group and index
        // within that group.
        assertEquals(1, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("newCam", true));
        assertEquals("Garden", started.intent.getStringExtra("cameraGroup"));
        // The index counts within Garden (Shed 0, Gate 1), not across all groups.
        assertEquals(1, started.intent.getIntExtra("cameraIndex", -1));
        // The details screen opens on the same camera.
        assertEquals("Gate", data.getGroupCamera(started.intent.getStringExtra("cameraGroup"),
                started.intent.getIntExtra("cameraIndex", -1)).getCamDetails().getName());
    }

    @Test
    public void deletingAGroupMovesItsCamerasToCameras() {
        data.addGroup("Garden");
        data.addCamera(camera("Porch", "Cameras"));
        data.addCamera(camera("Shed", "Garden"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.camera_expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // Group 1 is Garden; its delete button opens a confirmation dialog.
        row(adapter, list, 1, -1).findViewById(R.id.delete_group_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posts before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only Cameras and the empty Demo Cameras group remain.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // Shed is appended after Porch, at index 1 of Cameras.
        assertEquals("Shed", ((TextView) row(adapter, list, 0, 1).findViewById(R.id.camera_name_text_view)).getText().toString());
    }
}
