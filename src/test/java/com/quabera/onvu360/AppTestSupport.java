package com.quabera.onvu360;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;
import com.quabera.onvu360.model.EvoRecording;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** Shared steps of the tests that run the app's jobs through its activities. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * DataController is a singleton; each test starts from the fresh application's store, once the
     * camera calls of an earlier test (which write the shared recordings archive) have ended.
     */
    static DataController freshData() throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end && running(EvoCamera.class.getName()))
            Thread.sleep(50);
        Field instance = DataController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Whether a thread runs code of a class whose name starts with one of the prefixes. */
    private static boolean running(String... prefixes) {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(frame ->
                Arrays.stream(prefixes).anyMatch(frame.getClassName()::startsWith)));
    }

    /** Runs the main looper (and its clock) while background threads talk to the stand-ins. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A YUV420 frame of the largest size that the app configures the decoder with (the live 360
     * stream's 528x480); Robolectric's codec reports the configured size as its output format.
     */
    private static final int FRAME_SIZE = 528 * 480 * 3 / 2;

    /** The device's H.264 decoder: Robolectric's codec, emitting one YUV420 frame per input. */
    static void addAvcDecoder() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, FRAME_SIZE,
                (in, out) -> out.put(new byte[FRAME_SIZE])));
    }

    /** A camera in the "Cameras" group pointing at the stand-in, stored as the add-camera job stores it. */
    static EvoCamera addCamera(DataController data, String name, CameraStandIn standIn, String user, String pass) {
        EvoCameraDetails details = new EvoCameraDetails();
        details.setName(name);
        details.setGroup("Cameras");
        details.setAddress("127.0.0.1");
        details.setHttpPort(standIn.httpPort());
        details.setRtspPort(standIn.rtspPort());
        details.setUser(user);
        details.setPass(pass);
        details.setCam360(true);
        EvoCamera camera = new EvoCamera(details);
        data.addCamera(camera);
        data.saveData();
        return camera;
    }

    /** One demo camera as the configuration lists it (DataController.refreshDemoCameras). */
    static Map<String, String> demoCamera(String name, String mp4) {
        Map<String, String> cam = new HashMap<>();
        cam.put("NAME", name);
        cam.put("ADDRESS", "127.0.0.1");
        cam.put("mp4", mp4);
        for (String key : new String[] {"ENABLED", "IS360"})
            cam.put(key, "1");
        for (String key : new String[] {"HTTP", "HTTPS", "IS180", "MOUNTTYPE", "STREAMTYPE", "RTSP", "SSL", "USECUSTOMURL"})
            cam.put(key, "0");
        return cam;
    }

    /** The MainActivity controllers that the running test built, for endActivities. */
    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    /** MainActivity as LauncherActivity opens it (the started intent), or plain when null; not yet created. */
    static ActivityController<MainActivity> buildMain(Intent intent) {
        ActivityController<MainActivity> main = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        mains.add(main);
        return main;
    }

    static MainActivity startMain(Intent intent) {
        return buildMain(intent).setup().get();
    }

    /**
     * Ends each MainActivity the test built as the host does (pause, stop, destroy), so that the
     * streams its onPause stops end with the test, and what their threads post runs within it;
     * called before the test's stand-ins stop.
     */
    static void endActivities() {
        for (ActivityController<MainActivity> main : mains)
            main.close();
        mains.clear();
        long end = System.currentTimeMillis() + 5_000;
        do
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        while (System.currentTimeMillis() < end && running("com.lanvirel.sfx100.", "com.quabera.onvu360.client."));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a row of the camera drawer. */
    static void clickCamera(MainActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.camera_expandable_list);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(row, position, child);
    }

    /** Selects the first camera, opens the recordings drawer and waits for the stand-in's recent and archive lists. */
    static void openLoadedDrawer(MainActivity activity) {
        clickCamera(activity, 0, 0);
        waitUntil("camera ready", () -> LiveViewTest.text(activity, R.id.sd_card_indicator_text_view).equals("Card Mounted"));
        activity.openRightMenu(null);
        ExpandableListAdapter recordings = ((ExpandableListView) activity.findViewById(R.id.recordings_expandable_list)).getExpandableListAdapter();
        waitUntil("recent and archive rows", () -> recordings.getGroupCount() == 4 && recordings.getChildrenCount(0) == 3);
    }

    /** Opens group of the recordings drawer (0 the recent list, then one an archive day) and taps its row child. */
    static void clickRecording(MainActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.recordings_expandable_list);
        list.expandGroup(group);
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    /** The recording's start time is shown and it plays. */
    static boolean playing(MainActivity activity, EvoRecording recording) {
        return LiveViewTest.text(activity, R.id.cam_name_text_view).equals(new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault())
                .format(recording.getStartDate())) && activity.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE;
    }
}
