package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.demoCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quabera.onvu360.data.DataController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.CameraStandIn;

/** Jobs 10 and 12: the recordings drawer of a selected camera, and erasing its SD card. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private DataController data;
    private CameraStandIn standIn;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        data = freshData();
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        standIn.start(0, 0);
        addCamera(data, "Front door", standIn, "admin", "secret");
        main = startMain(null);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private ExpandableListAdapter recordings() {
        return ((ExpandableListView) main.findViewById(R.id.recordings_expandable_list)).getExpandableListAdapter();
    }

    /** Selects the camera, opens the drawer and waits for the recent and archive lists. */
    private void openLoadedDrawer() {
        clickCamera(main, 0, 0);
        waitUntil("camera ready", () -> text(main, R.id.sd_card_indicator_text_view).equals("Card Mounted"));
        main.openRightMenu(null);
        waitUntil("recent and archive rows", () -> recordings().getGroupCount() == 4 && recordings().getChildrenCount(0) == 3);
    }

    @Test
    public void drawerShowsTheCardStatusAndTheRecentAndArchiveRecordings() {
        openLoadedDrawer();

        assertEquals("Card Mounted", text(main, R.id.sd_card_indicator_text_view));
        assertEquals("0.0GB of 31.2GB", text(main, R.id.sd_card_gb_indicator_text_view));
        assertEquals("Used 0% for 3 files", text(main, R.id.sd_card_percent_indicator_text_view));
        for (int section = 1; section <= 3; section++)
            assertEquals(1, recordings().getChildrenCount(section));
    }

    @Test
    public void erasingTheCardEmptiesTheLists() {
        openLoadedDrawer();

        main.eraseSDCardSelected(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("lists emptied", () -> recordings().getGroupCount() == 1 && recordings().getChildrenCount(0) == 0);
    }

    @Test
    public void theDrawerIsRefusedWithoutACameraAndForDemoCameras() {
        main.openRightMenu(null);
        assertEquals("No camera selected.", ShadowToast.getTextOfLatestToast());

        data.refreshDemoCameras(List.of(demoCamera("Demo 360", "http://127.0.0.1:9/demo360.mp4")));
        MainActivity withDemo = startMain(null);
        clickCamera(withDemo, 1, 0);
        withDemo.openRightMenu(null);
        assertEquals("Demo cameras have no recordings.", ShadowToast.getTextOfLatestToast());
    }
}
