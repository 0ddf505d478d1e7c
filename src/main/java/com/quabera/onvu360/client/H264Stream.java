/*
 * Plays an H.264 stream or file through a native decoding context held in a direct ByteBuffer, and
 * draws the decoded frames on a dewarping GL view, a TextureView, or both. start sizes and
 * initialises that context and opens the input. It then runs a producer thread that keeps calling
 * ffmpegReceiveFrame and a consumer thread that, about every 50 ms, decodes, colour-converts,
 * copies and draws each changed frame. Both threads and the UI-thread callbacks share
 * mFfmpegContext, mWidth, mHeight and the layout fields. stop interrupts and joins the producer,
 * then the consumer, before releasing the context, and listener events are always posted to the
 * activity's UI thread.
 */
package com.quabera.onvu360.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.TextureView;

import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.interfaces.OnRTSPEventListener;
import com.quabera.onvu360.interfaces.Streamable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class H264Stream implements Streamable {

	private FrameConsumerThread mFrameConsumer;
	private FrameProducerThread mFrameProducer;
	
	private DewarperGLSurfaceView dewarperView;
	private TextureView textureView;
	
	private Activity activity;
	
	private OnRTSPEventListener mOnRTSPEventListener;

	private static String TAG = "H264Stream";
	
	/**
	 * Native decoder state, sized by ffmpegGetContextSize in start; null before start and after
	 * stop, which seek and the tick callback check for.
	 */
	private ByteBuffer mFfmpegContext;
	
	// height of the current decoded image
	private int mHeight;
	// width of the current decoded image
	private int mWidth;
	
	private boolean mIsStreaming;
	private float density;

	private float viewHeight;
	private float viewWidth;
	/**
	 * Set true by start and cleared by the consumer on the first frame drawn to the TextureView.
	 */
	private boolean initialViewAdjustmentNeeded;
	/**
	 * Built by setRect in pixels, that is, view units times density.
	 */
	private RectF dstRect;

	/**
	 * Filled by adjustAspectRatio: width and height of the fitted image in view units, and the
	 * centring offsets in pixels.
	 */
	private float scaledWidth, scaledHeight, scaledX,scaledY;

	// Scale used to draw the decoded Bitmap
	private float scaleX, scaleY;

	private Matrix matrix;

	private int orientation;

	static {
		System.loadLibrary("native-ffmpeg");
	}

	@Override
	protected void finalize() throws Throwable {
		Log.v(TAG, "finalize()");
		super.finalize();
	}

	private H264Stream() {

	}

	/**
	 * The listener is cast to Activity, so it must be the activity itself, or construction throws
	 * ClassCastException.
	 */
	public H264Stream(DewarperGLSurfaceView dewarperView, TextureView textureView, OnRTSPEventListener onRTSPEventListener) {
		this.dewarperView = dewarperView;
		this.textureView = textureView;
		this.mOnRTSPEventListener = onRTSPEventListener;
		this.activity = (Activity) mOnRTSPEventListener; //downcast
		matrix=new Matrix();
	}

	/**
	 * Fits the last decoded frame into viewWidth x viewHeight, keeps its aspect ratio, centres it,
	 * and installs the scale and offset in matrix on the TextureView. Needs a decoded frame first,
	 * because mWidth 0 makes the ratio infinite or NaN. Example: a 1920x1080 frame in a 400x800
	 * view gives a ratio of 0.5625; 800 > 225, so the fitted size is 400 x 225 and scaledY = (800
	 * - 225) / 2 = 287.5 before density.
	 */
	public void adjustAspectRatio() {

		float imgAspectRatio = (float)mHeight/(float)mWidth;

		if (viewHeight > (int)(viewWidth * imgAspectRatio)) {
			// limited by narrow width; restrict height
			scaledWidth = viewWidth;
			scaledHeight = viewWidth * imgAspectRatio;
		} else {
			// limited by short height; restrict width
			scaledHeight = viewHeight;
			scaledWidth = viewHeight / imgAspectRatio;
		}

		// The offsets are turned into pixels with density and 0.5f is added, while scaledWidth and
		// scaledHeight stay in view units.
		scaledX = (viewWidth - scaledWidth) / 2;
		scaledX *= density;
		scaledX += 0.5f;

		scaledY = (viewHeight - scaledHeight) / 2;
		scaledY *= density;
		scaledY += 0.5f;

		// setScale below replaces whatever getTransform loaded, so the final matrix holds only
		// this scale and translation.
		textureView.getTransform(matrix);
		// The scale is relative to the view, so in the example scaleX = 400 / 400 = 1 and scaleY =
		// 225 / 800 ≈ 0.28.
		scaleX = scaledWidth / viewWidth;
		scaleY = scaledHeight / viewHeight;

		matrix.setScale(scaleX, scaleY);
		matrix.postTranslate(scaledX, scaledY);

		textureView.setTransform(matrix);
		textureView.invalidate();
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

	public float getScaledX() {
		return scaledX;
	}

	public float getScaledY() {
		return scaledY;
	}

	public float getScaledWidth() {
		return scaledWidth;
	}

	public float getScaledHeight() {
		return scaledHeight;
	}

	public float getViewWidth() {
		return viewWidth;
	}

	public float getViewHeight() {
		return viewHeight;
	}

	/**
	 * Trigger seek operation on the current stream
	 * @param position Playback position
	 */
	public void seek(long position) {
		// A seek with no context (before start or after stop) is ignored.
		if (mFfmpegContext!= null) {
			ffmpegSeek(mFfmpegContext, position);
		}
	}

	/**
	 * @param width
	 * 			width to set to
	 * @param height
	 * 			height to set to
	 */
	public void setRect(float width, float height) {

		// density must already be set, since it defaults to 0 and would give an empty rectangle.
		this.dstRect = new RectF(0,0, width * density, height * density);

	}

	/**
	 * Sets view width
	 * @param viewWidth
	 */
	public void setViewWidth(float viewWidth) {
		this.viewWidth = viewWidth;
	}

	/**
	 * Sets view height
	 * @param viewHeight
	 */
	public void setViewHeight(float viewHeight) {
		this.viewHeight = viewHeight;
	}

	/**
	 * Specifies orientation of the view
	 * @param orientation
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Pixels per view unit; adjustAspectRatio, setRect and the fallback draw in the consumer all
	 * multiply by it.
	 */
	public void setDensity(float density) {
		this.density = density;
	}

	/* (non-Javadoc)
	 * @see com.quabera.onvu360.interfaces.Streamable#start(java.lang.String, boolean)
	 */
	@Override
	public void start(final String url, final boolean isFile) {
		Log.d(TAG, "start");
		Log.d(TAG, "--> " + url);
		
		// The buffer is allocated on the Java side with the size the native side reports, and
		// every native call below receives it.
		int size = ffmpegGetContextSize();
		mFfmpegContext = ByteBuffer.allocateDirect(size);
		
		this.initialViewAdjustmentNeeded = true;

		// A failed init is only logged here; the short-circuit test below then skips openInput and
		// takes the failure path.
		boolean initialised = ffmpegInit(mFfmpegContext);
		if (!initialised) {
			Log.e(TAG, "Failed to initialize Ffmpeg");
		}
		
		mFrameProducer = new FrameProducerThread(url, isFile);

		if (initialised && mFrameProducer.openInput()) {
			// The producer is started only after openInput succeeds; the consumer then reads from
			// the same context concurrently.
			mFrameProducer.start();

			mFrameConsumer = new FrameConsumerThread(isFile);
			mFrameConsumer.start();

			// notify android that the stream has started
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnRTSPEventListener.onCameraPlaying();
				}
			});
		} else {
			// notify android that the stream has failed to be started
			class DelayedResponse extends Thread implements Runnable {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mOnRTSPEventListener.onCameraFailed(500);
						}
					});
				} 
			}
			new DelayedResponse().start();
		}
	}

	/* (non-Javadoc)
	 * @see com.quabera.onvu360.interfaces.Streamable#stop()
	 */
	@Override
	public void stop() {
		
		// The producer goes first: it closes the input itself as its loop ends, and join waits for
		// that. The loop only checks for interruption between ffmpegReceiveFrame calls. The null
		// checks cover stop before start and after a failed open, when no consumer exists.
		if (mFrameProducer != null) {
			mFrameProducer.interrupt();
			try {
				mFrameProducer.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "mFrameProducer.join() exception: ", e);
			}
		}
		
		if (mFrameConsumer != null) {
			mFrameConsumer.interrupt();
			try {
				mFrameConsumer.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "mFrameConsumer.join() exception: ", e);
			}
		}
		
		// Released only after both threads have been joined; clearing the field makes seek and any
		// pending tick runnable skip the context.
		ffmpegRelease(mFfmpegContext);
		mFfmpegContext = null;
		
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mOnRTSPEventListener.onCameraStopped();
            }
	    });

		Log.d(TAG, "exit stop()");
	}
	
	
	/**
	 * Class that implements a thread to consume produced frames 
	 *
	 */
	public class FrameConsumerThread extends Thread implements Runnable {

		/**
		 * Reused across frames and reallocated only when the native length changes, which is also
		 * the only time mWidth and mHeight are re-read.
		 */
		private byte[] mPixelByteBuffer = null;

		private boolean isFile;
		
		public FrameConsumerThread(boolean isFile) {
			this.isFile = isFile;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {

			// do-while, so at least one decode pass runs even if the thread is interrupted right
			// after start.
			do {
				ffmpegDecodeFrame(mFfmpegContext);
				
				// The GL limit comes from the dewarper when there is one, 4096 otherwise, and 2048
				// when the dewarper reports -1; it goes to the colour converter with isTexture set
				// to 1 when a TextureView exists.
				int maxTextureSize;
				if (dewarperView != null) {
					maxTextureSize = dewarperView.getMaxTextureSize();
				} else {
					maxTextureSize = 4096;
				}
				
				if (maxTextureSize == -1) {
					// TODO handle error
					maxTextureSize = 2048;
				}

				int isTexture = textureView != null? 1 : 0;

				boolean bufferChanged = ffmpegColorConvertFrame(mFfmpegContext, maxTextureSize, isTexture);

				
				// Only a changed frame is copied and drawn; otherwise the loop just sleeps.
				if(bufferChanged) {
					// Posted for every changed frame, not only the first one after the producer's
					// buffering(true).
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mOnRTSPEventListener.onCameraBuffering(false);
						}
					});

					int length = ffmpegGetFramePixelBufferLength(mFfmpegContext);
		            if (length > 0) {
		            	if (mPixelByteBuffer == null || mPixelByteBuffer.length != length) {
		            		Log.d(TAG, "Allocating mPixelByteBuffer and mColors");
		            		mPixelByteBuffer = new byte[length];

							mWidth = ffmpegGetFrameWidth(mFfmpegContext);
							mHeight = ffmpegGetFrameHeight(mFfmpegContext);
		            	}

		            	ffmpegGetFramePixelBuffer(mFfmpegContext, mPixelByteBuffer);
		            }
				}

	    		if(bufferChanged) {
					Log.i(TAG, "Image bitmap size: " + mWidth + " x " + mHeight);
					
					if (dewarperView != null) {
						
						// If dewarper is ready
						if (dewarperView.ready) {						
							// A new direct buffer sized for 4 bytes per pixel is made per frame,
							// so the runnable queued to the GL thread keeps its own copy while the
							// next frame refills mPixelByteBuffer.
							final ByteBuffer mPixelBuffer  = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
							mPixelBuffer.put(mPixelByteBuffer);
							mPixelBuffer.position(0);
							
							// re-draw the view
							dewarperView.drawView();

							// The texture upload runs on the GL thread through queueEvent; clear()
							// then resets the buffer's position and limit.
							dewarperView.queueEvent(new Runnable() {
								@Override
								public void run() {
									dewarperView.setNewRGBTextureBuffer(mPixelBuffer, mWidth, mHeight);
									mPixelBuffer.clear();
								}
							});
						}
					}

					if(textureView != null) {
						if (initialViewAdjustmentNeeded)
							initialViewAdjustmentNeeded=false;

						// Big-endian reading turns each 4 bytes into one int with the first byte
						// as the highest, which is how createBitmap reads ARGB_8888 colours.
						IntBuffer imgbytesBuffer = ByteBuffer.wrap(mPixelByteBuffer).order(ByteOrder.BIG_ENDIAN).asIntBuffer();

						//put it into an array int[]
						int[] imgBytesArray = new int[imgbytesBuffer.remaining()];
						imgbytesBuffer.get(imgBytesArray);

						Bitmap b = Bitmap.createBitmap(imgBytesArray, mWidth, mHeight, Bitmap.Config.ARGB_8888);

						// lockCanvas is called from this consumer thread, and each successful lock
						// is paired with unlockCanvasAndPost.
						Canvas canvas = textureView.lockCanvas();

						// null while the view has no surface; the frame is then not drawn
						if (canvas != null) {
							if (mIsStreaming) {
								canvas.drawBitmap(b, matrix, new Paint());
							} else{
								// Fallback placement: the frame is fitted to the view width and
								// its bottom sits at viewHeight; with the 400x800 example, ftop =
								// 800 - 225 = 575.
								float imgAspectRatio = (float) mHeight / (float) mWidth;
								float ftop = 	viewHeight - viewWidth * imgAspectRatio;
								canvas.drawBitmap(b, new Rect(0, 0, mWidth,  mHeight), new RectF(0.5f, ftop, viewWidth * density, viewWidth * imgAspectRatio * density+ftop), new Paint());
							}
							textureView.unlockCanvasAndPost(canvas);
						}

					}
					
					// For files, each changed frame posts a tick with the current PTS, read later
					// on the UI thread; the null check covers a context released by stop before
					// the runnable runs.
					if (isFile) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mFfmpegContext != null && mOnRTSPEventListener != null) {
									long timestamp = ffmpegGetPTS(mFfmpegContext);
									mOnRTSPEventListener.onCameraTick(timestamp);
								}
							}
						});
					}
				}
			
				// The roughly 50 ms pause caps the loop near 20 passes a second. An interrupt
				// during sleep clears the flag, so it is set again to let the while condition end
				// the loop.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					this.interrupt();
				}
			
			} while (!this.isInterrupted());

			Log.d(TAG, "exit frameConsumerThread");
		}

	}
	
	/**
	 * Class that implements a thread to produce frames 
	 *
	 */
	public class FrameProducerThread extends Thread implements Runnable {
		
		private String mUrl;
		private boolean isFile;
		
		public FrameProducerThread(String url, boolean isFile) {
			mUrl = url;
			this.isFile = isFile;
		}

		/**
		 * Called on the starting thread before start(). For files, stream info is posted to the
		 * listener whatever the result, and its values are read from the context when the runnable
		 * runs.
		 */
		public boolean openInput() {
			boolean returnStatus;
			returnStatus = ffmpegOpenInput(mFfmpegContext, mUrl, isFile);
			Log.d(TAG, "ffmpegOpenInput returned " + returnStatus);

			if (isFile) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mOnRTSPEventListener.onCameraStreamInfo(ffmpegGetFrameRate(mFfmpegContext), ffmpegGetStartTime(mFfmpegContext), ffmpegGetDuration(mFfmpegContext));
					}
				});
			}
			return returnStatus;
		}

		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Buffering(true) is posted as the producer begins; the consumer posts
			// buffering(false) on each changed frame.
			activity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	mOnRTSPEventListener.onCameraBuffering(true);
			    }
			});

			// The return value of ffmpegReceiveFrame is not checked; only interruption ends the
			// loop.
			while (!this.isInterrupted()) {
				ffmpegReceiveFrame(mFfmpegContext);
			}

			ffmpegCloseInput(mFfmpegContext);
			Log.d(TAG, "exit FrameProducerThread");
		}
	}

	/**
	 * Every native method takes the context buffer made in start; the library comes from the
	 * static initialiser.
	 */
	private static native boolean ffmpegInit(ByteBuffer context);
	private static native boolean ffmpegOpenInput(ByteBuffer context, String url, boolean isFile);
	private static native int ffmpegGetContextSize();
	private static native boolean ffmpegColorConvertFrame(ByteBuffer context, int maxTextureSize, int isTexture);
	private static native int ffmpegGetFramePixelBufferLength(ByteBuffer context);
	private static native void ffmpegGetFramePixelBuffer(ByteBuffer context, byte[] pixels);
	private static native void ffmpegRelease(ByteBuffer context);
	private static native int ffmpegReceiveFrame(ByteBuffer context);
	private static native double ffmpegGetFrameRate(ByteBuffer context);
	private static native long ffmpegGetPTS(ByteBuffer context);
	private static native double ffmpegGetStartTime(ByteBuffer context);
	private static native double ffmpegGetDuration(ByteBuffer context);
	private static native int ffmpegGetFrameWidth(ByteBuffer context);
	private static native int ffmpegGetFrameHeight(ByteBuffer context);
	private static native void ffmpegDecodeFrame(ByteBuffer context);
	private static native void ffmpegSeek(ByteBuffer context, long position);
    private static native void ffmpegCloseInput(ByteBuffer context);
}
