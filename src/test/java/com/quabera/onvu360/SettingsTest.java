/*
 * Covers MainActivity's settings actions on fresh data. Export writes the camera list and starts a
 * share intent. Opening a .oncam file through ACTION_VIEW offers to append or replace cameras.
 * Remove downloads deletes video files from the files directory. Help and contact us show an
 * overlay or start a browser intent. Cameras are added straight to the DataController and saved
 * before an activity starts. Dialogs are answered through confirm, which clicks a button on the
 * latest AlertDialog and then idles the main looper before the asserts run.
 */
package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.clickCamera;
import static com.quabera.onvu360.AppTestSupport.demoCamera;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14 to 17: the settings pop-up's export, import, remove downloads, help and contact us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private DataController data;

    @Before
    public void setUp() throws Exception {
        data = freshData();
    }

    @After
    public void tearDown() {
        AppTestSupport.endActivities();
    }

    /**
     * saveData follows addCamera so an activity started later reads this camera back from storage.
     */
    private void addCamera(String name, String group) {
        EvoCameraDetails details = new EvoCameraDetails();
        details.setName(name);
        details.setGroup(group);
        details.setAddress("192.0.2.7");
        data.addCamera(new EvoCamera(details));
        data.saveData();
    }

    /**
     * Names are collected in getGroupCameras order, so comparing with List.of also checks their
     * order.
     */
    private List<String> names(String group) {
        List<String> names = new ArrayList<>();
        for (EvoCamera cam : data.getGroupCameras(group))
            names.add(cam.getCamDetails().getName());
        return names;
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click runs any work the dialog's handler posted to the main looper
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportWritesTheCameraListAndSharesItThroughTheFileProvider() throws Exception {
        addCamera("Porch", "Cameras");
        // As on a device, the public Documents directory lies in the external storage (the
        // FileProvider's external-path root).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // A sharing activity accepting ACTION_SEND for any type is registered, so the share intent
        // resolves and is recorded as started.
        IntentFilter sharing = new IntentFilter(Intent.ACTION_SEND, "*/*");
        sharing.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, sharing);
        MainActivity main = startMain(null);

        main.exportCameraListSelected(null);

        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared URI is the provider's exports path, which maps to the exports file under the
        // Documents directory.
        assertEquals(Uri.parse("content://com.quabera.onvu360.provider/exports/exportData.oncam"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "exports/exportData.oncam");
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // The text is checked as a prefix plus a substring, so the exact spacing of the GROUPS and
        // CAMS keys is fixed while camera fields may vary.
        assertTrue(text, text.startsWith("{\"GROUPS\":[\"Cameras\"], \"CAMS\":[{") && text.contains("\"name\":\"Porch\""));
    }

    @Test
    public void openingAnOncamFileAppendsOrReplacesTheCameraList() throws Exception {
        File dir = Files.createTempDirectory("onvu360-import").toFile();
        File file = new File(dir, "cams.oncam");
        try {
            // The file declares two groups and one camera, "Shed", in "Garden".
            Files.write(file.toPath(), ("{\"GROUPS\":[\"Cameras\",\"Garden\"], \"CAMS\":[{\"name\":\"Shed\",\"group\":\"Garden\","
                    + "\"address\":\"192.0.2.8\",\"httpPort\":80,\"cam360\":true}]}").getBytes(StandardCharsets.UTF_8));
            addCamera("Porch", "Cameras");
            Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
            // The app is offered for file: links only, the ones that parseImportData reads.
            PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
            // Only the file: form of the intent resolves to MainActivity. The same intent with a
            // content: URI matches no activity.
            assertEquals(MainActivity.class.getName(), packages.resolveActivity(open, 0).activityInfo.name);
            Intent shared = new Intent(open).setDataAndType(Uri.parse("content://com.quabera.onvu360.provider/exports/exportData.oncam"), open.getType());
            assertTrue(packages.queryIntentActivities(shared, 0).isEmpty());

            // Starting an activity with the intent shows the import dialog. The positive button
            // appends, so "Porch" stays and "Shed" is added.
            Robolectric.buildActivity(MainActivity.class, open).setup();
            confirm(DialogInterface.BUTTON_POSITIVE);
            assertEquals(List.of("Porch"), names("Cameras"));
            assertEquals(List.of("Shed"), names("Garden"));

            Robolectric.buildActivity(MainActivity.class, open).setup();
            // The neutral button replaces the list: "Porch" is gone while both groups stay, and
            // "Shed" is imported again into "Garden".
            confirm(DialogInterface.BUTTON_NEUTRAL);
            assertEquals(List.of(), names("Cameras"));
            assertEquals(List.of("Shed"), names("Garden"));

            // A file without its GROUPS list replaces nothing.
            Files.write(file.toPath(), "{\"CAMS\":[{\"name\":\"Gate\",\"address\":\"192.0.2.9\"}]}".getBytes(StandardCharsets.UTF_8));
            Robolectric.buildActivity(MainActivity.class, open).setup();
            // With no GROUPS list the neutral choice leaves the groups and "Garden"'s cameras as
            // they were, and "Gate" is not added.
            confirm(DialogInterface.BUTTON_NEUTRAL);
            assertEquals(List.of("Cameras", "Garden"), data.getGroups(false));
            assertEquals(List.of("Shed"), names("Garden"));
        } finally {
            file.delete();
            dir.delete();
        }
    }

    @Test
    public void removeDownloadsDeletesTheDownloadedVideosOnly() throws Exception {
        MainActivity main = startMain(null);
        File files = main.getFilesDir();
        // Two video files and one text file. Only "notes.txt" may survive, so the match on the
        // .mp4 extension ignores case.
        Files.write(new File(files, "demo360.mp4").toPath(), new byte[10]);
        Files.write(new File(files, "rec_1.MP4").toPath(), new byte[10]);
        Files.write(new File(files, "notes.txt").toPath(), new byte[10]);

        main.removeDownloadsSelected(null);
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertArrayEquals(new String[] {"notes.txt"}, files.list());
    }

    @Test
    public void helpShowsTheOverlayForTheCameraTypeAndContactUsOpensTheBrowser() {
        data.refreshDemoCameras(List.of(demoCamera("Demo 360", "http://127.0.0.1:9/demo360.mp4")));
        MainActivity main = startMain(null);
        ImageView help = (ImageView) main.findViewById(R.id.help_image_view);

        // Before any camera is selected, help shows the one-eighty overlay.
        main.helpSelected(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.help_image_container).getVisibility());
        assertEquals(R.drawable.help_overlay_oneeighty, shadowOf(help.getDrawable()).getCreatedFromResId());

        clickCamera(main, 1, 0);
        // The demo's 360 view is set up 1 s after the tap. Its URL refuses, so the view may be
        // taken down again at once: the overlay follows the camera type that the set-up chose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The idle above covered the 1 s delay, so the overlay now follows the 360 type that the
        // demo's set-up chose.
        main.helpSelected(null);
        assertEquals(R.drawable.help_overlay_threesixty, shadowOf(help.getDrawable()).getCreatedFromResId());

        main.contactUsSelected(null);
        // Contact us starts an ACTION_VIEW intent whose data is the vendor's contact page.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.camera-vendor.example/contact-us/", browser.getDataString());
    }
}
