/*
 * Runs an MJPEG client on its own thread and passes each decoded frame's pixels to a dewarping GL
 * view, reporting playing, buffering and stopped events on the activity's UI thread. Callers run
 * configure, which sets credentials and the URL, and init, which sets the view, before startClient
 * launches the reader. stopClient only clears the running flag; the loop ends after the current
 * frame read, closes the client and reports stopped. Pixels travel in a direct buffer that the GL
 * thread clears once it has used it.
 */
package com.quabera.onvu360.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.interfaces.OnRTSPEventListener;
import com.quabera.onvu360.model.EvoCamera;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.ByteBuffer;

import okhttp3.Credentials;

public class MJPEGStream {


    private static final String TAG = "MJPEGStream";
    private Thread mjpegThread;
    private MJPEGClient client;
    private Activity activity;
    private EvoCamera camera;
    private URL url;
    private String auth;
    private DewarperGLSurfaceView dewarperView;
    /**
     * Reused only when its capacity matches and the GL thread has already cleared it.
     */
    private ByteBuffer mPixelBuffer = null;

    private OnRTSPEventListener mOnRTSPEventListener;
    /**
     * volatile because start and stop calls write it while the reader thread reads it.
     */
    private volatile boolean running;

    public MJPEGStream(Activity activity, OnRTSPEventListener listener){
        this.activity = activity;
        this.mOnRTSPEventListener = listener;
    }

    public void configure(final EvoCamera camera){
        this.camera=camera;

        // Credentials go in the Authorization header, and the same user and password are also
        // installed as the process-wide default Authenticator for auth challenges.
        auth = Credentials.basic(this.camera.getCamDetails().getUser(), this.camera.getCamDetails().getPass());
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(camera.getCamDetails().getUser(), camera.getCamDetails().getPass().toCharArray());
            }
        });

        try {
            url = new URL(this.camera.getMjpegStreamURL());
        } catch (MalformedURLException e) {
            // On a bad URL, url keeps its previous value; with none, connect catches the failure,
            // returns null and the reader reports stopped at once.
            running = false;
        }
    }

    Runnable reader = new Runnable(){
        @Override
        public void run() {

            // Connecting happens here on the reader thread, since Android forbids network access
            // on the UI thread.
            client = MJPEGClient.connect(url, auth);

            if(client != null ) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOnRTSPEventListener.onCameraPlaying();
                        mOnRTSPEventListener.onCameraBuffering(false);
                    }
                });

                // Any exception, including the end of the stream, clears running and ends the
                // loop.
                while (running) {
                    try {
                        final Bitmap bitmap = client.readMjpegFrame();
                        // A skipped or undecodable frame is passed over.
                        if (bitmap == null)
                            continue;
                        final int height = bitmap.getHeight();
                        final int width = bitmap.getWidth();
                        // Size for 4 bytes per pixel, the amount copyPixelsToBuffer writes for an
                        // ARGB_8888 bitmap.
                        int size = height * width * 4;

                        // A buffer that the GL thread has not yet taken and cleared is left to it,
                        // and this frame gets a new one.
                        if (mPixelBuffer == null || mPixelBuffer.capacity() != size || mPixelBuffer.position() != 0) {
                            Log.v(TAG, "Reallocating ByteBuffer");
                            mPixelBuffer = ByteBuffer.allocateDirect(size);
                        }
                        final ByteBuffer pixels = mPixelBuffer;
                        bitmap.copyPixelsToBuffer(pixels);

                        // drawView goes through the UI thread, and the texture upload goes through
                        // the GL thread.
                        if(dewarperView.ready) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dewarperView.drawView();
                                }
                            });
                            dewarperView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    dewarperView.setNewRGBTextureBuffer(pixels, width, height);
                                    // clear() sets the position back to 0, which lets the check
                                    // above reuse this buffer.
                                    pixels.clear();
                                }
                            });
                        } else {
                            Log.i("RTSPStream", "Dewarper not ready");
                            // When the view isn't ready the frame is dropped and the buffer is
                            // reset for reuse.
                            mPixelBuffer.clear();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        running = false;
                    }
                }
                try {
                    client.close();
                } catch (Exception ignored) {
                }
            }
            // Stopped is reported whether or not the connection succeeded.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRTSPEventListener.onCameraStopped();
                }
            });
            Log.d(TAG, "run finished");
        }
    };

    public void init(DewarperGLSurfaceView glSurfaceView){
        this.dewarperView = glSurfaceView;
    }

    /**
     * running is set before the thread starts so the loop is entered; configure and init must come
     * first.
     */
    public void startClient() {
        running=true;
        mjpegThread = new Thread(reader);
        mjpegThread.start();
    }
    
    /**
     * Returns at once without joining, so a blocked readMjpegFrame finishes before the loop sees
     * the flag.
     */
    public void stopClient() {
        running=false;
    }

}
