/*
 * Exercises the recordings drawer end to end against a CameraStandIn that serves one camera,
 * "Front door", added to fresh data before MainActivity starts. Tests open the drawer either with
 * openLoadedDrawer or with clickCamera plus openRightMenu. Mid-run they change the CameraStandIn's
 * SD status, recording offsets or failing paths to drive the app's reload and error paths. Results
 * arrive asynchronously, so each check polls with waitUntil or idles the main looper. Checks read
 * the recordings ExpandableListAdapter, the SD card text views, the latest toast, or progress
 * ticks captured from the scrubber.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.clickRecording;
import static com.quabera.onvu360.AppTestSupport.demoCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.openLoadedDrawer;
import static com.quabera.onvu360.AppTestSupport.playing;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.CameraStandIn;

/** Jobs 10, 11 and 12: the recordings drawer of a selected camera, seeking a playing recording, and erasing its SD card. */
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
        AppTestSupport.endActivities();
        standIn.stop();
    }

    /**
     * Looked up on each call instead of being cached, so a poll sees whichever adapter the list
     * holds at that moment.
     */
    private ExpandableListAdapter recordings() {
        return ((ExpandableListView) main.findViewById(R.id.recordings_expandable_list)).getExpandableListAdapter();
    }

    @Test
    public void drawerShowsTheCardStatusAndTheRecentAndArchiveRecordings() {
        openLoadedDrawer(main);

        assertEquals("Card Mounted", text(main, R.id.sd_card_indicator_text_view));
        assertEquals("0.0GB of 31.2GB", text(main, R.id.sd_card_gb_indicator_text_view));
        assertEquals("Used 0% for 3 files", text(main, R.id.sd_card_percent_indicator_text_view));
        // With the CameraStandIn's default recordings, groups 1 to 3 are archive days holding one
        // recording each. Group 0, the recent group, is not counted here.
        for (int section = 1; section <= 3; section++)
            assertEquals(1, recordings().getChildrenCount(section));
    }

    @Test
    public void erasingTheCardEmptiesTheLists() {
        openLoadedDrawer(main);

        main.eraseSDCardSelected(null);
        // The positive button of the confirmation dialog is what sends the erase to the camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A successful erase leaves exactly one group with no rows under it.
        waitUntil("lists emptied", () -> recordings().getGroupCount() == 1 && recordings().getChildrenCount(0) == 0);
    }

    @Test
    public void aRefusedEraseShowsTheToastAndTheCardIsReadAgain() {
        openLoadedDrawer(main);
        // The card is unmounted behind the app's back: the camera answers erase=-1.
        standIn.setSdStatus(1);

        main.eraseSDCardSelected(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Both waits must pass: first the failure toast, then the card indicator read again from
        // the camera, which now reports the unmounted card.
        waitUntil("the failure toast", () -> "The SD Card request could not be carried out.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the card read again", () -> text(main, R.id.sd_card_indicator_text_view).equals("Card Unmounted"));
    }

    @Test
    public void eachCameraShowsItsOwnArchiveDaysAndARefreshShowsANewDay() throws Exception {
        // A second CameraStandIn is stopped in the finally block, so a failed wait does not leave
        // it running for later tests.
        CameraStandIn other = new CameraStandIn("EVO-12", "admin", "secret");
        // One recent recording and one archive day (108 h ago) of its own.
        other.setRecordingOffsets(-300, -388_800);
        other.start(0, 0);
        try {
            addCamera(data, "Garage", other, "admin", "secret");
            // The activity is started again after "Garage" is added, so its camera list holds both
            // cameras.
            main = startMain(null);
            openLoadedDrawer(main);

            // Child 1 of group 0 is "Garage". Its two offsets give one recent group row and one
            // archive group row.
            clickCamera(main, 0, 1);
            waitUntil("the other camera's rows", () -> recordings().getGroupCount() == 2
                    && recordings().getChildrenCount(0) == 1 && recordings().getChildrenCount(1) == 1);

            clickCamera(main, 0, 0);
            // Going back to "Front door" must show its own three recent rows and three archive
            // days again, with no "Garage" day left over.
            waitUntil("the first camera's archive rows again", () -> recordings().getGroupCount() == 4 && recordings().getChildrenCount(0) == 3
                    && recordings().getChildrenCount(1) == 1 && recordings().getChildrenCount(2) == 1 && recordings().getChildrenCount(3) == 1);

            // The camera gains a recording on a day before its oldest archive day.
            standIn.setRecordingOffsets(-300, -3_600, -10_800, -129_600, -216_000, -302_400, -388_800);
            // The new offsets keep three recent recordings and add a fourth archive day. Offsets
            // are in seconds, so -388_800 is 108 h back, older than the three days seen before.
            // The refresh must therefore add a fifth group holding one row.
            main.onRefresh();
            waitUntil("the new archive day", () -> recordings().getGroupCount() == 5 && recordings().getChildrenCount(4) == 1);
        } finally {
            other.stop();
        }
    }

    @Test
    public void previousAtTheEndOfTheLastArchiveDayStaysOnThePlayingRecording() {
        // One recent recording and a single archive day.
        standIn.setRecordingOffsets(-300, -129_600);
        // Offsets are in seconds, so -129_600 is 36 h back, which falls on a single archive day.
        clickCamera(main, 0, 0);
        main.openRightMenu(null);
        waitUntil("recent and archive rows", () -> recordings().getGroupCount() == 2 && recordings().getChildrenCount(1) == 1);
        // Kept before the click, so the playing check compares against the very row that was
        // started.
        EvoRecording archived = (EvoRecording) recordings().getChild(1, 0);
        clickRecording(main, 1, 0);
        waitUntil("the archived recording playing", () -> playing(main, archived));

        main.previousRecording(null);

        // Idles half a second of main-looper time so any switch that previousRecording queued has
        // run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("still playing", playing(main, archived));
    }

    @Test
    public void aRecordingThatTheCameraNoLongerServesEndsAsAFailedVideo() {
        openLoadedDrawer(main);
        // The card is taken out after the list was read, so the recording's file answers 404.
        standIn.setSdStatus(1);
        // The list was read while the card was mounted, so the row exists but its file is no
        // longer served.
        clickRecording(main, 0, 0);

        waitUntil("failed video toast", () -> "This video is not compatible with the device.".equals(ShadowToast.getTextOfLatestToast()));
        // The loading spinner must be hidden again once the video fails, not left spinning.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void theDrawerIsRefusedWithoutACameraAndForDemoCameras() {
        // No camera has been selected in the fresh activity, so the drawer is refused with a
        // toast.
        main.openRightMenu(null);
        assertEquals("No camera selected.", ShadowToast.getTextOfLatestToast());

        data.refreshDemoCameras(List.of(demoCamera("Demo 360", "http://127.0.0.1:9/demo360.mp4")));
        // A new activity is started so its camera list includes the demo camera, which clickCamera
        // finds as child 0 of group 1.
        MainActivity withDemo = startMain(null);
        clickCamera(withDemo, 1, 0);
        withDemo.openRightMenu(null);
        assertEquals("Demo cameras have no recordings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playFromStartAndAScrubberDragSeekThePlayingRecording() throws Exception {
        openLoadedDrawer(main);
        EvoRecording recording = (EvoRecording) recordings().getChild(0, 0);
        SeekBar scrubber = (SeekBar) main.findViewById(R.id.recording_scrubber_bar);
        // The app's own listener is kept so the wrapper below can forward every call to it
        // unchanged.
        SeekBar.OnSeekBarChangeListener app = shadowOf(scrubber).getOnSeekBarChangeListener();
        List<Integer> ticks = new ArrayList<>();
        scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only changes not made by the user are recorded, so the list holds playback ticks
                // and no drag steps.
                if (!fromUser)
                    ticks.add(progress);
                app.onProgressChanged(bar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                app.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                app.onStopTrackingTouch(bar);
            }
        });
        clickRecording(main, 0, 0);
        // Ticks are in microseconds, so 300_000 means playback has passed 0.3 s.
        waitUntil("recording playing", () -> ticks.stream().anyMatch(t -> t >= 300_000));
        // The device's extractor read the downloaded recording (sync frames at 0 and 1 s, 10 a second).
        DeviceMediaExtractor.Clip clip = DeviceMediaExtractor.opened(new File(main.getFilesDir(), recording.getFN()).getPath());

        // Marks where the restart's ticks begin, so earlier ticks near zero cannot satisfy the
        // next wait.
        int restarted = ticks.size();
        main.playFromStartRecording(null);
        // A tick at or below 100_000, that is 0.1 s, after the restart shows that playback went
        // back to the beginning.
        waitUntil("ticks from the start", () -> ticks.subList(restarted, ticks.size()).stream().anyMatch(t -> t <= 100_000));
        // Two opens: one for the first play and one for the restart.
        assertEquals("clip reopened once", 2, clip.opens.get());

        // A drag: progress from the user, then the finger lifted.
        int middle = scrubber.getMax() / 2;
        int dragged = ticks.size();
        // Called on the app's listener directly, not through the wrapper, so the drag's progress
        // is never recorded as a tick.
        app.onProgressChanged(scrubber, middle, true);
        app.onStopTrackingTouch(scrubber);
        // Playback must reach 0.3 s past the middle before the resumed ticks are examined.
        waitUntil("ticks past the middle", () -> ticks.get(ticks.size() - 1) >= middle + 300_000);

        // Frames already queued when the finger lifts tick first; the ticks then jump to the sync
        // frame at or before the middle (1 s), one sample ahead as VideoPlayer ticks the sample it queued.
        int before = ticks.get(dragged - 1);
        List<Integer> resumed = new ArrayList<>();
        // Keeps only ticks more than 0.2 s beyond the last pre-drag tick, dropping the
        // already-queued frames that still tick near the old position.
        for (int tick : ticks.subList(dragged, ticks.size()))
            if (tick > before + 200_000)
                resumed.add(tick);
        // The first resumed tick must lie between 1 s, the sync frame, and 0.1 s past the middle.
        assertTrue("resumed at " + resumed, resumed.get(0) >= 1_000_000 && resumed.get(0) <= middle + 100_000);
        // The list equals its own sorted, distinct copy only if every tick is strictly larger than
        // the one before.
        assertEquals("ticks keep rising", resumed.stream().sorted().distinct().collect(Collectors.toList()), resumed);
        assertEquals("clip reopened once more", 3, clip.opens.get());
    }

    @Test
    public void aFailedUsageOrSearchRequestEndsTheLoadSoThatAPullLoadsTheRecordings() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        // With the usage request failing, the load must still end with the spinner off while the
        // card status is shown.
        standIn.fail("/recordings.cgi?usage");
        clickCamera(main, 0, 0);
        waitUntil("the card shown and the load ended", () -> text(main, R.id.sd_card_indicator_text_view).equals("Card Mounted") && !swipe.isRefreshing());

        // Pulls, as the layout calls onRefresh with its spinner shown.
        standIn.fail("/recordings.cgi?search");
        // The spinner is set by hand because calling onRefresh directly skips the layout's own
        // pull handling.
        swipe.setRefreshing(true);
        main.onRefresh();
        waitUntil("the failed load ended", () -> !swipe.isRefreshing());

        // Passing null clears the failing path, so this pull loads normally and the drawer shows
        // three recent rows and three archive days.
        standIn.fail(null);
        swipe.setRefreshing(true);
        main.onRefresh();
        main.openRightMenu(null);
        waitUntil("recent and archive rows", () -> recordings().getGroupCount() == 4 && recordings().getChildrenCount(0) == 3);
    }
}
