/*
 * Sends GET requests to the web API over OkHttp, with an optional Authorization value. The request
 * is either blocking, returning the body as a string, or queued with the caller's Callback. Each
 * call builds its request and a new client. The client has 10 s connect and 30 s read timeouts
 * normally, or 20 s and 300 s for long-running calls. An authenticator built from the same value
 * handles 401 challenges.
 */
package com.quabera.onvu360.api;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Methods for calling the ONVU360 web API.
 */

public class APIClient
{
    public static final String TAG = "APIClient";

    public static String get(HttpUrl url,@Nullable final String customHeaderValue) throws IOException {
        Log.v(TAG, "Calling the GET API with url : " + url);

        Request request = request(url, customHeaderValue);
        OkHttpClient client = getClient(customHeaderValue);

        // execute() blocks the calling thread until the response arrives, or throws IOException on
        // a timeout or network error, so this must not run on the main thread.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            Log.e(TAG, "Error code : " + response.code());
        }
        Log.v(TAG, "GET successfully ended");


        // A non-successful status is only logged; its body is still read and returned. string()
        // reads the whole body into memory and closes it.
        return response.body().string();
    }

    public static void getAsync(HttpUrl url,@Nullable final String customHeaderValue, Callback responseCallback) throws IOException {
        Log.v(TAG, "Calling the GET API with url : " + url);

        Request request = request(url, customHeaderValue);
        OkHttpClient client = getClient(customHeaderValue);

        // enqueue returns at once. OkHttp then calls onResponse or onFailure on its own worker
        // thread, not the main thread.
        client.newCall(request).enqueue(responseCallback);
    }

    public static void getAsyncLongRunning(HttpUrl url,@Nullable final String customHeaderValue, Callback responseCallback) throws IOException {
        Log.v(TAG, "Calling the GET API with url : " + url);

        Request request = request(url, customHeaderValue);
        OkHttpClient client = getLongRunningClient(customHeaderValue);

        client.newCall(request).enqueue(responseCallback);
    }

    /** The GET request for url, carrying the Authorization value when there is one. */
    private static Request request(HttpUrl url, @Nullable String customHeaderValue) {
        Request.Builder builder = new Request.Builder().url(url);
        if (customHeaderValue != null)
            builder.addHeader("Authorization", customHeaderValue);
        return builder.build();
    }

    private static Authenticator authenticator(@Nullable final String customHeaderValue) {
        return new Authenticator() {
            @Nullable
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                // OkHttp calls this on a 401 challenge. A request that already carried the
                // Authorization value (or none to send) was refused: null hands back the 401
                // response instead of retrying the same value.
                if (customHeaderValue == null || response.request().header("Authorization") != null)
                    return null;
                // Copies the refused request with the Authorization header set, replacing any
                // existing one, for OkHttp to send again.
                return response.request().newBuilder()
                        .header("Authorization",customHeaderValue)
                        .build();
            }
        };
    }

    /**
     * A fresh client per call means no connection pool or dispatcher is shared between requests.
     */
    private static OkHttpClient getClient(@Nullable final String customHeaderValue){
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .authenticator(authenticator(customHeaderValue))
                .build();
    }

    /**
     * Same as getClient but waits up to 20 s to connect and 300 s on each read, for calls the
     * server may take minutes to answer.
     */
    private static OkHttpClient getLongRunningClient(@Nullable final String customHeaderValue){
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(300,TimeUnit.SECONDS)
                .authenticator(authenticator(customHeaderValue))
                .build();
    }
}
