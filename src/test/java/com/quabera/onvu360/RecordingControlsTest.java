/*
 * Drives the controls of a playing recording on a live MainActivity. setUp registers an AVC
 * decoder, starts a CameraStandIn, saves one camera, "Front door", into fresh data, starts the
 * activity and opens the loaded recordings drawer, in that order, so the drawer has rows to click.
 * Each test clicks a recent row and uses waitForPlaying to block until that row's file is on disk
 * and it plays. The test then calls MainActivity's control handlers directly with a null view.
 * tearDown ends the activities before stopping the CameraStandIn.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.addCamera;
import static com.quabera.onvu360.AppTestSupport.clickRecording;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.openLoadedDrawer;
import static com.quabera.onvu360.AppTestSupport.playing;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.streamShown;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.CameraStandIn;

/** Job 11: the controls of a playing recording (play/pause, previous/next, exit to live). */
@RunWith(RobolectricTestRunner.class)
public class RecordingControlsTest {

    /**
     * Kept as a field so tearDown stops the same instance and a test can change its SD card status
     * mid-run.
     */
    private CameraStandIn standIn;
    /**
     * Its recording list gives the rows that waitForPlaying indexes, in the order the drawer shows
     * them.
     */
    private EvoCamera camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        addAvcDecoder();
        standIn = new CameraStandIn("EVO-12", "admin", "secret");
        standIn.start(0, 0);
        camera = addCamera(freshData(), "Front door", standIn, "admin", "secret");
        main = startMain(null);
        openLoadedDrawer(main);
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        standIn.stop();
    }

    /**
     * The app stores a downloaded recording in the activity's files directory under the
     * recording's getFN value. waitForPlaying checks this file exists.
     */
    private File downloaded(EvoRecording recording) {
        return new File(main.getFilesDir(), recording.getFN());
    }

    /** Recent row i is playing: its file came from the camera and its start time is shown. */
    private void waitForPlaying(int i) {
        // Index i counts rows in the camera's recent list, newest first, so it matches the child
        // index passed to clickRecording in group 0.
        EvoRecording recording = camera.getRecordings().get(i);
        waitUntil("recording " + i + " playing", () -> downloaded(recording).exists() && playing(main, recording));
    }

    /**
     * Reads the drawable resource the button's background was inflated from, through the
     * Robolectric shadow, so the play/pause state can be checked without drawing anything.
     */
    private int playPauseBackground() {
        return shadowOf(main.findViewById(R.id.play_pause_button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playPauseTogglesAndPreviousAndNextPlayTheNeighbouringRecordings() {
        // Group 0, child 1 is the second-newest recent recording, which leaves a row on each side
        // for previous and next.
        clickRecording(main, 0, 1);
        waitForPlaying(1);
        assertEquals(R.drawable.pause_sel, playPauseBackground());

        main.playPauseRecording(null);
        assertEquals(R.drawable.play_sel, playPauseBackground());
        main.playPauseRecording(null);
        assertEquals(R.drawable.pause_sel, playPauseBackground());

        // Rows run newest first: previous is the older row below, next the newer row above.
        main.previousRecording(null);
        waitForPlaying(2);
        // Deleting row 1's file means the next wait only passes once nextRecording has fetched
        // that recording again, not on the copy left from its first play.
        assertTrue(downloaded(camera.getRecordings().get(1)).delete());
        main.nextRecording(null);
        waitForPlaying(1);
    }

    @Test
    public void exitingARecordingGoesBackToTheLiveView() {
        // Child 0 of the recent group is the newest recording.
        clickRecording(main, 0, 0);
        waitForPlaying(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recording_controls_containers).getVisibility());

        // The card is gone meanwhile, so the reconnection ends at the card status.
        standIn.setSdStatus(0);
        // The card status was set to 0 before exiting, so the expected end state is the live
        // stream with "Card Not Inserted" in the card indicator.
        main.exitRecording(null);

        waitUntil("live stream shown", () -> streamShown(main, "Front door")
                && text(main, R.id.sd_card_indicator_text_view).equals("Card Not Inserted"));
        // Any visibility other than VISIBLE passes, so hiding the controls with either GONE or
        // INVISIBLE satisfies the check.
        assertTrue(main.findViewById(R.id.recording_controls_containers).getVisibility() != View.VISIBLE);
    }
}
