package com.quabera.onvu360.Utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quabera.onvu360.R;
import com.quabera.onvu360.client.VideoTester;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.interfaces.OnVideoTestEventListener;

/**
 * Class used to run tests to determine video capabilities of the android device it is running on
 */

public class VideoCapabilityTester implements OnVideoTestEventListener
{
    /**
     * bSuccess is true only if all eight tests passed. The resolutions are the best passing 360
     * and 180 labels, or "Unknown".
     */
    public interface TestResponse {
        void OnTestResponse(boolean bSuccess, String max360Resolution, String max180Resolution);
    }

    private Context ctx;
    private VideoTester tester;
    private int testCount;
    private TestResponse callback;
    private String max180Res = null;
    private String max360Res = null;
    /**
     * Count of passed tests, compared with 8 once the last result arrives.
     */
    private int testSuccess;

    private static final String TAG = "VideoCapabilityTester";

    public VideoCapabilityTester(Context context ) {
        ctx = context;
    }

    /**
     * Tests run one at a time. Each result arrives in testResult, which starts the next test, so
     * this returns before any result.
     */
    public void runTests(TestResponse listener) {
        callback = listener;
        Uri video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_360_10mp);
        // Play a 10MP 360 video and recommend 10MP 360
        if ( tester != null ) {
            tester = null;
        }
        tester = new VideoTester(this, ctx, video) ;
        tester.test();
        // testCount names the test whose result comes next. Case n records result n and starts
        // test n+1.
        testCount = 1;
    }

    // Called with the result of each test video playback; records it and starts the next test.
    // After the last test the results are reported to the TestResponse callback.
    @Override
    public void testResult(boolean bResult)
    {
        Log.d(TAG, "test result " + testCount + " = " + bResult);
        Uri video;
        if (tester != null) tester = null;

        if (bResult )  ++testSuccess;
        // Within each group the tests go from highest to lowest resolution. The first pass sets
        // the maximum, and the null checks keep later, lower passes from overwriting it. If test 1
        // fails and tests 2 and 3 pass, max360Res is "9.6 Megapixel".
        switch( testCount ) {
            // 10 Megapixel 360 video was the highest resolution we tested ... we can get no higher than this
            case 1:
                // Every result is stored under its own key, pass or fail.
                DataController.getInstance(ctx).setVideoCapability("10MP_SUPPORTED",bResult);
                // Play a 9.6MP 360 video and recommend 9.6MP 360
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_360_9_6mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 2;
                // No null check is needed here because this is the first 360 test.
                if ( bResult ) max360Res = "10.1 Megapixel";
                break;
            case 2:
                DataController.getInstance(ctx).setVideoCapability("9MP_SUPPORTED",bResult);
                // Play a 4MP 360 video and recommend 4MP 360
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_360_4mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 3;
                if ( bResult && max360Res == null ) max360Res = "9.6 Megapixel";
                break;
            case 3:
                DataController.getInstance(ctx).setVideoCapability("4MP_SUPPORTED",bResult);
                // Play a 2MP 360 video and recommend 2MP 360
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_360_2mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 4 ;
                if ( bResult && max360Res == null ) max360Res = "4 Megapixel";
                break;
            case 4:
                DataController.getInstance(ctx).setVideoCapability("2MP_SUPPORTED",bResult);
                // Play a 5.9MP Pano video and recommend 5.9MP 180
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_pano_5_9mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 5;
                if ( bResult && max360Res == null ) max360Res = "2 Megapixel";
                break;
            case 5:
                DataController.getInstance(ctx).setVideoCapability("5MP_PANO_SUPPORTED",bResult);
                // Play a 4.5MP Pano video and recommend 4.5MP 180
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_pano_4_5mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 6;
                // This is the first 180 test, so a pass sets max180Res unconditionally.
                if ( bResult ) max180Res = "5.9 Megapixel";
                break;
            case 6:
                DataController.getInstance(ctx).setVideoCapability("4MP_PANO_SUPPORTED",bResult);
                // Play a 2.6MP Pano video and recommend 2.6MP 180
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_pano_2_6mp);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 7;
                if ( bResult && max180Res == null ) max180Res = "4.52 Megapixel";
                break;
            case 7:
                DataController.getInstance(ctx).setVideoCapability("2MP_PANO_SUPPORTED",bResult);
                // Play a 720P video and recommend 1MP 360
                video = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.test_720p);
                tester = new VideoTester(this, ctx, video) ;
                tester.test();
                testCount = 8;
                if ( bResult && max180Res == null ) max180Res = "2.6 Megapixel";
                break;
            // The eighth and last result lands here, with testCount at 8.
            default:
                // If we get a pass at a 720P video (1MP Pano) and we were not already successful at a
                // higher 360 resolution, recommend 1MP 360
                if ( bResult && max360Res == null) max360Res = "1 Megapixel";
                DataController.getInstance(ctx).setVideoCapability("1MP_SUPPORTED",bResult);

                // Handle degenerate cases. All or some tests failed.
                if ( max360Res == null ) max360Res = "Unknown";
                if ( max180Res == null ) max180Res = "Unknown";

                // Success only if all eight tests passed
                if ( testSuccess == 8) {
                    callback.OnTestResponse(true, max360Res, max180Res);
                } else {
                    callback.OnTestResponse(false,max360Res, max180Res);
                }

                break;

        }
    }
}
