package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static com.quabera.onvu360.LiveViewTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import standin.WebApiStandIn;

/** Job 13: demo cameras from the configuration, downloaded and played. */
@RunWith(RobolectricTestRunner.class)
public class DemoCameraTest {

    private WebApiStandIn webApi;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        freshData();
        addAvcDecoder();
        webApi = new WebApiStandIn(8080, 8554, "demo", "demo");
        webApi.start(HttpUrl.parse(RuntimeEnvironment.getApplication().getString(R.string.api_config_url)).port());
        main = startMain(StartTest.launch());
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
        webApi.stop();
    }

    private Button downloadButton() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.camera_expandable_list);
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        return (Button) row.findViewById(R.id.download_demo_button);
    }

    @Test
    public void aDemoCameraFromTheConfigurationIsDownloadedAndPlaysTheLocalFile() throws Exception {
        Button download = downloadButton();
        assertEquals("Download", download.getText().toString());

        download.performClick();

        waitUntil("clip downloaded", () -> downloadButton().getText().toString().equals("Downloaded"));
        File clip = new File(main.getFilesDir(), "demo360.mp4");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/recording.mp4")), Files.readAllBytes(clip.toPath()));

        int toasts = ShadowToast.shownToastCount();
        clickCamera(main, 1, 0);

        waitUntil("demo clip playing", () -> text(main, R.id.cam_name_text_view).equals("Demo 360")
                && main.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE);
        assertEquals("no failure toast", toasts, ShadowToast.shownToastCount());
        assertEquals("the downloaded file read", 1, DeviceMediaExtractor.opened(clip.getAbsolutePath()).opens.get());
    }
}
