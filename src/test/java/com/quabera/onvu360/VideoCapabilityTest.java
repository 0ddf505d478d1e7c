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
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Job 18: the eight raw clips decoded in turn, results stored, recommendation shown. */
@RunWith(RobolectricTestRunner.class)
public class VideoCapabilityTest {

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
     * The device's H.264 decoder for the raw clips (read by DeviceMediaExtractor): one that refuses
     * at configure a stream of more pixels than refused, after a moment as a device's does, and
     * throws while decoding one of more pixels than failing.
     */
    private static void addDecoder(long refused, long failing) {
        AtomicLong pixels = new AtomicLong();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (pixels.get() > failing)
                    throw new IllegalStateException("decoder error");
                out.put(new byte[1024]);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                pixels.set((long) format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT));
                if (pixels.get() > refused) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                    throw new IllegalArgumentException("unsupported size");
                }
            }
        }));
    }

    /** Runs the eight tests as the launcher does after the first start, and returns the response. */
    private String runTests() {
        AtomicReference<String> response = new AtomicReference<>();
        new VideoCapabilityTester(app).runTests((success, max360, max180) -> response.set(success + " " + max360 + " / " + max180));
        waitUntil("the test response", () -> response.get() != null);
        return response.get();
    }

    @Test
    public void firstStartTestsTheClipsStoresTheResultsAndShowsTheRecommendation() throws Exception {
        StartTest.launch();

        assertEquals("Recommended maximum stream resolution: 360° 10.1 Megapixel, 180° 5.9 Megapixel", ShadowToast.getTextOfLatestToast());
        SharedPreferences results = app.getSharedPreferences("PREFERENCES", 0);
        for (String key : KEYS)
            assertTrue(key, results.getBoolean(key, false));
    }

    @Test
    public void aClipThatCannotBeDecodedFailsItsTestAndLowersTheRecommendation() {
        // Only the 10.1 Megapixel clip (3184 x 3184) is refused.
        addDecoder(10_000_000, Long.MAX_VALUE);

        assertEquals("false 9.6 Megapixel / 5.9 Megapixel", runTests());
        assertFalse(app.getSharedPreferences("PREFERENCES", 0).getBoolean("10MP_SUPPORTED", true));
    }

    @Test
    public void clipsWhoseDecodingFailsAreStoredAsUnsupported() {
        // Decoding fails over 5 Megapixels: the 10.1 and 9.6 Megapixel 360 clips and the 5.9 Megapixel panorama.
        addDecoder(Long.MAX_VALUE, 5_000_000);

        assertEquals("false 4 Megapixel / 4.52 Megapixel", runTests());
        SharedPreferences results = app.getSharedPreferences("PREFERENCES", 0);
        for (String key : KEYS)
            assertEquals(key, !List.of("10MP_SUPPORTED", "9MP_SUPPORTED", "5MP_PANO_SUPPORTED").contains(key), results.getBoolean(key, false));
    }

    @Test
    public void aClipWithAnAudioTrackBeforeItsVideoTrackGetsOneResultFromItsVideo() {
        // The 720p clip (the last test) as a file with an audio track first; its video has eight samples.
        DataSource clip = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.test_720p), null);
        ShadowMediaExtractor.addTrack(clip, MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[1]);
        ShadowMediaExtractor.addTrack(clip, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[8 * 512 * 1024]);

        assertEquals("true 10.1 Megapixel / 5.9 Megapixel", runTests());
    }
}
