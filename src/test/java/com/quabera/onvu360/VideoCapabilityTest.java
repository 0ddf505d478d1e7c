package com.quabera.onvu360;

import static com.quabera.onvu360.AppTestSupport.addAvcDecoder;
import static com.quabera.onvu360.AppTestSupport.freshData;
import static com.quabera.onvu360.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.net.Uri;
import android.view.Surface;

import com.quabera.onvu360.Utils.VideoCapabilityTester;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/** Job 18: the eight raw clips decoded in turn, results stored, recommendation shown. */
@RunWith(RobolectricTestRunner.class)
public class VideoCapabilityTest {

    private static final String[] CLIPS = {"test_360_10mp", "test_360_9_6mp", "test_360_4mp", "test_360_2mp",
            "test_pano_5_9mp", "test_pano_4_5mp", "test_pano_2_6mp", "test_720p"};
    private static final String[] KEYS = {"10MP_SUPPORTED", "9MP_SUPPORTED", "4MP_SUPPORTED", "2MP_SUPPORTED",
            "5MP_PANO_SUPPORTED", "4MP_PANO_SUPPORTED", "2MP_PANO_SUPPORTED", "1MP_SUPPORTED"};

    private Application app;

    @Before
    public void setUp() throws Exception {
        freshData();
        app = RuntimeEnvironment.getApplication();
        addAvcDecoder();
    }

    /**
     * The device's extractor reads each raw clip as one track: H.264, or for the refused clip a
     * format whose decoder refuses it after a moment, as a device's decoder refuses a stream too
     * large for it.
     */
    private void registerClips(String refused) throws Exception {
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                throw new IllegalArgumentException("unsupported size");
            }
        }));
        for (String clip : CLIPS) {
            int id = app.getResources().getIdentifier(clip, "raw", app.getPackageName());
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
            MediaFormat format = MediaFormat.createVideoFormat(clip.equals(refused) ? "video/hevc" : "video/avc", 320, 240);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), format, app.getResources().openRawResource(id).readAllBytes());
        }
    }

    @Test
    public void firstStartTestsTheClipsStoresTheResultsAndShowsTheRecommendation() throws Exception {
        registerClips(null);
        StartTest.launch();

        waitUntil("the recommendation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recommended"));
        assertEquals("Recommended maximum stream resolution: 360° 10.1 Megapixel, 180° 5.9 Megapixel", ShadowToast.getTextOfLatestToast());
        SharedPreferences results = app.getSharedPreferences("PREFERENCES", 0);
        for (String key : KEYS)
            assertTrue(key, results.getBoolean(key, false));
    }

    @Test
    public void aClipThatCannotBeDecodedFailsItsTestAndLowersTheRecommendation() throws Exception {
        registerClips("test_360_10mp");
        AtomicReference<String> response = new AtomicReference<>();

        new VideoCapabilityTester(app).runTests((success, max360, max180) -> response.set(success + " " + max360 + " / " + max180));

        waitUntil("the test response", () -> response.get() != null);
        assertEquals("false 9.6 Megapixel / 5.9 Megapixel", response.get());
        assertFalse(app.getSharedPreferences("PREFERENCES", 0).getBoolean("10MP_SUPPORTED", true));
    }
}
