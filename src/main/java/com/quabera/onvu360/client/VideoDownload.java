/*
 * Downloads one MP4 over HTTP into the app's private file storage and reports the outcome to a
 * listener. The constructor settles the address and, for cameras that are not demo cameras, a
 * Basic authorization value. download() runs execute() on a new thread, while calling execute()
 * directly blocks the caller. On HTTP 200 the body is copied in chunks to a file named after the
 * last path segment of the URL. The result reaches the listener through downloadComplete on the
 * thread that ran execute().
 */
package com.quabera.onvu360.client;

import android.content.Context;
import android.util.Log;

import com.quabera.onvu360.interfaces.OnVideoDownloadEventListener;
import com.quabera.onvu360.model.EvoCamera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Credentials;

public class VideoDownload
{
    private String              url;
    private String              fileName;
    private String              creds;
    private EvoCamera           camera;
    private Context             ctx;
    private OnVideoDownloadEventListener        delegate;

    public VideoDownload(Context ctx, EvoCamera camera, String url, OnVideoDownloadEventListener delegate)
    {
        // The camera's mp4 address is only the default: a non-null url argument set next replaces
        // it.
        if (camera != null)
            this.url = camera.getCamDetails().getMp4();

        if (url != null)
            this.url = url;

        // Demo cameras leave creds null, so execute() sends no Authorization header.
        if (camera != null && !camera.isDemoCam())
            creds = Credentials.basic(camera.getCamDetails().getUser(), camera.getCamDetails().getPass());
        this.ctx = ctx;
        this.camera   = camera;
        this.delegate = delegate;
    }

    public void download()
    {
        // The listener is therefore called on this new thread, not on the caller's.
        new Thread(new Runnable()
        {
            public void run()
            {
                execute();
            }
        }).start();
    }

    public void execute()
    {
        try
        {
            URL url1           = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();

            if (creds != null)
            {
                connection.addRequestProperty("Authorization", creds);
            }

            int    responseCode = connection.getResponseCode();

            // check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                int    contentLength = connection.getContentLength();
                InputStream inputStream;

                System.out.println("Content-Length = " + contentLength); // note the RAW Content-Length is in octets
                System.out.println("fileName = " + fileName);

                // opens input stream of the data for reading data
                inputStream = connection.getInputStream();

                // opens an output stream to save into file
                FileOutputStream outputStream;
                int slashIndex = url.lastIndexOf('/');

                fileName = url.substring(slashIndex + 1);

                // MODE_PRIVATE replaces any earlier file of the same name rather than appending.
                outputStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);

                int    bytesRead    = -1;
                // Only bytesRead bytes are written each pass, because a read may fill just part of
                // the 4096-byte buffer.
                byte[] buffer       = new byte[4096];

                try
                {
                    while ((bytesRead = inputStream.read(buffer)) != -1)
                        outputStream.write(buffer, 0, bytesRead);
                }
                finally
                {
                    // The finally block closes both streams even when the copy throws; that
                    // IOException then reaches the catch below.
                    outputStream.close();
                    inputStream.close();
                }

                System.out.println("File downloaded");

                // Success is reported only after the whole body is copied and both streams are
                // closed.
                if (delegate != null)
                    delegate.downloadComplete(true, this, camera);
            }
            else
            {
                System.out.println("No file to download. Server replied HTTP code: " + responseCode);

                if (delegate != null)
                    delegate.downloadComplete(false, this, camera);
            }

            // Only reached when no IOException was thrown.
            connection.disconnect();
        }
        catch (IOException e)
        {
            Log.e("", e.getLocalizedMessage(), e);

            // A file cut short is not kept, so it is not taken for a finished download.
            if (fileName != null)
                ctx.deleteFile(fileName);

            if (delegate != null)
                delegate.downloadComplete(false, this, camera);
        }
    }

	/**
	 * Stays null until execute() reaches the HTTP 200 branch.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The delegate is read when the result is reported, so a listener set before then receives it.
	 */
	public void setDelegate(OnVideoDownloadEventListener delegate)
	{
		this.delegate = delegate;
	}
}
