/*
 * Checks the rows MainActivity lays out in the recordings list for a camera that never connects.
 * OfflineCamera keeps no network link and only stores the file name it is asked to stream.
 * selectCamera adds it to fresh data, builds the activity and clicks flat position 1 of the camera
 * list to select it. Each test then sets the camera's recent list, the default Realm's archive
 * rows and the SD card section lists, and calls recordingsLoaded or sdCardReady. It idles the main
 * looper so the list lays its rows out, then reads each row through the text view it holds.
 */
package com.quabera.onvu360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;
import com.quabera.onvu360.model.EvoRecording;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecordingListAdapterTest {

    /** A camera that stays offline and notes which recording it is asked to stream. */
    static class OfflineCamera extends EvoCamera {
        /**
         * Stays null until a row click reaches getRecordingStream. The first test compares it with
         * the archive row's file name.
         */
        String requestedFile;

        /**
         * Only name, group and an empty VCams list are set on fresh details. The camera list shows
         * it under the "Cameras" group.
         */
        OfflineCamera() {
            super(new EvoCameraDetails());
            getCamDetails().setName("Porch");
            getCamDetails().setGroup("Cameras");
            getCamDetails().setVCams(new ArrayList<Map<String, Object>>());
        }

        /**
         * Left empty so selecting the camera never starts a connection.
         */
        @Override
        public void connect() {
        }

        /**
         * Stores the file instead of streaming it, so a test can see which recording a row click
         * chose.
         */
        @Override
        public void getRecordingStream(String file, boolean auth) {
            requestedFile = file;
        }
    }

    private OfflineCamera camera;
    private MainActivity activity;

    @Before
    public void selectCamera() throws Exception {
        camera = new OfflineCamera();
        // The camera is added before the activity is built, so the camera list it inflates already
        // contains it.
        AppTestSupport.freshData().addCamera(camera);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView cameras = (ExpandableListView) activity.findViewById(R.id.camera_expandable_list);
        cameras.performItemClick(null, 1, 0);
    }

    /**
     * Builds a recording from one comma-separated key:value description with the UTC zone passed
     * in. For example, DU:12s gives a duration that the row shows as "12 s".
     */
    private static EvoRecording recording(String file, String start) {
        return new EvoRecording("FN:" + file + ",M:1,SZ:1000,TR:0,DU:12s,ST:" + start, TimeZone.getTimeZone("UTC"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRecentAndArchiveRowsAndARowClickSelectsThatRecording() {
        camera.setRecordings(new ArrayList<>(Arrays.asList(
                recording("rec2.mp4", "2026-12-01T10:05:00"), recording("rec1.mp4", "2026-12-01T10:00:00"))));
        List<EvoRecording> archive = Arrays.asList(recording("old1.mp4", "2026-11-30T08:00:00"));
        // Clearing the default Realm first leaves old1 as its only stored recording, whatever
        // earlier tests inserted.
        Realm.getDefaultInstance().deleteAll();
        Realm.getDefaultInstance().insert(archive);
        // One section name with one matching query name and an archive total of 1 gives a single
        // archive group beside the recent group.
        camera.setSdCardSectionsNames(new ArrayList<>(Arrays.asList("Nov 30, 2026 - 1")));
        camera.setSdCardSectionsQueryNames(new ArrayList<>(Arrays.asList("20261130")));
        camera.setSdCardArchiveTotal(1);
        activity.recordingsLoaded(true);

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.recordings_expandable_list);
        // Group 1 is the archive group. Expanding it and then idling the main looper lays out its
        // child row, so getChildAt(4) can reach it.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // Rows as laid out: recent header, rec2, rec1, archive header, old1.
        assertEquals(5, list.getChildCount());
        assertEquals("Recent recordings", text(list.getChildAt(0), R.id.recording_group_text_view));
        assertEquals("12 s", text(list.getChildAt(1), R.id.recording_duration_text_view));
        assertEquals("Nov 30, 2026 - 1", text(list.getChildAt(3), R.id.recording_group_text_view));
        // The expected text is built with the same pattern and the default locale from old1's own
        // start date, so it matches whatever locale the test runs in.
        assertEquals(new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault()).format(archive.get(0).getStartDate()),
                text(list.getChildAt(4), R.id.recording_start_text_view));

        // The archive row is section 0 of the camera's archive, asked for by its file name.
        list.performItemClick(list.getChildAt(4), 4, 0);
        // Flat position 4 is the archive's only row, so the click must request old1.mp4, not a
        // recent file.
        assertEquals("old1.mp4", camera.requestedFile);
    }

    @Test
    public void midwayThroughTheArchivePassOnlyTheNamedSectionsAreShown() {
        // With no recent recordings and an empty Realm, only group header rows remain to be
        // counted.
        camera.setRecordings(new ArrayList<EvoRecording>());
        Realm.getDefaultInstance().deleteAll();
        // The archive pass has added the second day's query name but not yet its name.
        camera.setSdCardSectionsNames(new ArrayList<>(Arrays.asList("Nov 30, 2026 - 1")));
        camera.setSdCardSectionsQueryNames(new ArrayList<>(Arrays.asList("20261130", "20261201")));
        // false is passed as recordingsLoaded's argument while the section lists are still
        // unequal.
        activity.recordingsLoaded(false);
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.recordings_expandable_list);
        // Two groups: the recent group plus one archive group. The second query name has no name
        // beside it yet, so it gets no group, and the two laid-out rows are both headers.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getChildCount());
        assertEquals("Nov 30, 2026 - 1", text(list.getChildAt(1), R.id.recording_group_text_view));
    }

    @Test
    public void withNoCardTheListShowsNoCardAndNoRows() {
        // A recent recording is present, so the check shows that the card status replaces existing
        // rows rather than only an empty list.
        camera.setRecordings(new ArrayList<>(Arrays.asList(recording("rec1.mp4", "2026-12-01T10:00:00"))));
        camera.setSdStatus("None");
        camera.setSdCardStatus(0);
        activity.sdCardReady();
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.recordings_expandable_list);
        // The single row left is a group header whose text reports the missing card, with no
        // recording rows under it.
        assertEquals(1, list.getChildCount());
        assertEquals("No SD card", text(list.getChildAt(0), R.id.recording_group_text_view));
    }
}
