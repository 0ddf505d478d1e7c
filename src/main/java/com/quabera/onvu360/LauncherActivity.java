/*
 * Loads the remote configuration on a background thread: the JSON is fetched with APIClient.get,
 * parsed by Gson into Config, and used to refresh and save the demo cameras and then to load the
 * welcome messages. After that, whether the fetch worked or threw, MainActivity is started on the
 * UI thread and this activity finishes. The video test starts first and runs on its own, apart
 * from the fetch; the VideoTested preference is written only when the tester reports back, so a
 * test cut short before then runs again at the next launch.
 */
package com.quabera.onvu360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quabera.onvu360.Utils.VideoCapabilityTester;
import com.quabera.onvu360.api.APIClient;
import com.quabera.onvu360.data.DataController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Start screen. Fetches the configuration (demo cameras and welcome messages) off the main thread,
 * then opens MainActivity; when the fetch fails MainActivity opens with the stored data. Once per
 * install it also starts the video capability test.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";

    /** The configuration document of the web API. */
    private static class Config {
        /**
         * Gson fills these by matching the JSON keys to the field names; a missing key leaves its
         * field null, and that null is passed on unchanged.
         */
        List<Map<String, String>> demoCameras;
        Map<String, ArrayList<Map<String, String>>> messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runVideoTestOnce();

        final Context ctx = getApplicationContext();
        final String url = getString(R.string.api_config_url);
        final String auth = getString(R.string.api_authorization);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, including a null result from fromJson for an empty body,
                    // lands in the catch below, so MainActivity still opens.
                    Config config = new Gson().fromJson(APIClient.get(HttpUrl.parse(url), auth), Config.class);
                    DataController data = DataController.getInstance(ctx);
                    data.refreshDemoCameras(config.demoCameras);
                    // Saved before the messages are parsed, so the demo cameras stay stored even
                    // if parseWelcomeMessages throws.
                    data.saveData();
                    data.parseWelcomeMessages(config.messages);
                } catch (Exception e) {
                    Log.e(TAG, "Configuration not loaded: " + e, e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                        // Ends the launcher, so Back from MainActivity does not return here.
                        finish();
                    }
                });
            }
        }).start();
    }

    private void runVideoTestOnce() {
        final Context ctx = getApplicationContext();
        final SharedPreferences preferences = getSharedPreferences("com.quabera.onvu360", MODE_PRIVATE);
        if (preferences.getBoolean("VideoTested", false))
            return;
        // Results arrive on a decoder thread; the recommendation is shown from the main looper.
        new VideoCapabilityTester(ctx).runTests(new VideoCapabilityTester.TestResponse() {
            @Override
            public void OnTestResponse(boolean bSuccess, final String max360Resolution, final String max180Resolution) {
                // Set whatever bSuccess is, so a failed test is not repeated either.
                preferences.edit().putBoolean("VideoTested", true).apply();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "Recommended maximum stream resolution: 360° " + max360Resolution
                                + ", 180° " + max180Resolution, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
