/*
 * Checks the raw test clips for each CLIPS row. It asserts that the R.raw constant equals the
 * pinned number and opens that raw resource. It then finds the first "avc1" bytes after "stsd" and
 * compares the width and height stored there with the row. The 16-bit values are read big-endian
 * from byte offsets 28 to 31 past the match.
 */
package com.quabera.onvu360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /**
     * VideoCapabilityTester plays "android.resource://<package>/<R.raw id>": each id must keep its
     * number and be the raw clip of the size its comment names. Rows: R id, number, width, height.
     */
    private static final int[][] CLIPS = {
            { R.raw.test_360_9_6mp, 2131492864, 3104, 3104 },
            { R.raw.test_360_10mp, 2131492865, 3184, 3184 },
            { R.raw.test_pano_2_6mp, 2131492866, 2560, 1024 },
            { R.raw.test_pano_4_5mp, 2131492867, 3072, 1472 },
            { R.raw.test_pano_5_9mp, 2131492868, 3840, 1536 },
            { R.raw.test_720p, 2131492869, 1280, 720 },
            { R.raw.test_360_2mp, 2131492870, 1408, 1408 },
            { R.raw.test_360_4mp, 2131492871, 2000, 2000 },
    };

    @Test
    public void testClipsHaveTheNumbersTheCapabilityTesterPlays() throws IOException {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int[] clip : CLIPS) {
            // If the resources are renumbered, this fails before any bytes are read.
            assertEquals(clip[1], clip[0]);
            byte[] mp4 = resources.openRawResource(clip[1]).readAllBytes();
            // The H.264 sample entry in the sample table: "avc1", 24 bytes, then 16-bit width and
            // height.
            int at = indexOf(mp4, "avc1".getBytes("US-ASCII"), indexOf(mp4, "stsd".getBytes("US-ASCII"), 0));
            // The resource entry name is the failure message, so a missing sample entry names the
            // clip it belongs to.
            assertTrue(resources.getResourceEntryName(clip[1]), at > 0);
            // For example, bytes 0x0C and 0x20 give (12 << 8) | 32 = 3104. Masking with 0xff stops
            // a byte above 0x7F from turning negative.
            assertEquals(clip[2], ((mp4[at + 28] & 0xff) << 8) | (mp4[at + 29] & 0xff));
            assertEquals(clip[3], ((mp4[at + 30] & 0xff) << 8) | (mp4[at + 31] & 0xff));
        }
    }

    /**
     * A plain linear search that returns the first start index of part at or after from, or -1
     * when there is none. The clamp to 0 lets a -1 result from an earlier search be passed back in
     * as from.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
