package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quabera.onvu360.api.APIClient;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Response;
import standin.CameraStandIn;
import standin.WebApiStandIn;

/** Job 1: the launcher fetches the configuration and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private WebApiStandIn webApi;

    @Before
    public void setUp() throws Exception {
        freshData();
        // Built here but started only through startWebApi(), so each test decides when the
        // configuration can be fetched.
        webApi = new WebApiStandIn(8080, 8554, "demo", "demo");
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        webApi.stop();
    }

    /** The web API stand-in on the port of the app's setting. */
    private void startWebApi() throws Exception {
        // The port comes from the app's own configuration URL. HttpUrl.port() gives the scheme's
        // default, 80 for http, when the URL names none.
        webApi.start(HttpUrl.parse(RuntimeEnvironment.getApplication().getString(R.string.api_config_url)).port());
    }

    /**
     * Runs the launcher until it opens MainActivity and, on the first start, until its video
     * capability test shows the recommendation; returns the MainActivity intent.
     */
    static Intent launch() {
        // Read before the launcher runs: if the capability test already ran, there is no
        // recommendation toast to wait for.
        boolean tested = RuntimeEnvironment.getApplication().getSharedPreferences("com.quabera.onvu360", 0).getBoolean("VideoTested", false);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // String.valueOf turns a missing toast into "null", so the startsWith check is false
        // instead of throwing.
        waitUntil("MainActivity opened", () -> shadowOf(launcher.get()).peekNextStartedActivity() != null
                && (tested || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recommended")));
        // Unlike peek, getNextStartedActivity takes the intent off the shadow's queue.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> demoRows(MainActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.camera_expandable_list)).getExpandableListAdapter();
        // The adapter's group positions are assumed to follow the order of getGroups(true).
        int group = DataController.getInstance(main.getApplicationContext()).getGroups(true).indexOf("Demo Cameras");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++)
            names.add(((EvoCamera) adapter.getChild(group, i)).getCamDetails().getName());
        return names;
    }

    @Test
    public void firstStartListsTheDemoCamerasAndShowsTheFirstLaunchMessage() throws Exception {
        startWebApi();
        MainActivity main = startMain(launch());

        assertEquals(List.of("Demo 360", "Demo 180"), demoRows(main));
        assertEquals("Welcome to ONVU360. Open the drawer to add a camera or try a demo camera.", ShadowToast.getTextOfLatestToast());
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // On the first start the left drawer is opened for the user.
        assertTrue(drawers.isDrawerOpen(main.findViewById(R.id.left_drawer)));
    }

    @Test
    public void laterStartsShowTheOpenAndReturnMessages() throws Exception {
        startWebApi();
        // This first launch uses up the first-start path, so the launch below gets the
        // returning-user messages.
        startMain(launch());
        freshData();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        assertEquals("Welcome back to ONVU360.", ShadowToast.getTextOfLatestToast());
        // Leaving and coming back through the full lifecycle triggers the reconnect toast.
        main.pause().stop().restart().start().resume();
        assertEquals("Reconnecting to your camera.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheFetchFailsMainActivityOpensWithTheStoredDemoCameras() throws Exception {
        startWebApi();
        startMain(launch());
        // With the API stopped, the next launch's fetch fails.
        webApi.stop();
        freshData();
        // Toasts are cleared so the zero count below covers only the fallback launch.
        ShadowToast.reset();

        MainActivity main = startMain(launch());

        assertEquals(List.of("Demo 360", "Demo 180"), demoRows(main));
        // The rows come from the demo cameras stored by the earlier successful launch.
        assertTrue(DataController.getInstance(main.getApplicationContext()).getDemoCameras().get(0).isDemoCam());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void apiCallsHandBackARefusedCredentialsResponseAndTakeNoHeader() throws Exception {
        startWebApi();
        // No credentials are given, and the configuration body is returned as a string.
        assertTrue(APIClient.get(HttpUrl.parse(RuntimeEnvironment.getApplication().getString(R.string.api_config_url)), null).contains("Demo 360"));
        CameraStandIn camera = new CameraStandIn("EVO-12", "admin", "secret");
        camera.start(0, 0);
        try {
            HttpUrl url = HttpUrl.parse("http://127.0.0.1:" + camera.httpPort() + "/gettimezone.cgi");
            // A wrong password here must return, not throw; any exception fails the test.
            APIClient.get(url, Credentials.basic("admin", "wrong"));
            // Capacity one: the callback puts either the IOException or the status code in it.
            BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
            APIClient.getAsyncLongRunning(url, Credentials.basic("admin", "wrong"), new Callback() {
                public void onFailure(Call call, IOException e) { results.add(e); }
                public void onResponse(Call call, Response response) { results.add(response.code()); }
            });
            // poll gives null after 10 s with no result, which fails the comparison with 401.
            assertEquals(401, results.poll(10, TimeUnit.SECONDS));
        } finally {
            camera.stop();
        }
    }
}
