/*
 * Plays the video track of an MP4, from a file in the app's files directory or from a URL, using
 * MediaExtractor and MediaCodec. Frames either render straight to the TextureView's surface or are
 * copied as YUV planes into a DewarperGLSurfaceView. init() opens the source on a loading thread
 * and then starts videoDecoder on its own thread. Callers steer that thread only through the
 * volatile flags paused, stopping, restarting and running. seek() makes the decoder leave its loop
 * with running still true, so cleanup calls init() again, which seeks before decoding restarts.
 */
package com.quabera.onvu360.client;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.MainActivity;
import com.quabera.onvu360.interfaces.OnVideoPlayerEventListener;
import com.quabera.onvu360.model.YUVFrame;

import java.io.File;
import java.nio.ByteBuffer;

// ---------------------------------------------------------------------------------------
//
// Handles playback of mp4 video files in real time
//
// ---------------------------------------------------------------------------------------
public class VideoPlayer
{
    private static final String TAG = "VideoPlayer";
    /**
     * Timeout for the dequeue calls, which MediaCodec takes in microseconds, so each wait is at
     * most 1 ms.
     */
    private static final int TIMEOUT = 1000;

    /**
     * Chooses whether videoFile or mp4URL is the source; the constructor sets only one of them.
     */
    private boolean            isFile;
    private boolean            useDewarper;
    private File               videoFile;
    private int                videoWidth;
    private int                videoHeight;
    /**
     * Read from the track format, or 10 when unreadable; it sets the time spent on each frame.
     */
    private int                frameRate;
    private int				   videoColourFormat;
    private int                orientation;
    /**
     * Microseconds, from KEY_DURATION; 0 when the track gives none.
     */
    private long               duration;
    /**
     * Target in microseconds, applied by init() when restarting is set.
     */
    private long               seek;
    private float              density;
    private float              viewWidth;
    private float              viewHeight;
    private float              scaledWidth;
    private float              scaledHeight;
    private float              scaledX;
    private float              scaledY;
    private float              scaleX;
    private float              scaleY;
    /**
     * Written by caller threads and read by the decoder thread, hence volatile.
     */
    private volatile boolean   stopping;
    private volatile boolean   running;
    private volatile boolean   restarting;
    private volatile boolean   paused;
    private String             mp4URL;
    private Thread 			   videoThread;
    private Thread             loadingThread;
    private MediaCodec 		   videoCodec;
    private MediaExtractor     videoExtractor;
    private Surface            surface;
    private MainActivity       activity;
    private TextureView        textureView;
    private DewarperGLSurfaceView dewarperView;
    private OnVideoPlayerEventListener delegate;

	/**
	 * Each pass queues one extracted sample when an input buffer is free, polls once for output,
	 * paces the frame, then advances the extractor past a queued sample. The loop ends on stop, end
	 * of stream, error, or restart.
	 */
	Runnable videoDecoder = new Runnable()
	{
		public void run()
		{
			MediaCodec.BufferInfo bufferInfo        = new MediaCodec.BufferInfo();
			// The output array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED, since its old
			// indexes no longer hold.
			ByteBuffer[]          videoInputBuffers = videoCodec.getInputBuffers();
			ByteBuffer[]          videoOutputBuffers= videoCodec.getOutputBuffers();

			// Set here rather than in init(), so isRunning() is false until the decoder thread has
			// started.
			running = true;

			while (running)
			{
				try
				{
					// ignore frames while paused
					if( paused )
					{
						Log.d(TAG,"Pause loop");
						// a little stall
						try
						{
							// While paused nothing is dequeued or advanced, so playback resumes at
							// the same sample once play() or seek() clears the flag.
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						continue;
					}

					long startTime = System.currentTimeMillis();
					int inputBufIndex = videoCodec.dequeueInputBuffer(TIMEOUT);

					// see if we're stopping the thread but we still do the pump loop
					if(stopping )
					{
						// With running false the cleanup below reports videoStopped instead of
						// calling init() again.
						running = false;
						continue;
					}

					if (!restarting)
					{
						// A pass without a free input buffer queues nothing but still polls the output, so
						// decoded frames drain and give their input buffers back.
						int sampleSize = (inputBufIndex >= 0) ? videoExtractor.readSampleData(videoInputBuffers[inputBufIndex], 0) : 0;

						// readSampleData returns -1 at end of stream; a pass with no free input
						// buffer gets 0 and carries on.
						if (sampleSize != -1)
						{
							if (inputBufIndex >= 0)
								videoCodec.queueInputBuffer(inputBufIndex,
										0,
										sampleSize,
										videoExtractor.getSampleTime(),
										videoExtractor.getSampleFlags());

							int outputBufIndex = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);

							switch (outputBufIndex)
							{
								case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
									// Indexes from the old array are invalid after this event.
									videoOutputBuffers = videoCodec.getOutputBuffers();
									break;

								case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
									MediaFormat format = videoCodec.getOutputFormat();

									try
									{
										// The size and colour format read here are what YUVFrame
										// uses; a missing key leaves the earlier values in place.
										videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
										videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
										videoColourFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
									}
									catch (Exception ex)
									{
										Log.d("", ex.getMessage());
									}

									if (!useDewarper)
									{
										// adjustAspectRatio changes the TextureView, so it is
										// posted to the UI thread.
										activity.runOnUiThread(new Runnable()
										{
											public void run()
											{
												adjustAspectRatio();
											}
										});
									}

									Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + format);
									Log.d(TAG, "videoWidth = " + videoWidth);
									Log.d(TAG, "videoHeight = " + videoHeight);
									break;

								case MediaCodec.INFO_TRY_AGAIN_LATER:
									Log.d(TAG, "INFO_TRY_AGAIN_LATER");
									break;

								default:
									// Only surface playback renders on release; the dewarper path
									// reads the bytes itself and releases without rendering.
									boolean doRender = !useDewarper;
									long timeToWait = 0;

									// specified frame rate, use that
									if (frameRate > 0)
										timeToWait = 1000 / frameRate;
										// note this is a hacky way to get the presentation time stamp
									else
										timeToWait = (bufferInfo.presentationTimeUs / 1000);

									if (useDewarper)
									{
										try
										{
											// Position and limit narrow the buffer to the decoded
											// bytes, offset to offset + size, before YUVFrame
											// reads it.
											ByteBuffer outputBufs = videoOutputBuffers[outputBufIndex];
											outputBufs.position(bufferInfo.offset);
											outputBufs.limit(bufferInfo.offset + bufferInfo.size);
											final YUVFrame frame = new YUVFrame(outputBufs, videoWidth, videoHeight, videoColourFormat);

											// Until the dewarper is ready, frames are skipped but
											// still paced and released.
											if (dewarperView.ready)
											{
												// The upload is queued to run on the view's GL
												// thread, which is why the frame is held in a final
												// local.
												dewarperView.queueEvent(new Runnable()
												{
													public void run()
													{
                                                            dewarperView.setNewYUVTextureBufferWithType(
                                                                    DewarperGLSurfaceView.OG_PixelFormat.OG_PIX_FMT_YUV420P,
                                                                    frame.getW(),
                                                                    frame.getH(),
                                                                    frame.getyPlane(),
                                                                    frame.getYStride(),
                                                                    frame.getuPlane(),
                                                                    frame.getUStride(),
                                                                    frame.getvPlane(),
                                                                    frame.getVStride());
													}
												});

												dewarperView.drawView();
											}
										}
										catch (Exception ex)
										{
											Log.d(TAG, ex.getLocalizedMessage());
										}

										// if already dewarping, subtract the time against our casting time
										long endTime = System.currentTimeMillis();

										// Time spent since startTime comes off the budget: with 40
										// ms per frame and 15 ms spent, the thread sleeps 25 ms;
										// if more than 40 ms were spent it does not sleep.
										timeToWait = timeToWait - (endTime - startTime);

										if (timeToWait > 0)
										{
											try
											{
												Thread.sleep(timeToWait);
											}
											catch (InterruptedException e)
											{
												e.printStackTrace();
											}
										}
									}
									// direct video playback is more efficient, so just sleep a little
									else if (timeToWait  > 10)
									{
										try
										{
											// Surface playback does not count elapsed time and
											// sleeps 10 ms less than the frame interval, e.g. 30
											// ms at 25 fps, and not at all at 100 fps or more.
											Thread.sleep(timeToWait - 10);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
									}

									if (delegate != null)
										delegate.videoTick(videoExtractor.getSampleTime());

									videoCodec.releaseOutputBuffer(outputBufIndex, doRender);

									break;
							}

							try
							{
								// Advancing only after a sample was queued means a pass without a
								// free input buffer skips no sample.
								if (inputBufIndex >= 0)
									videoExtractor.advance();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								running = false;
							}
						}
						// pump loop has detected end of file
						else
						{
							running = false;
						}
					}
					// restarting: leave the loop while still running so the player re-initialises
					else
					{
						// Leaving with running still true makes the cleanup below call init()
						// again.
						break;
					}
				}
				catch (Exception ex)
				{
					// Any exception in a pass reports failure and ends the loop with no restart.
					if (delegate != null)
						delegate.videoFailed(isFile);

					running = false;
				}
			}

			// clean up
			try
			{
				if (videoCodec != null)
				{
					// videoCodec is set to null so a later stop() with running false skips the
					// released codec.
					videoCodec.stop();
					videoCodec.release();
					videoCodec = null;
				}

				if (videoExtractor != null)
					videoExtractor.release();

				if (surface != null)
					surface.release();
			}
			catch (Exception ex)
			{
				// A cleanup failure clears running, so a pending restart is dropped and
				// videoStopped is reported instead.
				running = false;
				Log.e(TAG, ex.getMessage(), ex);
			}

			// Both flags are reset so the next stop() is not ignored and the next run does not
			// start paused.
			stopping = false;
			paused   = false;

			if (running)
			{
				Log.d(TAG, "Start next loop");
				// Cleared before init() so that, until the new decoder thread sets it, isRunning()
				// is false and stop() takes its direct-release branch.
				running = false;
				init();
			}
			else
			{
				Log.d(TAG, "Video stopped");
				running = false;

				if (delegate != null)
				    delegate.videoStopped();
			}
		}
	};

    /**
     * With isFile, mp4URL is a file name resolved in getFilesDir(), the directory
     * Context.openFileOutput writes to.
     */
    public VideoPlayer(MainActivity activity, DewarperGLSurfaceView dewarperView, TextureView textureView, String mp4URL, boolean isFile, boolean useDewarper)
    {
        this.activity      = activity;
        this.dewarperView  = dewarperView;
        this.textureView   = textureView;
        this.useDewarper   = useDewarper;
        this.isFile        = isFile;
        this.running       = false;

        if (isFile)
            videoFile = new File(activity.getApplicationContext().getFilesDir(), mp4URL);
        else
            this.mp4URL = mp4URL;
    }

    public boolean isPaused() {
		return paused;
    }

    /**
     * Unlike pause() and play(), this changes the flag without notifying the listener.
     */
    public void setPaused(boolean paused) {
		this.paused = paused;
    }

    public int getVideoWidth() {
		return videoWidth;
    }

    public int getVideoHeight() {
		return videoHeight;
    }
    
    public int getFrameRate() {
		return frameRate;
    }

    public long getDuration() {
		return duration;
    }

    public boolean isUseDewarper() {
		return useDewarper;
    }

    public boolean isFile() {
		return isFile;
    }

    public File getVideoFile() {
		return videoFile;
    }

    public String getmp4URL() {
		return mp4URL;
    }

    public boolean isRunning() {
		return running;
    }

    public void setDelegate(OnVideoPlayerEventListener delegate) {
		this.delegate = delegate;
    }

    public void setViewWidth(float viewWidth) {
		this.viewWidth = viewWidth;
    }

    public void setViewHeight(float viewHeight) {
		this.viewHeight = viewHeight;
    }

    public void setOrientation(int orientation) {
		this.orientation = orientation;
    }

     public void setDensity(float density) {
		this.density = density;
    }

    public float getScaledX() {
		return scaledX;
    }

    public void setScaledX(float scaledX)
    {
		this.scaledX = scaledX;
    }

    public float getScaledY() {
		return scaledY;
    }

    public void setScaledY(float scaledY) {
		this.scaledY = scaledY;
    }

    public float getViewWidth() {
		return viewWidth;
    }

    public float getViewHeight() {
		return viewHeight;
    }

    public float getScaleX() {
		return scaleX;
    }

    public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
    }

    public float getScaleY() {
		return scaleY;
    }

    public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
    }

    public float getScaledWidth() {

		return scaledWidth;
    }

    public void setScaledWidth(float scaledWidth) {

		this.scaledWidth = scaledWidth;
    }

    public float getScaledHeight() {

		return scaledHeight;
    }

    public void setScaledHeight(float scaledHeight) {

		this.scaledHeight = scaledHeight;
    }

	// ---------------------------------------------------------------------------------------
	// Adjust aspect ratio based on phone in landscape or portrait mode
	// ---------------------------------------------------------------------------------------
	public void adjustAspectRatio()
	{
		float newHeight;
		float newWidth;

		// only the texture view playback is scaled here
		if( !useDewarper )
		{
			float aspectRatio = (float) videoHeight / videoWidth;

			Log.d(TAG, "Video Width = " + videoWidth);
			Log.d(TAG, "Video Height = " + videoHeight);
			Log.d(TAG, "View Width = " + viewWidth);
			Log.d(TAG, "View Height = " + viewHeight);
			Log.d(TAG, "Orientation = " + orientation);
			Log.d(TAG, "Aspect ratio = " + aspectRatio);

			// using width
			if (viewHeight > (int) (viewWidth * aspectRatio))
			{
				newHeight = viewWidth * aspectRatio;
				newWidth = viewWidth;
			}
			// using height
			else
			{
				newHeight = viewHeight;
				newWidth = viewHeight / aspectRatio;
			}

			scaledHeight = newHeight;
			scaledWidth = newWidth;

			Log.d(TAG, "New Width = " + newWidth);
			Log.d(TAG, "New Height = " + newHeight);

			scaledX = ((viewWidth - newWidth) / 2);
			scaledY = ((viewHeight - newHeight) / 2);

			scaledX = (scaledX * density) + 0.5f;
			scaledY = (scaledY * density) + 0.5f;

			Log.d(TAG, "DX = " + scaledX);
			Log.d(TAG, "DY = " + scaledY);

			Matrix matrix = new Matrix();

			if (textureView != null)
			{
				textureView.getTransform(matrix);

				scaleX = newWidth / viewWidth;
				scaleY = newHeight / viewHeight;

				matrix.setScale(scaleX, scaleY);
				matrix.postTranslate(scaledX, scaledY);

				textureView.setTransform(matrix);
				textureView.invalidate();
			}
		}
	}

	/**
	 * Runs on a loading thread: it opens the source, picks a track whose MIME type starts with
	 * video, builds and starts a decoder for it and then starts videoDecoder.
	 */
	public void init()
	{
		loadingThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					videoExtractor = new MediaExtractor();

					if( isFile )
						videoExtractor.setDataSource(videoFile.getAbsolutePath());
					else
						videoExtractor.setDataSource(mp4URL);

					// find video track
					int trackCount = videoExtractor.getTrackCount();
					boolean foundVideo = false;

					// deselect all tracks
					for (int i = 0; i < trackCount; ++i)
						videoExtractor.unselectTrack(i);

					// look for video track
					for (int i = 0; i < trackCount; ++i)
					{
						MediaFormat format = videoExtractor.getTrackFormat(i);

						Log.d(TAG, "Media format : "+format);

						String mime = format.getString(MediaFormat.KEY_MIME);

						if (mime != null && mime.startsWith("video"))
						{
							try
							{
								videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
								videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
								// A stream without a duration keeps 0, so its frame rate is still read.
								duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
								// If KEY_FRAME_RATE is missing, getInteger throws and frameRate
								// falls back to 10, while the width and height already read are
								// kept.
								frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
							}
							// if for some reason the media format doesn't have those values set, assume some defaults
							catch (Exception ex)
							{
								frameRate = 10;
							}

							Log.d(TAG, "videoWidth = " + videoWidth);
							Log.d(TAG, "videoHeight = " + videoHeight);
							Log.d(TAG, "frameRate = " + frameRate);
							Log.d(TAG, "duration = " + duration);

							if (delegate != null)
								delegate.videoReady();

							videoExtractor.selectTrack(i);

							// A restart after seek() goes on from the sync frame at or before seek.
							if (restarting)
							{
								// Decoding must start on a sync frame: a seek to 5,000,000 µs with
								// sync frames every 2 s resumes at 4,000,000 µs. Clearing
								// restarting here keeps the new loop from breaking at once.
								videoExtractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
								restarting = false;
							}

							videoCodec = MediaCodec.createDecoderByType(mime);

							Log.d("", "format : "+format);

							// With no surface the decoder hands back readable output buffers for
							// YUVFrame; surface playback needs the TextureView's SurfaceTexture to
							// exist already.
							if( useDewarper )
                                videoCodec.configure(format, null, null, 0);
							else
							{
								surface = new Surface(textureView.getSurfaceTexture());
								videoCodec.configure(format, surface, null, 0);
							}

							videoCodec.start();

							videoThread = new Thread(videoDecoder);

							videoThread.start();

							if (delegate != null)
								delegate.videoPlaying();

							foundVideo = true;
						}
					}

					// could not find a video stream
					if (!foundVideo)
					{
						if (delegate != null)
							delegate.videoFailed(isFile);
					}
				}
				catch (Exception ex)
				{
					if (delegate != null)
						delegate.videoFailed(isFile);
				}
			}
		});

		loadingThread.start();
	}

	public void pause()
	{
		paused = true;

		if (delegate != null)
		    delegate.videoPaused();
	}

	/**
	 * Only clears the pause; it does not start a player that has stopped.
	 */
	public void play()
	{
		paused = false;

		if (delegate != null)
			delegate.videoPlaying();

	}

	/**
	 * restarting makes the decoder thread leave its loop, and init() then reopens the source at
	 * seek (microseconds, the unit of getSampleTime()).
	 */
	public void seek(int position)
	{
		// position is an int of microseconds, so the furthest target is about 35.8 minutes. The
		// flags act only while the decoder loop runs, and paused is cleared so a paused loop
		// reaches the restart check.
		paused     = false;
		seek       = position;
		restarting = true;
	}

	public void stop()
	{
	    Log.d(TAG,"stop()");
		try
		{
      Log.d(TAG,"running = "+running);
      Log.d(TAG,"stopping = "+stopping);
			// already stopping
			if (stopping)
				return;

			// A running decoder is only asked to stop, and its own cleanup releases the codec and
			// reports videoStopped. Otherwise the codec and extractor are released here, on the
			// caller's thread.
			if (running)
			{
				restarting = false;
				paused = false;
				stopping = true;
			}
			else
			{
				if (videoCodec != null)
				{
					videoCodec.stop();
					videoCodec.release();
				}

				if (videoExtractor != null)
					videoExtractor.release();

				if (delegate != null)
					delegate.videoStopped();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"VideoPlayer Stop: ", e);
		}
	}
}
