/*
 * Runs the app's single viewing screen: a left drawer lists stored cameras, a right drawer lists
 * the chosen camera's SD-card recordings, and the centre frame holds a DewarperGLSurfaceView for
 * 360 sources or a TextureView for 180 sources. Choosing something new stops the current source
 * and records the next wish in cameraRequested or recordingRequested; the stop callbacks
 * (onCameraStopped, videoStopped) then remove the video layer and start what was requested, so the
 * required order is stop, wait for the callback, start. Live cameras go through connect and
 * cameraReady, and 180 streams also wait for onSurfaceTextureAvailable. Recordings go through
 * getRecordingStream, recordingReady, a VideoDownload and then a VideoPlayer on the downloaded
 * file. The streaming flags, the selected camera and recording, and the stream objects are shared
 * by all these callbacks, and many of them post their view work with runOnUiThread.
 */
package com.quabera.onvu360;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.quabera.ogsdk.DewarperGLSurfaceView;
import com.quabera.onvu360.Utils.DewarperGestureListener;
import com.quabera.onvu360.Utils.Evo180GestureListener;
import com.quabera.onvu360.Utils.ShakeGestureListener;
import com.quabera.onvu360.client.FisheyeRTSPStream;
import com.quabera.onvu360.client.H264Stream;
import com.quabera.onvu360.client.MJPEGStream;
import com.quabera.onvu360.client.RTSPStream;
import com.quabera.onvu360.client.VideoDownload;
import com.quabera.onvu360.client.VideoPlayer;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.interfaces.OnRTSPEventListener;
import com.quabera.onvu360.interfaces.OnVideoDownloadEventListener;
import com.quabera.onvu360.interfaces.OnVideoPlayerEventListener;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCamera.EvoType;
import com.quabera.onvu360.model.EvoRecording;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One instance receives every asynchronous result: stream clients, the camera, TextureView surface
 * events, downloads, the video player and swipe refresh. All of them read and write the same
 * flags. A change to one stop or start path usually needs the matching change in the others:
 * onCameraStopped, videoStopped, exitRecording, selectCamera and selectRecording.
 */
public class MainActivity extends AppCompatActivity implements OnRTSPEventListener, EvoCamera.EvoCameraDelegate, TextureView.SurfaceTextureListener, OnVideoDownloadEventListener, OnVideoPlayerEventListener, SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "MainActivity";

    /**
     * Live-video clients. cameraReady creates fisheye RTSP or MJPEG for 360 sources, and
     * onSurfaceTextureAvailable creates RTSPStream for 180 sources. Every stop path calls stop on
     * whichever client is non-null. onCameraStopped then drops the RTSP, fisheye and H264
     * references.
     */
    private RTSPStream rtspStream;
    private H264Stream h264Stream;
    private FisheyeRTSPStream fisheyeRtspStream;
    private MJPEGStream mjpegStream;
    /**
     * The camera picked in selectCamera from DataController's group list. The camera, download and
     * player callbacks that follow read it, and so does the recording navigation.
     */
    private EvoCamera camera;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Plays demo clips (setupDemoCam, onSurfaceTextureAvailable) and downloaded recordings
     * (downloadComplete). videoStopped clears it after removing its delegate, so a non-null value
     * means a player object is still held.
     */
    private VideoPlayer videoPlayer;
    private RecordingListAdapter recordingListAdapter;
    private CameraListAdapter cameraListAdapter;
    private SensorManager sensorManager;
    /**
     * Created only when the device reports an accelerometer. onResume registers it and onPause
     * unregisters it, so shakes are ignored while the activity is paused.
     */
    private ShakeGestureListener shakeListener;

    private ImageView loadingView;
    private LinearLayout recordingControlsContainer;
    private Sensor accelerometer;
    /**
     * The recording chosen in selectRecording. Its file name is passed to getRecordingStream, and
     * for non-demo cameras its start date becomes the on-screen title in the player and stream
     * callbacks.
     */
    private EvoRecording recording;
    private ImageButton btnVCam1Delete, btnVCam2Delete, btnVCam3Delete, btnVCam4Delete;
    /**
     * Screen size in density-independent units (pixels divided by density). It is recomputed in
     * onConfigurationChanged and handed to every stream and player for aspect fitting.
     */
    private float screenWidth, screenHeight;
    private FrameLayout helpImageContainer;
    private FrameLayout savedPansPopUp;
    private FrameLayout settingsPopUp;
    private RelativeLayout scrubberContainer;
    private SeekBar recordingScrubberBar;
    private TextView runTimeTextView, totalTimeTextView;
    /**
     * recordingReady stores this URL so that onSurfaceTextureAvailable can start the download for
     * a 180 recording once the TextureView has a surface.
     */
    private String recordingURL, vCamName;
    private DrawerLayout drawerContainerLayout;
    private ExpandableListView recordingListView, cameraListView;
    private LinearLayout drawerMenuLeft, drawerMenuRight;
    /**
     * VCam entries, each a map with NAME, PAN, TILT, ROLL and ZOOM. cameraReady replaces the list
     * from the camera's details, and the list is written back on every add or delete. Position in
     * the list is the index carried by the VCam button tags.
     */
    private ArrayList<Map<String,Object>> savedPans = new ArrayList<>();
    private Button helpButton, contactUsButton, settingsButton, recordingsButton, savedPansButton, menuButton;
    private TextureView textureView;
    private ImageView helpImageView;
    /**
     * dewarperGestures turns touches on the dewarper into pan, tilt and zoom through detector.
     * evo180Gestures handles pinch and drag on the TextureView by rewriting its transform matrix;
     * see initGestureListeners.
     */
    private DewarperGestureListener dewarperGestures;
    private Evo180GestureListener evo180Gestures;
    private FrameLayout dewarperFrame;
    private GestureDetectorCompat detector;
    private TextView camNameTextView;
    /**
     * Current Configuration orientation. It is forwarded to each stream or player before it starts
     * and again on rotation.
     */
    private int orientation;

    /**
     * Dewarper position captured when createVcam opens its dialog, then stored by saveVCam once a
     * name is entered.
     */
    private double vCamPan, vCamTilt, vCamRoll, vCamZoom;
    /**
     * viewsAlreadyClosed flips on each closeAllViews call. cameraStreaming and recordingStreaming
     * say which kind of source is live. useFFMPEG routes seeks and ticks to h264Stream.
     * downloadingVideo lets only one VideoDownload run at a time.
     */
    private boolean viewsAlreadyClosed = true, viewingRecording, useFFMPEG = false, cameraStreaming, recordingStreaming, downloadingVideo;
    private boolean savedPansIsOpen = false, settingsIsOpen = false;
    /**
     * recordingRequested and cameraRequested name what to start once the current source reports
     * that it stopped. loadingRequested and loadingRecording gate the swipe refresh.
     * eraseRequested and formatRequested make recordingsLoaded re-query the card after a delay.
     */
    private boolean recordingRequested, cameraRequested, isThreeSixty = false, loadingRequested, loadingRecording, eraseRequested, formatRequested;
    /**
     * The selected camera position lets onResume reselect the same camera. The recording position
     * drives previousRecording and nextRecording. touchEventFingerCount holds the pointer count
     * seen on the dewarper's previous touch event.
     */
    private int selectedCameraGroupIndex, touchEventFingerCount, selectedCameraIndex,selectedRecordingGroupIndex, selectedRecordingIndex;
    /**
     * scaledRight and scaledBottom are computed in onScaleEvent and then used as drag limits in
     * onDragEvent. Both are in pixels and are negative when the zoomed image is larger than the
     * view.
     */
    private float density, scaledRight, scaledBottom;
    private TextView savedPansEmptyLabel, sdCardGBIndicatorTextView, sdCardIndicatorTextView, sdCardPercentageIndicatorTextView;
    private Button btnVCam1, btnVCam2, btnVCam3, btnVCam4, playPauseButton;
    private Button formatSDCardButton, eraseSDCardButton;
    /**
     * Created by addVideoLayer and set to null by removeVideoLayer. The shake, VCam and buffering
     * code check it for null before using it.
     */
    private DewarperGLSurfaceView dewarperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        Realm.init(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent whose data string ends in "oncam" is treated as a camera-list import.
        // "Append" passes true to parseImportData, "Replace" passes false, and "Cancel" does
        // nothing. The list adapter is created later in onCreate, so the null check only matters
        // if a button is tapped before it exists.
        if(Intent.ACTION_VIEW.equalsIgnoreCase(action)){
            final String dataString = intent.getDataString();
            if(dataString.endsWith("oncam")){
              AlertDialog.Builder dataImportBuilder = new AlertDialog.Builder(this);
                dataImportBuilder.setTitle("Import date");
                dataImportBuilder.setMessage("Camera import file selected. Do you want to import the data?");
                dataImportBuilder.setPositiveButton("Append", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DataController.getInstance(MainActivity.this.getApplicationContext()).parseImportData(dataString, true);
                                if(cameraListAdapter != null)
                                    cameraListAdapter.notifyDataSetChanged();

                            }
                        });
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNeutralButton("Replace", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataController.getInstance(MainActivity.this.getApplicationContext()).parseImportData(dataString, false);
                        if(cameraListAdapter != null)
                            cameraListAdapter.notifyDataSetChanged();
                    }
                }).show();
            }
        }

        // The gesture listeners must exist before addVideoLayer attaches them to a new dewarper or
        // texture view.
        initGestureListeners();

        dewarperFrame = (FrameLayout) findViewById(R.id.dewarperFrame);
        // A touch on the frame toggles the pop-ups and the fading menu buttons. Returning false
        // leaves the event unconsumed.
        dewarperFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeAllViews();
                return false;
            }
        });

        camNameTextView = (TextView) findViewById(R.id.cam_name_text_view);
        drawerContainerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With a transparent scrim and a locked-closed mode, the drawers open only through
        // openLeftMenu and openRightMenu, never by an edge swipe.
        drawerContainerLayout.setScrimColor(0x00000000);
        drawerContainerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerMenuLeft = (LinearLayout) findViewById(R.id.left_drawer);
        drawerMenuRight = (LinearLayout) findViewById(R.id.right_drawer);

        savedPansPopUp = (FrameLayout) findViewById(R.id.saved_pans_popup);
        savedPansPopUp.setVisibility(View.GONE);

        settingsPopUp = (FrameLayout) findViewById(R.id.settings_popup);
        settingsPopUp.setVisibility(View.GONE);

        helpButton = (Button) findViewById(R.id.help_button);

        helpImageContainer = (FrameLayout) findViewById(R.id.help_image_container);
        helpImageContainer.setVisibility(View.GONE);
        // The help overlay hides on any touch and consumes that touch, so nothing underneath
        // reacts to it.
        helpImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                helpImageContainer.setVisibility(View.GONE);
                return true;
            }

        });
        helpImageView = (ImageView) findViewById(R.id.help_image_view);

        contactUsButton = (Button) findViewById(R.id.contact_us_button);
        menuButton = (Button) findViewById(R.id.menu_button);
        settingsButton = (Button) findViewById(R.id.settings_button);
        recordingsButton = (Button) findViewById(R.id.sd_card_button);
        savedPansButton = (Button) findViewById(R.id.saved_pans_button);

        btnVCam1 = (Button) findViewById(R.id.vcam1);
        btnVCam2 = (Button) findViewById(R.id.vcam2);
        btnVCam3 = (Button) findViewById(R.id.vcam3);
        btnVCam4 = (Button) findViewById(R.id.vcam4);

        btnVCam1Delete = (ImageButton) findViewById(R.id.vcam1Delete);
        btnVCam2Delete = (ImageButton) findViewById(R.id.vcam2Delete);
        btnVCam3Delete = (ImageButton) findViewById(R.id.vcam3Delete);
        btnVCam4Delete = (ImageButton) findViewById(R.id.vcam4Delete);

        loadingView = (ImageView) findViewById(R.id.loadingView);
        // The loading spinner is an animated GIF loaded by Glide. Its visibility is then toggled
        // by the stream and player callbacks.
        Glide.with(this).asGif().load(R.drawable.loadingspinner).into(loadingView);

        SharedPreferences preferences = getSharedPreferences("com.quabera.onvu360", MODE_PRIVATE);
        // 0 - for private mode
        int install = preferences.getInt("FirstInstall", 0);
        if(install == 0){

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("FirstInstall", 1).apply();
            DataController.getInstance(getApplicationContext()).setFirstLaunch(true);
        }
        else{
            DataController.getInstance(getApplicationContext()).setFirstLaunch(false);
        }

        // The first-install message takes priority over the welcome message. The welcome message
        // shows once and is then suppressed through setAlreadyShownWelcome. Both go through
        // showToast, which repeats a short toast to fill the stated duration.
        if(DataController.getInstance(getApplicationContext()).isFirstLaunch()){
            DataController.getInstance(getApplicationContext()).setFirstLaunch(false);
            showToast(DataController.getInstance(getApplicationContext()).getFirstInstallMessage());
        }else if(!DataController.getInstance(getApplicationContext()).isAlreadyShownWelcome()){
            showToast(DataController.getInstance(getApplicationContext()).getOpenAppMessage());
            DataController.getInstance(getApplicationContext()).setAlreadyShownWelcome(true);
        }

        // This flag is cleared here and set by the first onResume. Only resumes after that show
        // the return-to-app message.
        DataController.getInstance(getApplicationContext()).setCameFromBackground(false);

        cameraListAdapter = new CameraListAdapter(MainActivity.this, MainActivity.this);
        cameraListView = (ExpandableListView) findViewById(R.id.camera_expandable_list);
        cameraListView.setAdapter(cameraListAdapter);
        // Groups that already contain cameras start expanded, and empty groups stay collapsed.
        for(int i=0; i < cameraListAdapter.getGroupCount(); i++){
            if(cameraListAdapter.getChildrenCount(i) > 0)
                cameraListView.expandGroup(i);
        }

        // Picking a camera closes the left drawer and hands over to selectCamera, which stops any
        // current source before connecting. Returning true marks the click as handled.
        cameraListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                drawerContainerLayout.closeDrawer(drawerMenuLeft);
                return selectCamera(groupPosition, childPosition);
            }
        });

        recordingListView = (ExpandableListView) findViewById(R.id.recordings_expandable_list);
        // Picking a recording closes the right drawer and hands over to selectRecording, which
        // also works out which section list the child index refers to.
        recordingListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                drawerContainerLayout.closeDrawer(drawerMenuRight);
                return selectRecording(groupPosition, childPosition);
            }
        });

        recordingListAdapter = new RecordingListAdapter(MainActivity.this, getApplicationContext());
        // The list starts in its loading state until sdCardReady or recordingsLoaded clears it.
        recordingListAdapter.setLoadingRecordings(true);
        recordingListView.setAdapter(recordingListAdapter);
        for(int i=0; i < recordingListAdapter.getGroupCount(); i++){
            recordingListView.expandGroup(i);
        }

        sdCardIndicatorTextView = (TextView) findViewById(R.id.sd_card_indicator_text_view);
        formatSDCardButton = (Button) findViewById(R.id.format_sd_card_button);
        eraseSDCardButton = (Button) findViewById(R.id.erase_sd_card_button);
        sdCardGBIndicatorTextView  = (TextView) findViewById(R.id.sd_card_gb_indicator_text_view);
        sdCardPercentageIndicatorTextView = (TextView) findViewById(R.id.sd_card_percent_indicator_text_view);

        savedPansEmptyLabel = (TextView) findViewById(R.id.saved_pans_empty_label);
        // savedPans is still the empty initial list here, so the empty label shows.
        // updateVCamButtonsVisibility takes over once a camera is ready.
        if(savedPans.isEmpty())
            savedPansEmptyLabel.setVisibility(View.VISIBLE);
        else
            savedPansEmptyLabel.setVisibility(View.GONE);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        scrubberContainer = (RelativeLayout) findViewById(R.id.scrubber_container);
        recordingControlsContainer = (LinearLayout) findViewById(R.id.recording_controls_containers);
        recordingScrubberBar = (SeekBar) findViewById(R.id.recording_scrubber_bar);
        runTimeTextView = (TextView) findViewById(R.id.run_time_text_view);
        totalTimeTextView = (TextView) findViewById(R.id.total_time_text_view);
        playPauseButton = (Button) findViewById(R.id.play_pause_button);
        recordingScrubberBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The position from the latest user-driven change. Only this value is sent to the
            // player when the drag ends.
            private int seek;
            private boolean isUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // isUser keeps the fromUser flag of the latest progress change, whether that
                // change came from a finger or from videoTick or onCameraTick.
                isUser = fromUser;
                if(isUser)
                    seek = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(isUser && videoPlayer != null){
                    videoPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks go to h264Stream when useFFMPEG is set and to videoPlayer otherwise. The
                // value is the scrubber's own progress, in the units its max was set in by
                // videoReady or onCameraStreamInfo.
                if(isUser){
                    if(useFFMPEG){
                        if(h264Stream != null)
                            h264Stream.seek(seek);
                    } else {
                        if(videoPlayer != null)
                            videoPlayer.seek(seek);
                    }
                }
            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                shakeListener = new ShakeGestureListener();
                // A shake returns the dewarped view to its default position and redraws it. Only
                // the 360 layer reacts; a 180 TextureView is unaffected.
                shakeListener.setOnShakeListener(new ShakeGestureListener.OnShakeGestureListener() {
                    @Override
                    public void shakeEvent() {
                        if(dewarperView != null){
                            dewarperView.goToDefaultPosition();
                            dewarperView.drawView();
                        }
                    }
                });

            }
        }

        // Sizes are kept in dp. For example, 1080 pixels at density 2.625 gives about 411.4.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels/dm.density;
        screenHeight = dm.heightPixels/dm.density;
        orientation = getResources().getConfiguration().orientation;

        // The camera list opens on launch, because nothing plays until a camera is chosen.
        openLeftMenu(null);
    }

    @Override
    protected void onPause() {
         // Remove the shake listener and stop any running streams.
        sensorManager.unregisterListener(shakeListener);
        // Both requests are cleared so that the stop callbacks triggered below start nothing while
        // paused. cameraStreaming is left set, and onResume uses it to reconnect the same camera.
        cameraRequested = false;
        recordingRequested = false;
        if(cameraStreaming){
            if(fisheyeRtspStream != null)
                fisheyeRtspStream.stopClient();
            if(rtspStream != null)
                rtspStream.stopClient();
            if(videoPlayer != null)
                videoPlayer.stop();
            if(h264Stream != null)
                h264Stream.stop();
            if(mjpegStream != null)
                mjpegStream.stopClient();
            // Polling by the camera is cancelled along with its streams, so no status work
            // continues in the background.
            camera.cancelPoll();
        }
        if(recordingStreaming){
            if(videoPlayer != null)
                videoPlayer.stop();
        }
        // The video view is removed. The next cameraReady, recordingReady or demo setup adds a
        // fresh one.
        removeVideoLayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-register the shake listener.
        sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

        // Returning from CameraDetailsActivity only refreshes the list. Any other resume either
        // shows the return-to-app message (when an earlier resume already set cameFromBackground)
        // or, on the first resume after onCreate, just sets that flag.
        if(!DataController.getInstance(getApplicationContext()).isCameFromCameraDetails()){
            if(DataController.getInstance(getApplicationContext()).isCameFromBackground()){
                showToast(DataController.getInstance(getApplicationContext()).getReturnToAppMessage());
            }else{
                DataController.getInstance(getApplicationContext()).setCameFromBackground(true);
            }

        }else{
            if(cameraListAdapter != null){
                cameraListAdapter.notifyDataSetChanged();
                Log.d(TAG, "cameraListAdapter.notifyDataSetChanged()");
            }
        }

        if(cameraListAdapter != null){
            cameraListAdapter.notifyDataSetChanged();
            Log.d(TAG, "cameraListAdapter.notifyDataSetChanged()");
        }

        // cameraStreaming is cleared first so that selectCamera skips its stop branch and connects
        // straight away. The streams were already stopped in onPause, so no stop callback is
        // needed before reconnecting.
        if(cameraStreaming && DataController.getInstance(getApplicationContext()).isCameFromBackground()){
            cameraRequested = false;
            recordingRequested = false;
            cameraStreaming = false;
            selectCamera(selectedCameraGroupIndex, selectedCameraIndex);
        }

        // Cleared so the next resume is treated as an ordinary one unless addNewCam sets it again.
        DataController.getInstance(getApplicationContext()).setCameFromCameraDetails(false);
    }

    @Override
    public void onBackPressed() {
        // Stops sources the same way onPause does, and also detaches the camera delegate.
        // moveTaskToBack then hides the task without finishing this activity, so its fields
        // survive.
        cameraRequested = false;
        recordingRequested = false;
        if(cameraStreaming){
            if(fisheyeRtspStream != null)
                fisheyeRtspStream.stopClient();
            if(rtspStream != null)
                rtspStream.stopClient();
            if(videoPlayer != null)
                videoPlayer.stop();
            if(h264Stream != null)
                h264Stream.stop();
            if(mjpegStream != null)
                mjpegStream.stopClient();
            if(camera != null){
                camera.cancelPoll();
                camera.setDelegate(null);
            }
        }
        if(recordingStreaming){
            if(videoPlayer != null)
                videoPlayer.stop();
        }

        removeVideoLayer();

        moveTaskToBack(true);
    }

    //stuff for orientation changes, if required...
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are recomputed in dp and pushed to the live RTSP stream and player.
        // adjustAspectRatio then refits the picture to the new orientation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels/dm.density;
        screenHeight = dm.heightPixels/dm.density;

        orientation = newConfig.orientation;

        if(rtspStream != null){
            rtspStream.setOrientation(orientation);
            rtspStream.setViewWidth(screenWidth);
            rtspStream.setViewHeight(screenHeight);
            rtspStream.adjustAspectRatio();
        }
        if(videoPlayer != null){
            videoPlayer.setOrientation(orientation);
            videoPlayer.setViewWidth(screenWidth);
            videoPlayer.setViewHeight(screenHeight);
            videoPlayer.adjustAspectRatio();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with request code 1, the code addNewCam uses, is handled. The group is
        // found by its name among getGroups(false), and selecting the camera also starts its
        // stream.
        switch(resultCode) {
            case RESULT_OK:
                if (requestCode == 1) {
                    String groupName = data.getStringExtra("cameraGroup");
                    int cameraIndex = data.getIntExtra("cameraIndex", -1);

                    int groupIndex = DataController.getInstance(getApplicationContext()).getGroups(false).indexOf(groupName);
                    if(cameraIndex != -1){
                        selectCamera(groupIndex, cameraIndex);

                    }
                }
                break;
        }
    }

    public void stopCamsIfRunning(){
        //stop any streams that might be running and destroy the data
        if(cameraStreaming){
            cameraRequested = true;
            recordingRequested = false;

            if(fisheyeRtspStream != null)
                fisheyeRtspStream.stopClient();
            if(rtspStream != null)
                rtspStream.stopClient();
            if(videoPlayer != null)
                videoPlayer.stop();
            if(h264Stream != null)
                h264Stream.stop();
            if(mjpegStream != null)
                mjpegStream.stopClient();
            cameraStreaming = false;
            camera.cancelPoll();
            camera.setDelegate(null);
        }
    }

    public void addNewCam(View v){
        stopCamsIfRunning();

        // Marking the trip makes onResume only refresh the list and skip the return message. The
        // outcome arrives in onActivityResult under request code 1.
        DataController.getInstance(getApplicationContext()).setCameFromCameraDetails(true);
        Intent intent = new Intent(getBaseContext(), CameraDetailsActivity.class);
        intent.putExtra("newCam", true);
        startActivityForResult(intent, 1);
    }

    public void deleteCamGroup(final View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Group");
        builder.setMessage("Are you sure you want to delete the group. Any cameras in this group will be moved to the 'Cameras' group");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view's tag holds the group name. saveData persists the change before
                        // the list is redrawn.
                        DataController.getInstance(getApplicationContext()).deleteGroup((String) v.getTag());
                        // Save the data.
                        DataController.getInstance(getApplicationContext()).saveData();
                        cameraListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        }).show();
    }

    public void downloadDemoCam(EvoCamera cam){
        // Only one download runs at a time, and downloadComplete clears the flag. No URL is given
        // here. With recordingRequested false, completion just redraws the list so the demo
        // camera's row shows its new state.
        if(!downloadingVideo){
            downloadingVideo = true;
            cam.setDownloading(downloadingVideo);
            VideoDownload videoDownload = new VideoDownload(getApplicationContext(), cam, null, this);
            videoDownload.download();
            cameraListAdapter.notifyDataSetChanged();

        }
    }

    public void openLeftMenu(View v){
        drawerContainerLayout.openDrawer(drawerMenuLeft);
        drawerContainerLayout.closeDrawer(drawerMenuRight);
        if(settingsIsOpen)
            toggleSettingsPopUp();
        if(savedPansIsOpen)
            toggleSavedPansPopUp();
    }

    public void openRightMenu(View v){
        // The recordings drawer opens only for a non-demo camera whose type is not HALO. Any other
        // case shows a toast explaining why, and opening the drawer closes any pop-up.
        if(camera != null){
            if(!camera.isDemoCam()){
                if(camera.getCamType() != EvoCamera.EvoType.HALO){
                    drawerContainerLayout.openDrawer(drawerMenuRight);
                    drawerContainerLayout.closeDrawer(drawerMenuLeft);
                    if(settingsIsOpen)
                        toggleSettingsPopUp();
                    if(savedPansIsOpen)
                        toggleSavedPansPopUp();
                }
                else{
                    Toast.makeText(this.getApplicationContext(), "HaloCams have no SD Card Recordings.", Toast.LENGTH_LONG).show();
                }

            }
            else{
                Toast.makeText(this.getApplicationContext(), "Demo cameras have no recordings.", Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this.getApplicationContext(), "No camera selected.", Toast.LENGTH_LONG).show();
        }
    }

    public void openSavedPans(View v){
        // VCams need a dewarped 360 view, so 180 sources and demo cameras get a toast instead of
        // the pop-up.
        if(camera != null){
            if(!camera.isDemoCam()){
                if(camera.getCamDetails().isCam180()){
                    Toast.makeText(this.getApplicationContext(), "VCAM not supported on Panorama streams", Toast.LENGTH_LONG).show();
                }
                else{
                    toggleSavedPansPopUp();
                }
            }
            else{
                Toast.makeText(this.getApplicationContext(), "VCAM not supported on Demo Cameras", Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this.getApplicationContext(), "No camera selected.", Toast.LENGTH_LONG).show();
        }
    }

    private void toggleSavedPansPopUp(){
        // savedPansIsOpen changes only when an animation ends. A second toggle during an animation
        // therefore sees the old state and runs the same direction again.
        if(savedPansIsOpen){
            Animation shrinkMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_bottom_left_animation);
            shrinkMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    savedPansPopUp.setVisibility(View.GONE);
                    savedPansIsOpen = false;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            savedPansPopUp.startAnimation(shrinkMenuAnimation);

        }else{
            // Opening this pop-up first closes the settings pop-up if it is marked open.
            if(settingsIsOpen)
                toggleSettingsPopUp();
            savedPansPopUp.setVisibility(View.VISIBLE);
            Animation growMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_bottom_left_animation);
            growMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    savedPansIsOpen = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }});
            savedPansPopUp.startAnimation(growMenuAnimation);
        }
    }

    public void openSettings(View v){
        toggleSettingsPopUp();
    }

    private void toggleSettingsPopUp(){
        // Works the same way as toggleSavedPansPopUp: the open flag follows the end of the
        // animation, and opening first closes the saved-pans pop-up if it is marked open.
        if(settingsIsOpen){
            Animation shrinkMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_top_right_animation);
            shrinkMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    settingsPopUp.setVisibility(View.GONE);
                    settingsIsOpen = false;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            settingsPopUp.startAnimation(shrinkMenuAnimation);
        }else{
            if(savedPansIsOpen)
                toggleSavedPansPopUp();
            settingsPopUp.setVisibility(View.VISIBLE);
            Animation growMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_top_right_animation);
            growMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    settingsIsOpen = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            settingsPopUp.startAnimation(growMenuAnimation);
        }
    }

    public void closeAllViews(){

        // An open pop-up is closed and the flag is cleared first. The block below always fades the
        // four menu buttons; only the stored flag differs between the branches, and it flips on
        // each call.
        if(settingsIsOpen){
            toggleSettingsPopUp();
            viewsAlreadyClosed = false;
        }
        if(savedPansIsOpen){
            toggleSavedPansPopUp();
            viewsAlreadyClosed = false;
        }
        if(viewsAlreadyClosed){
            doFade(menuButton);
            doFade(settingsButton);
            doFade(recordingsButton);
            doFade(savedPansButton);
            viewsAlreadyClosed = false;
        }else{
            doFade(menuButton);
            doFade(settingsButton);
            doFade(recordingsButton);
            doFade(savedPansButton);
            viewsAlreadyClosed = true;
        }
    }

    private void doFade(final Button btn){
        Log.d(TAG, "Visibility = "+btn.getVisibility());
        // A GONE button fades in over 200 ms and becomes VISIBLE when the animation ends, while
        // the recording controls slide in. A VISIBLE button fades out over 300 ms and becomes
        // GONE, and the controls slide out. An INVISIBLE button is left alone.
        if(btn.getVisibility() == View.GONE){
            showRecordingControls();
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            fadeIn.setFillAfter(true);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }
                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                btn.setVisibility(View.VISIBLE);
                                            }
                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        }
            );
            btn.startAnimation(fadeIn);
        }else if(btn.getVisibility() == View.VISIBLE){
            hideRecordingControls();
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(300);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                             @Override
                                             public void onAnimationStart(Animation animation) {
                                             }
                                             @Override
                                             public void onAnimationEnd(Animation animation) {
                                                 btn.setVisibility(View.GONE);
                                             }
                                             @Override
                                             public void onAnimationRepeat(Animation animation) {
                                             }
                                         }
            );
            btn.startAnimation(fadeOut);
        }
    }

    public void helpSelected(View v){
        // The settings pop-up is toggled before the help overlay appears. The overlay image
        // follows isThreeSixty, as set by the last addVideoLayer.
        toggleSettingsPopUp();
        if(isThreeSixty)
            helpImageView.setImageResource(R.drawable.help_overlay_threesixty);
        else
            helpImageView.setImageResource(R.drawable.help_overlay_oneeighty);
        helpImageContainer.setVisibility(View.VISIBLE);
    }

    public void contactUsSelected(View v){
        toggleSettingsPopUp();
        // Opens the contact web page in whichever app handles VIEW links.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.camera-vendor.example/contact-us/"));
        startActivity(i);
    }

    public void exportCameraListSelected(View v){
        toggleSettingsPopUp();
        try{
            // The exported file is shared through FileProvider under the authority packageName +
            // ".provider", with a read grant so the receiving app can open it. The share starts
            // only when some app can handle it. Any exception, including one from exportData, ends
            // in the permission toast.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Exported ONVU360 Camera List");
            intent.putExtra(Intent.EXTRA_TEXT, "See attached the camera list file. Open this file on your mobile device and select the ONVU360 app to import this camera list to the app. You will be given the option to either replace all cameras or append these cameras to the app. For any help and support please use the 'contact us' option in the app.");
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", DataController.getInstance(getApplicationContext()).exportData());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
        catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            Toast.makeText(this.getApplicationContext(), "Unable to export camera list. Permission refused", Toast.LENGTH_LONG).show();
        }
    }

    public void removeDownloadsSelected(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Video Files");
        builder.setMessage("Are you sure you want to delete all your saved videos.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                toggleSettingsPopUp();
                try{
                    // Deletes each file in the app's files directory whose lower-cased name ends
                    // in "mp4"; for example, "Clip.MP4" matches. The "Demo Cameras" group then has
                    // its downloading flags cleared so the list stops showing a download.
                    File[] files = getApplicationContext().getFilesDir().listFiles(
                            new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    if (file.getName().toLowerCase().endsWith("mp4")) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                    for (File file : files) {
                        file.delete();
                    }

                    for(EvoCamera cam : DataController.getInstance(getApplicationContext()).getGroupCameras("Demo Cameras")){
                        cam.setDownloading(false);
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraListAdapter.notifyDataSetChanged();
                        }
                    });

                }catch(Exception ex){

                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling also toggles the settings pop-up and redraws the list, just as
                // confirming does.
                toggleSettingsPopUp();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).show();
    }

    public void importSelected(View v){
        toggleSettingsPopUp();
    }

    public void formatSDCardSelected(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Format SD Card");
        builder.setMessage("Are you sure you want to format the SD card. This will delete all your saved videos.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Acts only on a card whose status text is "Mounted" in any case. The flag makes
                // recordingsLoaded wait 5 s and re-query the card, so the usage figures refresh
                // after the operation.
                if(camera != null) {
                    if (camera.getSdStatus().equalsIgnoreCase("Mounted")) {
                        formatRequested = true;
                        camera.sdCardFormat();
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }

    public void eraseSDCardSelected(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Erase SD Card");
        builder.setMessage("Are you sure you want to delete all your saved videos.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(camera != null){
                    if(camera.getSdStatus().equalsIgnoreCase("Mounted")){
                        eraseRequested = true;
                        camera.sdCardErase();
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself when the
        // surface is destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void streamError() {
        // Connection errors arrive off the UI thread, so the toast and the spinner change are
        // posted to it.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Error connecting to the camera. Please check the camera and/or the camera network settings", Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onCameraStopped() {
        // Stream references are dropped so that each new start creates fresh clients. mjpegStream
        // keeps its reference.
        if(fisheyeRtspStream != null)
            fisheyeRtspStream = null;
        if(rtspStream != null)
            rtspStream = null;
        if(h264Stream != null)
            h264Stream = null;

        recordingStreaming = false;
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeVideoLayer();
                // Carries out what was requested before the stop. A recording request asks for its
                // stream, and recordingRequested stays set so recordingReady and the surface
                // callback know a recording is wanted. A camera request reconnects the selected
                // camera, with demo cameras going through setupDemoCam.
                if(recordingRequested){
                    camera.getRecordingStream(recording.getFN(), false);
                }
                if(cameraRequested){
                    cameraRequested = false;
                    if(camera != null){
                        if(camera.isDemoCam())
                            setupDemoCam();
                        else{
                            recordingListAdapter.setCamera(camera);
                            camera.setDelegate(MainActivity.this);
                            camera.connect();
                        }
                    }
                }
            }
        });

    }

    @Override
    public void streamDataLoaded(){

    }

    @Override
    public void onCameraPlaying() {

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both layers stay hidden while the stream starts. onCameraBuffering shows the
                // right one once buffering reports false.
                if(dewarperView != null)
                    dewarperView.setVisibility(View.INVISIBLE);
                if(textureView != null)
                    textureView.setVisibility(View.INVISIBLE);

                camNameTextView.setText(camera.getCamDetails().getName());
            }
        });
    }

    @Override
    public void onCameraFailed(final int error) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Error connecting to the camera video stream. Please check the camera settings", Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onCameraStreamError(int error) {
    }

    @Override
    public void onDecodingError(boolean error) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Error connecting to the camera video stream. Please check the camera settings", Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onCameraBuffering(boolean status) {
        // When buffering ends, the hidden layer is revealed and the spinner is hidden. For RTSP,
        // the stream's starting scale is handed to evo180Gestures as its pinch baseline.
        if(textureView != null && textureView.getVisibility() == View.INVISIBLE && !status){
            loadingView.setVisibility(View.INVISIBLE);
            textureView.setVisibility(View.VISIBLE);
            if(rtspStream != null) {
                evo180Gestures.setInitialScaleX(rtspStream.getScaleX());
                evo180Gestures.setInitialScaleY(rtspStream.getScaleY());
            }
        }
        if(dewarperView != null && dewarperView.getVisibility() == View.INVISIBLE && !status){
            loadingView.setVisibility(View.INVISIBLE);
            dewarperView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraTick(final long timeStamp) {
        // Ticks from the stream clients move the scrubber only when useFFMPEG routes playback to
        // h264Stream. Otherwise videoTick drives it.
        if(useFFMPEG){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int ms = (int) timeStamp*1000;
                    recordingScrubberBar.setProgress(ms);
                    String dateString = microsecondsToTime(ms);
                    Log.d(TAG, "dateString = "+dateString);
                    runTimeTextView.setText(dateString);
                }
            });
        }
    }

    @Override
    public void onCameraStreamInfo(final double frameRate, final double startTime, final double duration){
        Log.d(TAG, "Duration: "+duration);
        Log.d(TAG, "frameRate: "+frameRate);
        Log.d(TAG, "startTime: "+startTime);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Demo cameras show their own name. Recordings show their start date, for example
                // "Mar 4, 2020 14:05:09" in an English locale.
                if(camera.isDemoCam()){
                    camNameTextView.setText(camera.getCamDetails().getName());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault());
                    String dateText = simpleDateFormat.format(recording.getStartDate());
                    camNameTextView.setText(dateText);
                }
                // The duration arrives in seconds and the scrubber works in microseconds, the unit
                // microsecondsToTime expects. For example, 90.5 s becomes 90,500,000, shown as
                // "00:01:30".
                recordingScrubberBar.setMax((int) (duration * 1000000));
                String durationText = microsecondsToTime((int) (duration * 1000000));
                totalTimeTextView.setText(durationText);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    //Video Player delegate implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void videoFailed(boolean status) {
        // The toast and spinner change go to the UI thread. The player is then stopped, which ends
        // in videoStopped if the player reports it.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this.getApplicationContext(), "This video is not compatible with the device.", Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
        if(videoPlayer != null){
            videoPlayer.stop();
        }
    }

    @Override
    public void videoPaused() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setBackgroundResource(R.drawable.pause_sel);
            }
        });
    }

    @Override
    public void videoPlaying() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The title is set on every play: the camera name for demo cameras, the recording
                // start date otherwise.
                if(camera.isDemoCam()){
                    camNameTextView.setText(camera.getCamDetails().getName());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault());
                    String dateText = simpleDateFormat.format(recording.getStartDate());
                    camNameTextView.setText(dateText);
                }
                loadingView.setVisibility(View.INVISIBLE);
                playPauseButton.setBackgroundResource(R.drawable.pause_sel);
                // The scrubber and controls appear only while a recording is viewed. Demo cameras
                // play through the same player but show no controls.
                if(viewingRecording){
                    recordingControlsContainer.setVisibility(View.VISIBLE);
                    scrubberContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    @Override
    public void videoReady() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(camera.isDemoCam()){
                    camNameTextView.setText(camera.getCamDetails().getName());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault());
                    String dateText = simpleDateFormat.format(recording.getStartDate());
                    camNameTextView.setText(dateText);

                }
                // The scrubber maximum is the player's duration, in the same units as videoTick's
                // timestamps, so tick and seek values line up.
                if(videoPlayer != null) {
                    recordingScrubberBar.setMax((int) videoPlayer.getDuration());
                    String durationText = microsecondsToTime((int) videoPlayer.getDuration());
                    totalTimeTextView.setText(durationText);
                }
            }
        });
    }

    @Override
    public void videoStopped() {

        Log.d(TAG,"videoStopped() ");

        // Both streaming flags are cleared and the player is released before the follow-up runs,
        // so the camera or recording started below begins from a clean state.
        recordingStreaming = false;
        cameraStreaming = false;
        if(videoPlayer != null) {
            videoPlayer.setDelegate(null);
            videoPlayer = null;
        }

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingView != null)
                    loadingView.setVisibility(View.INVISIBLE);

                removeVideoLayer();
                // Follows the same continuation as onCameraStopped, and also clears
                // cameraStreaming before reconnecting.
                if(recordingRequested){
                    camera.getRecordingStream(recording.getFN(), false);
                }
                if(cameraRequested){
                    cameraStreaming = false;
                    cameraRequested = false;
                    if(camera != null){
                        if(camera.isDemoCam())
                            setupDemoCam();
                        else{
                            recordingListAdapter.setCamera(camera);
                            camera.setDelegate(MainActivity.this);
                            camera.connect();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void videoTick(final long timeStamp) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timestamp is used directly as the scrubber position and as microseconds for
                // the time label.
                recordingScrubberBar.setProgress((int) timeStamp);
                String dateString = microsecondsToTime((int) timeStamp);
                runTimeTextView.setText(dateString);
            }
        });
    }

    /**
     * Whole seconds are split into fields, each padded to two digits. For example, 3,723,000,000
     * µs is 3723 s: 3723 % 60 = 3 seconds, 62 % 60 = 2 minutes, 1 hour, giving "01:02:03".
     */
    private String microsecondsToTime(long microSeconds){
        long seconds = (microSeconds / 1000000) % 60;
        long minutes = (microSeconds / 1000000) / 60 % 60;
        long hours = (microSeconds / 1000000) / 3600;

        String sSeconds = Long.toString(seconds);
        sSeconds = sSeconds.length() >= 2 ? sSeconds.substring(0,2) : "0"+sSeconds;
        String sMinutes = Long.toString(minutes);
        sMinutes = sMinutes.length() >= 2 ? sMinutes.substring(0,2) : "0"+sMinutes;
        String sHours = Long.toString(hours);
        sHours = sHours.length() >= 2 ? sHours.substring(0,2) : "0"+sHours;


        return sHours+":"+sMinutes+":"+sSeconds;
    }
    //---------------------------------------------------------------------------------------------
    //End Video Player delegate implementation
    //---------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------
    //Video Download delegate implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void downloadComplete(final boolean status, final VideoDownload source, final EvoCamera downloadCam) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The download flag is cleared whatever the outcome, so a new download can start.
                downloadingVideo = false;
                downloadCam.setDownloading(downloadingVideo);
                // A pending recording request turns the finished file into a player: dewarped for
                // 360 cameras, on the TextureView for 180 cameras. Without a request, the download
                // was a demo clip and only the list redraws.
                if(recordingRequested){
                    recordingRequested = false;
                    // A failed download has no file to play, so it ends as a failed video.
                    if(!status){
                        videoFailed(true);
                        return;
                    }
                    if(!camera.getCamDetails().isCam180()){
                        videoPlayer = new VideoPlayer(MainActivity.this, dewarperView,null, source.getFileName(), true, true);
                    }else{
                        videoPlayer = new VideoPlayer(MainActivity.this, null, textureView, source.getFileName(), true, false);
                    }
                    videoPlayer.setDelegate(MainActivity.this);
                    videoPlayer.setOrientation(orientation);
                    videoPlayer.setViewWidth(screenWidth);
                    videoPlayer.setViewHeight(screenHeight);
                    videoPlayer.setDensity(density);
                    videoPlayer.init();
                    recordingStreaming = true;
                }else{
                    cameraListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    //End Video Download delegate implementation
    //---------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------
    //Evo Camera delegate implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void cameraReady() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(camera != null) {
                    // A snapshot is requested only for non-demo cameras that do not use a custom
                    // URL. snapShotCaptured then stores it as the list thumbnail.
                    if(!camera.getCamDetails().isUseCustomURL() && !camera.isDemoCam())
                        camera.getSnapshotAPI();
                    // SD-card details are fetched only where recordings exist (non-HALO,
                    // non-demo), and the refresh spinner runs until sdCardReady or
                    // recordingsLoaded stops it.
                    if(camera.getCamType() != EvoType.HALO && !camera.isDemoCam()) {
                        camera.getSDCardDetails();
                        swipeLayout.setRefreshing(true);
                    }
                    // The VCam list becomes this camera's own list, and the buttons are rebuilt
                    // from it.
                    savedPans = camera.getCamDetails().getVCams();
                    updateVCamButtonsVisibility(savedPans);
                    //Add a new textureView or a new dewarper surface view based on the camera type.
                    addVideoLayer(!camera.getCamDetails().isCam180());

                    // 360 sources start their client here, straight onto the dewarper: MJPEG for
                    // HALO and fisheye RTSP otherwise. The cameraStreaming guard stops a repeated
                    // cameraReady from starting a second client. 180 sources start later, in
                    // onSurfaceTextureAvailable.
                    if(!camera.getCamDetails().isCam180()){
                        if(camera.getCamType() == EvoType.HALO) {
                            recordingsButton.setVisibility(View.GONE);
                            recordingsButton.setVisibility(View.INVISIBLE);
                        }
                        if(!cameraStreaming){
                            cameraStreaming = true;
                            if(camera.getCamType() == EvoType.HALO){
                                mjpegStream = new MJPEGStream(MainActivity.this, MainActivity.this);
                                mjpegStream.init(dewarperView);
                                mjpegStream.configure(camera);
                                mjpegStream.startClient();
                            }else{
                                fisheyeRtspStream = new FisheyeRTSPStream(MainActivity.this, MainActivity.this);
                                fisheyeRtspStream.init(dewarperView);
                                fisheyeRtspStream.configure(camera);
                                fisheyeRtspStream.startClient();
                            }
                        }
                    }
                    else{
                        // 180 sources have no VCams, so the saved-pans button is hidden.
                        savedPansButton.setVisibility(View.GONE);
                        savedPansButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void addVideoLayer(final boolean is360){
        // isThreeSixty records the layer kind for helpSelected. Each kind is created only when its
        // field is null, so a second call keeps the existing view until removeVideoLayer clears
        // it.
        isThreeSixty = is360;
        if(camera != null){
            if (is360){
                if(dewarperView == null){
                    dewarperView = new DewarperGLSurfaceView(this);
                    // The media-overlay Z order puts this GL surface above other surface views in
                    // the window while keeping it below the window's ordinary views, such as the
                    // buttons and spinner.
                    dewarperView.setZOrderMediaOverlay(true);
                    dewarperView.cameraMount = DewarperGLSurfaceView.OG_CameraMount.fromInt(camera.getCamDetails().getMountType());
                    dewarperView.goToDefaultPosition();

                    dewarperView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            // Gestures apply only to cameras marked 360. A change from one to two
                            // fingers resets the pinch baseline to the current zoom. A change from
                            // two to one resets the drag origin and the pan and tilt base to the
                            // current values, so lifting a finger does not make the view jump.
                            int fingerCount = event.getPointerCount();
                            if(camera != null && camera.getCamDetails().isCam360()){
                                if(touchEventFingerCount == 1 && fingerCount == 2){
                                    dewarperGestures.initialTwoFingerDistance = -1;
                                    dewarperGestures.zoomBaseValue = dewarperView.zoom;
                                }
                                if(touchEventFingerCount == 2 && fingerCount == 1){
                                    dewarperGestures.startX = event.getX();
                                    dewarperGestures.startY = event.getY();
                                    dewarperGestures.panBaseValue = dewarperView.pan;
                                    dewarperGestures.tiltBaseValue = dewarperView.tilt;
                                }

                                touchEventFingerCount = fingerCount;
                                detector.onTouchEvent(event);
                            }
                            return true;
                        }
                    });

                    // A positive texture scale stored with the camera wins. Otherwise EVO5, HALO
                    // and EVO12 get fixed defaults, and other types keep the view's own value.
                    if(camera.getCamDetails().getTextureScale() > 0.0)
                        dewarperView.textureScale = camera.getCamDetails().getTextureScale();
                    else if(camera.getCamType() == EvoType.EVO5)
                        dewarperView.textureScale = 0.92;
                    else if(camera.getCamType() == EvoType.HALO)
                        dewarperView.textureScale = 0.94;
                    else if(camera.getCamType() == EvoType.EVO12)
                        dewarperView.textureScale = 1.002;

                    dewarperFrame.addView(dewarperView);

                    // Each video layer is a new instance, so the gesture listener must be pointed
                    // at the current one.
                    dewarperGestures.setmDewarperGLSurfaceView(dewarperView);

                }
            }else{
                if(textureView == null){
                    textureView = new TextureView(this);
                    // The surface listener is this activity. onSurfaceTextureAvailable starts the
                    // stream or download once the view has a surface.
                    textureView.setSurfaceTextureListener(this);
                    textureView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            evo180Gestures.onTouch(v, event);
                            return true;
                        }
                    });
                    dewarperFrame.addView(textureView);
                }
            }
        }
    }

    @Override
    public void sdCardReady() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Usage figures are divided by 1,000,000 before display. For example, 12,345,678
                // used and 20,000,000 free gives "12.3GB of 32.3GB". The file count uses the
                // archive total when it is positive, otherwise the size of the recordings list,
                // otherwise 0.
                int status = camera.getSdCardStatus();
                double used = camera.getSdCardUsed()/1000000.0;
                double total = (camera.getSdCardFree()+camera.getSdCardUsed())/1000000.0;
                String gbString = String.format("%.1f",used)+"GB of "+String.format("%.1f",total)+"GB";
                int fileCount =  0;
                if(camera.getSdCardArchiveTotal() > 0)
                    fileCount = camera.getSdCardArchiveTotal();
                else if(camera.getRecordings() != null)
                    fileCount = camera.getRecordings().size();
                Log.d(TAG, "SD Card status: "+status);
                String percentageString =  "Used "+camera.getSdCardPercentageUsed()+"% for "+fileCount+" files";
                sdCardIndicatorTextView.setText("Card "+camera.getSdStatus());
                // Status 3 fills in the usage text and clears the no-card state, but leaves the
                // refresh indicator running for recordingsLoaded to stop. Statuses 1 and 13 stop
                // refreshing without marking the card absent. Any other status stops refreshing
                // and shows the no-card state.
                switch(status) {
                    case 3: {
                        loadingRecording = true;
                        sdCardGBIndicatorTextView.setText(gbString);
                        sdCardPercentageIndicatorTextView.setText(percentageString);
                        recordingListAdapter.setNoSDCard(false);
                        break;
                    }
                    case 13:
                    case 1:
                        Log.d(TAG, "Stop Refreshing");
                        loadingRequested = false;
                        swipeLayout.setRefreshing(false);
                        recordingListAdapter.setLoadingRecordings(loadingRequested);
                        recordingListAdapter.notifyDataSetChanged();
                        break;
                    default: {
                        Log.d(TAG, "Stop Refreshing");
                        loadingRequested = false;
                        swipeLayout.setRefreshing(false);
                        recordingListAdapter.setLoadingRecordings(loadingRequested);
                        recordingListAdapter.setNoSDCard(true);
                        recordingListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void recordingsLoaded(final boolean status) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status){
                    // After an erase or format, the card is queried again after 5 s and the
                    // spinner keeps running. Otherwise refreshing stops here. loadingRecording is
                    // cleared on success so onRefresh accepts a new request.
                    if(eraseRequested){
                        eraseRequested = false;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                camera.getSDCardDetails();
                            }
                        }, 5000);
                    }
                    else if(formatRequested){
                        formatRequested = false;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                camera.getSDCardDetails();
                            }
                        }, 5000);
                    }else{
                        loadingRequested = false;
                        swipeLayout.setRefreshing(false);
                    }
                    loadingRecording = false;
                }else {
                    // On failure only the loading request is cleared, and the list below drops its
                    // loading state.
                    loadingRequested = false;
                }
                recordingListAdapter.setLoadingRecordings(loadingRequested);
                recordingListAdapter.notifyDataSetChanged();

                int fileCount =  0;
                if(camera.getSdCardArchiveTotal() > 0)
                    fileCount = camera.getSdCardArchiveTotal();
                else if(camera.getRecordings() != null)
                    fileCount = camera.getRecordings().size();

                // The usage line is refreshed only for status 3, the same status sdCardReady uses
                // to show figures.
                if(camera.getSdCardStatus() == 3) {
                    String percentageString =  "Used "+camera.getSdCardPercentageUsed()+"% for "+fileCount+" files";
                    sdCardPercentageIndicatorTextView.setText(percentageString);
                }
            }
        });
    }

    @Override
    public void snapShotCaptured(byte[] snapshotData) {
        // The snapshot is stored as single-line Base64 in the camera details and persisted on the
        // calling thread. Only the list redraw is posted to the UI thread.
        String encoded = Base64.encodeToString(snapshotData, Base64.NO_WRAP);
        camera.getCamDetails().setSnapshot(encoded);
        DataController.getInstance(getApplicationContext()).saveData();
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void recordingReady(final String downloadURL) {
        // The URL is kept for onSurfaceTextureAvailable. 360 recordings start downloading at once
        // because the dewarper needs no surface callback. 180 recordings wait until the new
        // TextureView reports its surface.
        recordingURL = downloadURL;
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //add the video layer
                boolean is360 = !camera.getCamDetails().isCam180();
                addVideoLayer(is360);
                if(is360 && !downloadingVideo){
                    downloadingVideo = true;
                    camera.setDownloading(downloadingVideo);
                    VideoDownload videoDownload = new VideoDownload(getApplicationContext(), camera, downloadURL, MainActivity.this);
                    videoDownload.download();
                }
            }
        });
    }

    @Override
    public void sdCardOperation(int operationCode, final boolean status){

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure is reported, and in every case the card is queried again after 5 s so
                // the status and usage text reflect the result.
                if(!status)
                    Toast.makeText(MainActivity.this.getApplicationContext(), "The SD Card request could not be carried out.", Toast.LENGTH_LONG).show();
                recordingListAdapter.notifyDataSetChanged();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        camera.getSDCardDetails();
                    }
                }, 5000);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    //End Evo Camera delegate implementation
    //---------------------------------------------------------------------------------------------

    private void removeVideoLayer(){
        // Views are removed and their fields set to null, so the next addVideoLayer creates fresh
        // ones. Clearing the surface listener stops the removed TextureView from reporting to this
        // activity.
        if(dewarperView != null) {
            dewarperFrame.removeView(dewarperView);
            dewarperView = null;
        }
        if(textureView != null) {
            dewarperFrame.removeView(textureView);
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        camNameTextView.setText("");
    }

    private void initGestureListeners() {
        // detector passes MotionEvents to dewarperGestures. The dewarper's touch listener feeds it
        // only for 360 cameras.
        dewarperGestures = new DewarperGestureListener(this);
        detector = new GestureDetectorCompat(this, dewarperGestures);

        evo180Gestures = new Evo180GestureListener(this){

            // isDragged says whether the image was moved since the last reset. approxPosX (0 to 4)
            // and approxPosY (0 to 2) record roughly where it sits, so a later pinch can keep that
            // region in view. 2 and 1 mean centred.
            private boolean isDragged = false;
            // 99999 serves as a "not captured yet" marker for the first transform values.
            private float transX = 99999;
            private float transY = 99999;
            private int approxPosX = 2;
            private int approxPosY = 1;

            @Override
            public void onScaleEvent() {
                // Works only while a TextureView source exists, either an RTSP stream or the
                // player. The current transform is read first.
                if(rtspStream != null || videoPlayer != null){
                    Matrix matrix = new Matrix();
                    textureView.getTransform(matrix);
                    float[] matrixVals = new float[9];
                    matrix.getValues(matrixVals);

                    if(transX == 99999){
                        transX = matrixVals[Matrix.MSCALE_X];
                    }
                    if(transY == 99999){
                        transY = matrixVals[Matrix.MSCALE_Y];
                    }

                    float scaledX = matrixVals[Matrix.MSCALE_X];
                    float scaledY = matrixVals[Matrix.MSCALE_Y];

                    boolean scaledOverX = false;
                    if(scaledX > 1.0){
                        scaledOverX = true;
                    }

                    boolean scaledOverY = false;
                    if(scaledY > 1.0){
                        scaledOverY = true;
                    }

                    // At 1.05 or below the pinch counts as zoomed out. The transform snaps back to
                    // the source's fitted scale and offset, and the drag state is cleared.
                    float currentScale = getCurrentScale();
                    if(currentScale <= 1.05){
                        isDragged = false;

                        // Return to initial pos
                        if(videoPlayer != null){
                            matrix.setScale(videoPlayer.getScaleX(), videoPlayer.getScaleY());
                            matrix.postTranslate(videoPlayer.getScaledX(), videoPlayer.getScaledY());
                            transX = videoPlayer.getScaledX();
                            transY = videoPlayer.getScaledY();
                        }
                        else{
                            matrix.setScale(rtspStream.getScaleX(), rtspStream.getScaleY());
                            matrix.postTranslate(rtspStream.getScaledX(), rtspStream.getScaledY());
                            transX = rtspStream.getScaledX();
                            transY = rtspStream.getScaledY();
                        }
                    }
                    else{
                        float targetScaleX=1;
                        float targetScaleY=1;
                        float translateX=0;
                        float translateY=0;

                        // The scale is the fitted base times the pinch factor, centred in the
                        // view. For example, a 400 dp wide view showing 500 dp of image at density
                        // 2 gives scaledRight = -200 px and translateX = -100 + 0.5 = -99.5 px.
                        if(videoPlayer != null) {
                            targetScaleX = videoPlayer.getScaleX() * currentScale;
                            targetScaleY = videoPlayer.getScaleY() * currentScale;
                            float scaledVWidth = videoPlayer.getScaledWidth() * currentScale;
                            float scaledVHeight = videoPlayer.getScaledHeight() * currentScale;
                            scaledBottom = (videoPlayer.getViewHeight() - scaledVHeight) * density;
                            scaledRight = (videoPlayer.getViewWidth() - scaledVWidth) * density;
                            translateX = ((videoPlayer.getViewWidth() - scaledVWidth) / 2) * density + 0.5f;
                            translateY = ((videoPlayer.getViewHeight() - scaledVHeight) / 2) * density + 0.5f;
                        }
                        else{
                            targetScaleX = rtspStream.getScaleX() * currentScale;
                            targetScaleY = rtspStream.getScaleY() * currentScale;
                            float scaledVWidth = rtspStream.getScaledWidth() * currentScale;
                            float scaledVHeight = rtspStream.getScaledHeight() * currentScale;
                            scaledBottom = (rtspStream.getViewHeight() - scaledVHeight) * density;
                            scaledRight = (rtspStream.getViewWidth() - scaledVWidth) * density;
                            translateX = ((rtspStream.getViewWidth() - scaledVWidth) / 2) * density + 0.5f;
                            translateY = ((rtspStream.getViewHeight() - scaledVHeight) / 2) * density + 0.5f;
                        }

                        // Maintain x pos if dragged
                        if(scaledOverX && isDragged){
                            switch(approxPosX){
                                case 1:
                                    translateX = scaledRight/4;
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    translateX = (scaledRight/4)*3;
                                    break;
                                case 4:
                                    translateX = scaledRight;
                                    break;
                                default:
                                    translateX = 0;
                                    break;
                            }
                        }

                        // Maintain y pos if dragged
                        if(scaledOverY && isDragged){
                            switch(approxPosY){
                                case 0:
                                    translateY = 0;
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    translateY = scaledBottom;
                                    break;
                            }
                        }

                        matrix.setScale(targetScaleX, targetScaleY);
                        matrix.postTranslate(translateX, translateY);
                    }
                    // The new transform is applied and the view redrawn so the change shows at
                    // once.
                    textureView.setTransform(matrix);
                    textureView.invalidate();

                    textureView.getTransform(matrix);
                    matrix.getValues(matrixVals);
                }
            }

            @Override
            public void onDragEvent() {
                // Dragging moves the image only when the pinch scale is above 1.05, the same
                // threshold onScaleEvent uses. Each axis moves only when its matrix scale exceeds
                // 1.
                if(rtspStream != null || videoPlayer != null) {
                    float dragX = getTranslateX();
                    float dragY = getTranslateY();
                    float currentScale = getCurrentScale();

                    Matrix matrix = new Matrix();
                    textureView.getTransform(matrix);
                    float[] matrixVals = new float[9];
                    matrix.getValues(matrixVals);
                    float currentX = matrixVals[Matrix.MTRANS_X];
                    float currentY = matrixVals[Matrix.MTRANS_Y];
                    float scaledX = matrixVals[Matrix.MSCALE_X];
                    float scaledY = matrixVals[Matrix.MSCALE_Y];

                    // Positions reset to centred before they are worked out again from the new
                    // offsets.
                    isDragged = true;
                    approxPosX = 2;
                    approxPosY = 1;

                    if (currentScale > 1.05) {
                        float newX = 0.0f;
                        float newY = 0.0f;

                        // Set New y
                        if(scaledY > 1.0f){
                            newY = currentY - dragY;
                            if(newY > 0) {
                                approxPosY = 0;
                                newY = 0;
                            }
                            else if(newY < scaledBottom) {
                                approxPosY = 2;
                                newY = scaledBottom;
                            }
                            else
                                approxPosY = 1;

                            matrixVals[Matrix.MTRANS_Y] = newY;
                        }

                        // Set New x
                        if(scaledX > 1.0f){
                            newX = currentX - dragX;

                            if(newX > 0) {
                                approxPosX = 0;
                                newX = 0;
                            }
                            else if(newX < scaledRight) {
                                approxPosX = 4;
                                newX = scaledRight;
                            }
                            else if(newX < ((scaledRight / 3)*2)) {
                                approxPosX = 3;
                            }
                            else if(newX > (scaledRight / 3)) {
                                approxPosX = 1;
                            }
                            else
                                approxPosX = 2;

                            matrixVals[Matrix.MTRANS_X] = newX;
                        }

                        // transX and transY keep the last offsets, with 0 for any axis that did
                        // not move.
                        transX = newX;
                        transY = newY;

                        matrix.setValues(matrixVals);
                        textureView.setTransform(matrix);
                        textureView.invalidate();

                        textureView.getTransform(matrix);
                        matrix.getValues(matrixVals);
                        Log.i(TAG, "x - "+matrixVals[Matrix.MTRANS_X]);
                        Log.i(TAG, "y - "+matrixVals[Matrix.MTRANS_Y]);
                    }
                }
            }
        };
    }

    private void setupDemoCam(){
        // Setup runs 1 s later on the main thread. For 360 demo cameras the player starts here on
        // the dewarper. For 180 demo cameras only the TextureView is added, and
        // onSurfaceTextureAvailable starts the player.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean is360 = !camera.getCamDetails().isCam180();
                recordingsButton.setVisibility(View.INVISIBLE);
                addVideoLayer(is360);
                if(is360){
                    String cameraFN = camera.getCamDetails().getMp4();
                    boolean hasDownloaded = false;
                    if(camera.hasDownloaded(getApplicationContext())){
                        // A clip already downloaded is played by its bare file name after the last
                        // '/'; for example, "a/b/clip.mp4" becomes "clip.mp4". Otherwise the
                        // stored value is passed unchanged.
                        int start = camera.getCamDetails().getMp4().lastIndexOf('/');
                        cameraFN = camera.getCamDetails().getMp4().substring(start + 1);
                        hasDownloaded = true;
                    }
                    videoPlayer = new VideoPlayer(MainActivity.this, dewarperView,null, cameraFN, hasDownloaded, true);
                    videoPlayer.setDelegate(MainActivity.this);
                    videoPlayer.setOrientation(orientation);
                    videoPlayer.setViewWidth(screenWidth);
                    videoPlayer.setViewHeight(screenHeight);
                    videoPlayer.setDensity(density);
                    videoPlayer.init();
                    cameraStreaming = true;
                }
                else{
                    savedPansButton.setVisibility(View.INVISIBLE);
                }
            }
        }, 1000);
    }

    private boolean selectCamera(int cameraGroupIndex, int cameraIndex){
        // Live viewing is the goal, so recording mode and its controls are switched off. The
        // indices are kept for onResume.
        useFFMPEG = false;
        selectedCameraIndex = cameraIndex;
        selectedCameraGroupIndex = cameraGroupIndex;

        viewingRecording = false;
        hideRecordingControls();
        recordingsButton.setVisibility(View.INVISIBLE);
        savedPansButton.setVisibility(View.INVISIBLE);
        recordingsButton.setVisibility(View.GONE);
        savedPansButton.setVisibility(View.GONE);
        // The recordings and saved-pans buttons end up visible. cameraReady or setupDemoCam hides
        // them again for sources that lack them.
        recordingsButton.setVisibility(View.VISIBLE);
        savedPansButton.setVisibility(View.VISIBLE);
        sdCardPercentageIndicatorTextView.setText("");
        sdCardGBIndicatorTextView.setText("");

        //stop any streams that might be running and destroy the data
        if(cameraStreaming){
            cameraRequested = true;
            recordingRequested = false;

            if(fisheyeRtspStream != null)
                fisheyeRtspStream.stopClient();
            if(rtspStream != null)
                rtspStream.stopClient();
            if(videoPlayer != null)
                videoPlayer.stop();
            if(h264Stream != null)
                h264Stream.stop();
            if(mjpegStream != null)
                mjpegStream.stopClient();
            cameraStreaming = false;
            camera.cancelPoll();
            camera.setDelegate(null);
        }
        // A playing recording is stopped the same way, and videoStopped then connects the new
        // camera.
        if(recordingStreaming){
            cameraStreaming = false;
            recordingStreaming = false;
            cameraRequested = true;
            recordingRequested = false;
            if(videoPlayer != null)
                videoPlayer.stop();
        }

        camera = DataController.getInstance(getApplicationContext()).getGroupCamera(cameraGroupIndex, cameraIndex);
        loadingView.setVisibility(View.VISIBLE);
        // Connects at once only when no stop is pending. Otherwise the stop callback performs the
        // same connect.
        if(!cameraRequested){
            if(camera != null){
                if(camera.isDemoCam()){
                    setupDemoCam();
                } else{
                    recordingListAdapter.setCamera(camera);
                    camera.setDelegate(MainActivity.this);
                    camera.connect();
                }
            }
        }
        return true;
    }

    private boolean selectRecording(int recordingGroupIndex, int recordingIndex){
        // Recordings play through VideoPlayer, so useFFMPEG is cleared and seeks go to the player.
        useFFMPEG = false;
        selectedRecordingIndex = recordingIndex;
        selectedRecordingGroupIndex = recordingGroupIndex;

        //check if we are the first group.
        if(recordingGroupIndex == 0){
            recording = camera.getRecordings().get(recordingIndex);
        }else{
            if(camera.getSdCardArchiveTotal() > 0) {
                String queryName = camera.getSdCardSectionsQueryNames().get(recordingGroupIndex-1);
                recording = camera.getRecordingsForSection(queryName).get(recordingIndex);
            }
        }
        loadingView.setVisibility(View.VISIBLE);
        // Stopping a live source sets recordingRequested, so the stream request waits for
        // onCameraStopped.
        if(cameraStreaming){
            cameraRequested = false;
            recordingRequested = true;
            cameraStreaming = false;
            if(fisheyeRtspStream != null)
                fisheyeRtspStream.stopClient();
            if(rtspStream != null)
                rtspStream.stopClient();
            if(h264Stream != null)
                h264Stream.stop();
            if(mjpegStream != null)
                mjpegStream.stopClient();
        }
        // Stopping a playing recording does the same through videoStopped.
        if(recordingStreaming){
            recordingStreaming = false;
            recordingRequested = true;
            cameraRequested = false;
            if(videoPlayer != null)
                videoPlayer.stop();
        }

        // When nothing was playing, the stream is requested at once. viewingRecording lets the
        // player callbacks show the scrubber.
        if(recording != null){
            if(!recordingRequested){
                recordingRequested = true;
                if(recordingStreaming){
                    if(videoPlayer != null)
                        videoPlayer.stop();
                }else {
                    camera.getRecordingStream(recording.getFN(), false);
                }
            }
            viewingRecording = true;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Panoramic recordings start their download here, once the TextureView's surface exists,
        // using the URL saved by recordingReady.
        if(recordingRequested){
            if(!downloadingVideo){
                downloadingVideo = true;
                camera.setDownloading(downloadingVideo);
                VideoDownload videoDownload = new VideoDownload(getApplicationContext(), camera, recordingURL, this);
                videoDownload.download();
            }
        }else{
            // For live 180 sources the stream starts here, once, guarded by cameraStreaming: demo
            // cameras through VideoPlayer and real cameras through RTSPStream.
            if(!cameraStreaming){
                cameraStreaming = true;

                String cameraFN = camera.getCamDetails().getMp4();
                boolean hasDownloaded = false;
                if(camera.hasDownloaded(getApplicationContext())){
                    int start = camera.getCamDetails().getMp4().lastIndexOf('/');
                    cameraFN = camera.getCamDetails().getMp4().substring(start + 1);
                    hasDownloaded = true;
                }

                if(camera.isDemoCam()){
                    videoPlayer = new VideoPlayer(MainActivity.this, null, textureView,cameraFN, hasDownloaded, false);
                    videoPlayer.setDelegate(MainActivity.this);
                    videoPlayer.setOrientation(orientation);
                    videoPlayer.setViewWidth(screenWidth);
                    videoPlayer.setViewHeight(screenHeight);
                    videoPlayer.setDensity(density);
                    videoPlayer.init();
                }else{
                    rtspStream = new RTSPStream(this, this);
                    rtspStream.init(textureView);
                    rtspStream.configure(camera);
                    rtspStream.setOrientation(orientation);
                    rtspStream.setViewWidth(screenWidth);
                    rtspStream.setViewHeight(screenHeight);
                    rtspStream.setDensity(density);
                    rtspStream.startClient();
                    // The TextureView stays hidden until onCameraBuffering reports buffering
                    // finished.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textureView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        // New sizes come from the activity's stored dp dimensions rather than the pixel width and
        // height passed in.
        if(rtspStream != null){
            rtspStream.setOrientation(orientation);
            rtspStream.setViewWidth(screenWidth);
            rtspStream.setViewHeight(screenHeight);
        }
        if(videoPlayer != null){
            videoPlayer.setOrientation(orientation);
            videoPlayer.setViewWidth(screenWidth);
            videoPlayer.setViewHeight(screenHeight);
        }
        if(h264Stream != null){
            h264Stream.setOrientation(orientation);
            h264Stream.setViewWidth(screenWidth);
            h264Stream.setViewHeight(screenHeight);
        }
    }

    public void createVcam(View v){
        if(camera.getCamDetails().isCam180()){
            Toast.makeText(this.getApplicationContext(), "VCAM not supported on Panorama streams", Toast.LENGTH_LONG).show();
        }else {
            // Four VCam buttons exist, so a fifth entry is refused.
            if(savedPans.size() < 4){
                if(dewarperView != null){
                    // Get current values
                    vCamPan = dewarperView.pan;
                    vCamTilt = dewarperView.tilt;
                    vCamRoll = dewarperView.roll;
                    vCamZoom = dewarperView.zoom;

                    // Ask for VCAM name
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Enter a name for VCam");

                    // Set up an EditText
                    final EditText input = new EditText(this);

                    // Specify the type of input expected.
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Get user input and set it to vCamName
                            vCamName = input.getText().toString();
                            saveVCam();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
                else{
                    Toast.makeText(this.getApplicationContext(), "Error saving VCAM.", Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this.getApplicationContext(), "You are allowed 4 VCAMs. Please delete a VCAM to create another.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void saveVCam(){
        // The keys written here are the ones jumpToVCamView and updateVCamButtonsVisibility read
        // back. The list is written to the camera's details and persisted before the buttons are
        // rebuilt.
        HashMap<String, Object> vcam = new HashMap<String, Object>();
        // The keys written here are the ones that jumpToVCamView and updateVCamButtonsVisibility
        // read back.
        vcam.put("NAME", vCamName);
        vcam.put("PAN", vCamPan);
        vcam.put("ROLL", vCamRoll);
        vcam.put("TILT", vCamTilt);
        vcam.put("ZOOM", vCamZoom);

        savedPans.add(vcam);
        camera.getCamDetails().setVCams(savedPans);
        DataController.getInstance(getApplicationContext()).saveData();
        updateVCamButtonsVisibility(savedPans);
    }

    private void updateVCamButtonsVisibility(ArrayList<Map<String,Object>> savedPans){
        // Everything is hidden first, and then the first N name and delete buttons are shown for N
        // entries.
        int vcamsTotal = savedPans.size();
        savedPansEmptyLabel.setVisibility(View.INVISIBLE);
        btnVCam1.setVisibility(View.INVISIBLE);
        btnVCam2.setVisibility(View.INVISIBLE);
        btnVCam3.setVisibility(View.INVISIBLE);
        btnVCam4.setVisibility(View.INVISIBLE);
        btnVCam1Delete.setVisibility(View.INVISIBLE);
        btnVCam2Delete.setVisibility(View.INVISIBLE );
        btnVCam3Delete.setVisibility(View.INVISIBLE);
        btnVCam4Delete.setVisibility(View.INVISIBLE);

        // Counts 1 to 4 show that many buttons labelled with the stored names. An empty list falls
        // to default and shows the empty label.
        switch (vcamsTotal) {
            default:
                savedPansEmptyLabel.setVisibility(View.VISIBLE);
                btnVCam1.setVisibility(View.INVISIBLE);
                btnVCam1.setVisibility(View.INVISIBLE);
                btnVCam1.setVisibility(View.INVISIBLE);
                btnVCam1.setVisibility(View.INVISIBLE);
                btnVCam1Delete.setVisibility(View.INVISIBLE);
                btnVCam2Delete.setVisibility(View.INVISIBLE);
                btnVCam3Delete.setVisibility(View.INVISIBLE);
                btnVCam4Delete.setVisibility(View.INVISIBLE);
                break;
            case 1:
                btnVCam1.setVisibility(View.VISIBLE);
                btnVCam1Delete.setVisibility( View.VISIBLE);
                btnVCam1.setText(savedPans.get(0).get("NAME").toString());
                break;
            case 2:
                btnVCam1.setVisibility(View.VISIBLE);
                btnVCam2.setVisibility(View.VISIBLE);
                btnVCam1Delete.setVisibility( View.VISIBLE);
                btnVCam2Delete.setVisibility( View.VISIBLE);
                btnVCam1.setText(savedPans.get(0).get("NAME").toString());
                btnVCam2.setText(savedPans.get(1).get("NAME").toString());
                break;
            case 3:
                btnVCam1.setVisibility(View.VISIBLE);
                btnVCam2.setVisibility(View.VISIBLE);
                btnVCam3.setVisibility(View.VISIBLE);
                btnVCam1Delete.setVisibility( View.VISIBLE);
                btnVCam2Delete.setVisibility( View.VISIBLE);
                btnVCam3Delete.setVisibility( View.VISIBLE);
                btnVCam1.setText(savedPans.get(0).get("NAME").toString());
                btnVCam2.setText(savedPans.get(1).get("NAME").toString());
                btnVCam3.setText(savedPans.get(2).get("NAME").toString());
                break;
            case 4:
                btnVCam1.setVisibility(View.VISIBLE);
                btnVCam2.setVisibility(View.VISIBLE);
                btnVCam3.setVisibility(View.VISIBLE);
                btnVCam4.setVisibility(View.VISIBLE);
                btnVCam1Delete.setVisibility( View.VISIBLE);
                btnVCam2Delete.setVisibility( View.VISIBLE);
                btnVCam3Delete.setVisibility( View.VISIBLE);
                btnVCam4Delete.setVisibility( View.VISIBLE);
                btnVCam1.setText(savedPans.get(0).get("NAME").toString());
                btnVCam2.setText(savedPans.get(1).get("NAME").toString());
                btnVCam3.setText(savedPans.get(2).get("NAME").toString());
                btnVCam4.setText(savedPans.get(3).get("NAME").toString());
                break;
        }
    }

    public void jumpToVCamView(View v) {
        // The button tag is the list index as text. Values are read through toString and parsed,
        // which works for doubles and for numeric strings alike.
        int index = Integer.parseInt(v.getTag().toString());

        Map<String,Object> vcam = savedPans.get(index);

        dewarperView.pan = Double.parseDouble(vcam.get("PAN").toString());
        dewarperView.tilt = Double.parseDouble(vcam.get("TILT").toString());
        dewarperView.roll = Double.parseDouble(vcam.get("ROLL").toString());
        dewarperView.zoom = Double.parseDouble(vcam.get("ZOOM").toString());
        dewarperView.drawView();
    }

    public void deleteVCam(View v){
        // The index is captured before the dialog. Because it is an int, updateVCams calls
        // remove(int), which removes by position rather than by value.
        final int index = Integer.parseInt(v.getTag().toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete VCam");
        builder.setMessage("Are you sure you want to delete "+savedPans.get(index).get("NAME").toString()+"?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateVCams(index);
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateVCams(int index){
        // Deleting shifts later entries down one place, which is why the buttons are relabelled
        // from the list at once.
        savedPans.remove(index);
        camera.getCamDetails().setVCams(savedPans);
        DataController.getInstance(getApplicationContext()).saveData();
        updateVCamButtonsVisibility(savedPans);
    }

    public void previousRecording(View v){
        // Moves to the following entry: index + 1 within the group, else the first entry of the
        // next group. For example, with three sections (groups 1 to 3), the last item of group 2
        // leads to group 3, item 0. At the end of group 3 nothing happens.
        if(selectedRecordingGroupIndex > 0){
            if(selectedRecordingIndex < recordingListAdapter.getChildrenCount(selectedRecordingGroupIndex)-1){
                selectRecording(selectedRecordingGroupIndex, (selectedRecordingIndex + 1));
            }else{
                if((selectedRecordingGroupIndex-1) < camera.getSdCardSectionsQueryNames().size()-1)
                    selectRecording((selectedRecordingGroupIndex + 1), 0);
            }
        }else{
            // Group 0 continues into group 1 only when the card reports at least one section.
            if(selectedRecordingIndex < recordingListAdapter.getChildrenCount(selectedRecordingGroupIndex)-1){
                selectRecording(selectedRecordingGroupIndex, (selectedRecordingIndex + 1));
            }else{
                if(camera.getSdCardSectionsQueryNames().size() > 0)
                    selectRecording((selectedRecordingGroupIndex + 1), 0);
            }
        }
    }

    public void playFromStartRecording(View v){
        // Seeks to 0 only while the player is running.
        if(videoPlayer != null){
            if(videoPlayer.isRunning()){
                videoPlayer.seek(0);
            }
        }
    }

    public void playPauseRecording(View v){
        // Switches between playing and paused while the player is running. The button shows the
        // action a tap will perform next.
        if(videoPlayer != null){
            if(videoPlayer.isRunning()){
                if(videoPlayer.isPaused()) {
                    videoPlayer.play();
                    playPauseButton.setBackgroundResource(R.drawable.pause_sel);
                }
                else {
                    videoPlayer.pause();
                    playPauseButton.setBackgroundResource(R.drawable.play_sel);
                }
            }
        }
    }

    public void exitRecording(View v){
        // Leaves recording mode and asks for the live camera again. With a player to stop,
        // videoStopped performs the reconnect.
        viewingRecording = false;
        hideRecordingControls();

        cameraRequested = true;
        recordingRequested = false;
        boolean streamDestroyed = false;
        if(videoPlayer != null){
            videoPlayer.stop();
            streamDestroyed = true;
        }
        cameraStreaming = false;
        recordingStreaming = false;
        loadingView.setVisibility(View.VISIBLE);
        // With no player there will be no stop callback, so the same continuation runs directly on
        // the UI thread.
        if(!streamDestroyed){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoPlayer = null;
                    removeVideoLayer();
                    if(cameraRequested){
                        cameraRequested = false;
                        if(camera != null){
                            if(camera.isDemoCam())
                                setupDemoCam();
                            else{
                                recordingListAdapter.setCamera(camera);
                                camera.setDelegate(MainActivity.this);
                                camera.connect();
                            }
                        }
                    }
                }
            });
        }


    }

    public void nextRecording(View v){
        // Moves to the earlier entry: index - 1, else the last entry of the group before. Below
        // group 2 it only steps within the group, so from item 0 of group 1 or 0 nothing happens.
        if(selectedRecordingGroupIndex > 1){
            if(selectedRecordingIndex > 0){
                selectRecording(selectedRecordingGroupIndex, (selectedRecordingIndex - 1));
            }else{
                if(selectedRecordingGroupIndex > 0)
                    selectRecording((selectedRecordingGroupIndex - 1), recordingListAdapter.getChildrenCount(selectedRecordingGroupIndex - 1)-1);
            }
        }else{
            if(selectedRecordingIndex > 0)
                selectRecording(selectedRecordingGroupIndex, (selectedRecordingIndex - 1));
        }
    }

    public void showRecordingControls(){
        // The scrubber slides up, and as it starts the controls fade in. This happens only while a
        // recording is viewed and the controls are hidden. Outside recording mode both are hidden
        // at once.
        if(viewingRecording){
            if(recordingControlsContainer.getVisibility() == View.GONE || recordingControlsContainer.getVisibility() == View.INVISIBLE){
                Animation slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_up_animation);
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        scrubberContainer.setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                recordingControlsContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        recordingControlsContainer.startAnimation(fadeInAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scrubberContainer.startAnimation(slideUpAnimation);
            }
        }else{
            recordingControlsContainer.setVisibility(View.GONE);
            scrubberContainer.setVisibility(View.GONE);
        }
    }

    public void hideRecordingControls(){
        // The reverse of showRecordingControls: the controls fade out as the scrubber slides down,
        // and each becomes GONE when its animation ends. Outside recording mode both hide at once.
        if(viewingRecording){
            Animation slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_down_animation);
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            recordingControlsContainer.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    recordingControlsContainer.startAnimation(fadeOutAnimation);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    scrubberContainer.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scrubberContainer.startAnimation(slideDownAnimation);
        }else{
            recordingControlsContainer.setVisibility(View.GONE);
            scrubberContainer.setVisibility(View.GONE);
        }
    }

    private void showToast(ArrayList<Map<String,String>> toasts){
        if(toasts != null){
            // Only the first entry is used. Its message is rendered from HTML, and its duration
            // sets how many short toasts are queued: duration 5 gives 2.5, so the loop runs for i
            // = 0, 1, 2 (3 toasts). Durations below 2 give one toast.
            Spanned message = Html.fromHtml(toasts.get(0).get("message"));
            double length = Integer.parseInt(toasts.get(0).get("duration")) >= 2 ? ((double) Integer.parseInt(toasts.get(0).get("duration")))/2 : 1;
            for(int i =0; i<length; i++){
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe Layout is refreshing:"+swipeLayout.isRefreshing());
        // A refresh is refused while recordings are still loading from an earlier request.
        // Otherwise the list shows its loading state and SD-card details are fetched, with
        // sdCardReady and recordingsLoaded ending the refresh.
        if(!loadingRecording){
            loadingRequested = true;
            recordingListAdapter.setLoadingRecordings(loadingRequested);
            recordingListAdapter.notifyDataSetChanged();
            camera.getSDCardDetails();
        }else{
            swipeLayout.setRefreshing(false);
        }
    }
}
