package com.quabera.onvu360;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import okhttp3.HttpUrl;
import standin.CameraStandIn;
import standin.WebApiStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, not a test: the camera and web API stand-ins on loopback, the
 * launcher under Robolectric, then what the first screen shows, printed. Run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        CameraStandIn camera = new CameraStandIn("EVO-12", "admin", "admin");
        camera.start(0, 0);
        // The device's H.264 decoder, for the launcher's video capability test.
        AppTestSupport.addAvcDecoder();
        WebApiStandIn api = new WebApiStandIn(camera.httpPort(), camera.rtspPort(), "admin", "admin");
        api.start(HttpUrl.parse(RuntimeEnvironment.getApplication().getString(R.string.api_config_url)).port());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();

        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(launcher).getNextStartedActivity();
            Thread.sleep(50);
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Until the first start's video capability test has shown its recommendation.
        for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recommended"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "");
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        api.stop();
        camera.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
