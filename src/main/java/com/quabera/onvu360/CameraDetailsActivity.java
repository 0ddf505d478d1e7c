/*
 * Edits a camera's connection details and saves them into DataController, for a new camera or one
 * already stored. onCreate reads the "newCam" extra. For a stored camera it loads the camera by
 * group and index, fills the form, and selects the camera's group and mount button. refreshStreams
 * builds a fresh EvoCamera from the form with this activity as its delegate and calls
 * checkProduct. The delegate callbacks then either list the streams the camera reports and set
 * camChecked, or report an error. The save menu item reads camChecked to choose between adding or
 * updating the checked camera and rebuilding an existing one from the form. Both save paths return
 * the camera's group and index to the caller.
 */
package com.quabera.onvu360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quabera.onvu360.Utils.SegmentedRadioButton;
import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import java.util.List;

public class CameraDetailsActivity extends AppCompatActivity implements EvoCamera.EvoCameraDelegate {

    private EditText camNameEditText;
    private EditText rtspPortEditText;
    private EditText passwordEditText;
    private EditText sdCardPortEditText;
    private EditText usernameEditText;
    private EditText ipAddressEditText;
    private EditText customRtspUrlEditText;
    private EditText httpPortEditText;
    private EditText secureHttpPortEditText;

    private Switch threesixtyCamSwitch;
    private Switch useSecureServerSwitch;
    private Switch customRtspUrlSwitch;

    TextView txtCameraStreamDetails;
    TextView txtCameraStreamSelected;
    TextView txtRefreshStreams;
    private SegmentedRadioButton selectPrimaryRadioButton;
    private SegmentedRadioButton selectSecondaryRadioButton;
    private SegmentedRadioButton selectVCams1RadioButton;
    private SegmentedRadioButton selectVCams2RadioButton;
    private SegmentedRadioButton selectVCams3RadioButton;
    private SegmentedRadioButton selectVCams4RadioButton;

    private RadioGroup orientationSelector;
    private RadioGroup streamSelector;
    /**
     * Selected stream: 0 primary, 1 secondary, 2 to 5 for VCam 1 to 4. It is set by the stream
     * selector and showRefreshedStreams, and createCamDetails copies it into new details.
     */
    private int stream;
    /**
     * Set by the orientation listener from the checked mount button; createCamDetails copies it
     * into new details.
     */
    private int mountType;
    private Spinner camGroupsSpinner;
    private Button deleteCameraButton;

    private ProgressBar refreshingStreamsLoading;

    /**
     * Backs the group spinner; addCamGroup calls notifyDataSetChanged on it after adding a group.
     */
    ArrayAdapter<String> dataAdapter;

    /**
     * Group name taken from the spinner; createCamDetails writes it into every details object it
     * builds.
     */
    private String selectedGroup;

    /**
     * These three flags mirror the three switches and are flipped by multiSwitchListener on each
     * change; createCamDetails reads them instead of the switches.
     */
    private boolean customRtspUrlEnabled = false;
    private boolean threesixtyCamEnabled = false;
    private boolean useSecureServerEnabled = false;

    /**
     * Camera being edited. refreshStreams replaces it with a new EvoCamera built from the form, so
     * after a refresh it is no longer the stored object.
     */
    private EvoCamera camera;
    /**
     * Taken from the "newCam" extra; it decides whether delete is shown and whether a save adds or
     * updates.
     */
    private boolean isNewCam;
    /**
     * Camera as loaded from DataController, null for a new camera. It is the entry that
     * updateCamera replaces, and the source of the VCams and snapshot that createCamDetails keeps.
     */
    private EvoCamera originalCamera;
    /**
     * Group and position sent back in the result intent; a new camera starts with -1 as its index.
     */
    private String cameraGroup;
    private int cameraIndex;


    private static final String TAG = "CameraDetailsActivity";

    /**
     * True only after streamDataLoaded, and cleared by streamError; the save menu item and the
     * stream selector both read it.
     */
    private boolean camChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_details);

        // Get the intent
        Intent intent = this.getIntent();
        // A missing extra defaults to true, so the screen then behaves as for a new camera.
        isNewCam = intent.getBooleanExtra("newCam",true);
        // Get the EditText View
        camNameEditText = (EditText)findViewById(R.id.cam_name_edit_text);
        ipAddressEditText = (EditText)findViewById(R.id.ip_address_edit_text);
        httpPortEditText = (EditText)findViewById(R.id.http_port_edit_text);
        rtspPortEditText = (EditText)findViewById(R.id.rtsp_port_edit_text);
        usernameEditText = (EditText)findViewById(R.id.username_edit_text);
        passwordEditText = (EditText)findViewById(R.id.password_edit_text);

        customRtspUrlSwitch = (Switch) findViewById(R.id.custom_rtsp_url_switch);
        // The flags are still false here, so all three switches start unchecked. updateView's
        // setChecked calls and the user's taps change them through the listener.
        customRtspUrlSwitch.setChecked(customRtspUrlEnabled);
        customRtspUrlSwitch.setOnCheckedChangeListener(multiSwitchListener);

        customRtspUrlEditText = (EditText)findViewById(R.id.custom_rtsp_url_edit_text);

        threesixtyCamSwitch = (Switch)findViewById(R.id.threesixty_cam_switch);
        threesixtyCamSwitch.setOnCheckedChangeListener(multiSwitchListener);
        threesixtyCamSwitch.setChecked(threesixtyCamEnabled);

        sdCardPortEditText = (EditText)findViewById(R.id.sd_card_port_edit_text);

        useSecureServerSwitch = (Switch) findViewById(R.id.use_secure_server_switch);
        useSecureServerSwitch.setOnCheckedChangeListener(multiSwitchListener);
        useSecureServerSwitch.setChecked(useSecureServerEnabled);
        secureHttpPortEditText = (EditText)findViewById(R.id.secure_http_port_edit_text);

        txtCameraStreamDetails = (TextView) findViewById(R.id.txtCameraStreamDetails);
        txtCameraStreamSelected = (TextView) findViewById(R.id.txtCameraStreamSelected);
        txtRefreshStreams = (TextView) findViewById(R.id.refresh_streams_text_view);

        orientationSelector = (RadioGroup)findViewById(R.id.orientation_selector);
        // The stream type is read from the group's checked id, and the reset to 0 means an
        // unmatched id falls back to ceiling.
        orientationSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 0 = ceiling, 1 = wall, 2 = inverted wall, 3 = table
                mountType = 0;
                int selected=orientationSelector.getCheckedRadioButtonId();
                switch (selected)
                {
                    case R.id.mountCeilingButton:
                        mountType = 0;
                        break;
                    case R.id.mountWallButton:
                        mountType = 1;
                        break;
                    case R.id.mountWallInvButton:
                        mountType = 2;
                        break;
                    case R.id.mountTableButton:
                        mountType = 3;
                        break;
                }
                // Before the first refresh of a new camera, camera is null, so the choice lives
                // only in mountType until createCamDetails copies it.
                if(camera != null) {
                    camera.getCamDetails().setMountType(mountType);
                }
            }
        });

        deleteCameraButton = (Button) findViewById(R.id.delete_camera_button);
        // A new camera has no stored entry yet, so there is nothing to delete.
        if(isNewCam) {
            deleteCameraButton.setVisibility(View.GONE);
        }

        streamSelector = (RadioGroup)findViewById(R.id.stream_selector);
        // Each case shows which stream is selected and sets the stream index. The primary and
        // secondary cases show the quality string found at the stream's index in
        // getStreamQualities, followed by the codec. VCam cases hide the details line.
        streamSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                txtRefreshStreams.setVisibility(View.VISIBLE);
                txtCameraStreamDetails.setVisibility(View.VISIBLE);
                txtCameraStreamSelected.setVisibility(View.VISIBLE);

                switch (checkedId) {
                    case R.id.select_primary_radio_button:
                        txtCameraStreamSelected.setText("Primary stream selected.");
                        txtCameraStreamDetails.setText(camera.getStreamQualities().get(camera.getMainStream())+camera.getMainCodec());
                        stream = 0;
                        break;
                    case R.id.select_secondary_radio_button:
                        txtCameraStreamSelected.setText("Secondary stream selected.");
                        txtCameraStreamDetails.setText(camera.getStreamQualities().get(camera.getSecondaryStream())+camera.getSecondaryCodec());
                        stream = 1;
                        break;
                    case R.id.select_vcam1_radio_button:
                        txtCameraStreamSelected.setText("VCam 1 selected.");
                        txtCameraStreamDetails.setVisibility(View.GONE);
                        stream = 2;
                        break;
                    case R.id.select_vcam2_radio_button:
                        txtCameraStreamSelected.setText("VCam 2 selected.");
                        txtCameraStreamDetails.setVisibility(View.GONE);
                        stream = 3;
                        break;
                    case R.id.select_vcam3_radio_button:
                        txtCameraStreamSelected.setText("VCam 3 selected.");
                        txtCameraStreamDetails.setVisibility(View.GONE);
                        stream = 4;
                        break;
                    case R.id.select_vcam4_radio_button:
                        txtCameraStreamSelected.setText("VCam 4 selected.");
                        txtCameraStreamDetails.setVisibility(View.GONE);
                        stream = 5;
                        break;
                }
                // The choice reaches the camera only after a successful check; otherwise it stays
                // in stream, and createCamDetails picks it up when an existing camera is rebuilt
                // on save.
                if(camChecked && camera != null) {
                    camera.getCamDetails().setStreamType(stream);
                }
                txtRefreshStreams.setText(camera.getCameraTypeName());
                Log.d(TAG, "Stream number = " + stream);
            }
        });
        selectPrimaryRadioButton = (SegmentedRadioButton)findViewById(R.id.select_primary_radio_button);
        selectSecondaryRadioButton = (SegmentedRadioButton)findViewById(R.id.select_secondary_radio_button);
        selectVCams1RadioButton = (SegmentedRadioButton)findViewById(R.id.select_vcam1_radio_button);
        selectVCams2RadioButton = (SegmentedRadioButton)findViewById(R.id.select_vcam2_radio_button);
        selectVCams3RadioButton = (SegmentedRadioButton)findViewById(R.id.select_vcam3_radio_button);
        selectVCams4RadioButton = (SegmentedRadioButton)findViewById(R.id.select_vcam4_radio_button);

        refreshingStreamsLoading = (ProgressBar) findViewById(R.id.refreshingStreamsLoading);

        // Every stream button starts hidden; showRefreshedStreams later shows only those the
        // checked camera reports as enabled.
        selectPrimaryRadioButton.setVisibility(View.GONE);
        selectSecondaryRadioButton.setVisibility(View.GONE);
        selectVCams1RadioButton.setVisibility(View.GONE);
        selectVCams2RadioButton.setVisibility(View.GONE);
        selectVCams3RadioButton.setVisibility(View.GONE);
        selectVCams4RadioButton.setVisibility(View.GONE);

        // The adapter and listener must be in place before the stored camera's group is selected
        // further down.
        addGroups();
        if(!isNewCam)
        {
            cameraGroup = intent.getStringExtra("cameraGroup");
            cameraIndex = intent.getIntExtra("cameraIndex",-1);
            // The camera is looked up by the group name and index from the intent.
            EvoCamera cam = DataController.getInstance(getApplicationContext()).getGroupCamera(cameraGroup,cameraIndex);

            // updateView runs before camera is set. Its setChecked calls go through
            // multiSwitchListener, so the three flags follow the stored switch values.
            updateView(cam.getCamDetails());
            this.originalCamera = cam;
            camera = cam;
            // Starting from the stored stream type means an edit saved without a refresh keeps the
            // camera's stream.
            stream = cam.getCamDetails().getStreamType();
            camGroupsSpinner = (Spinner) findViewById(R.id.cam_groups_spinner);
            // The spinner position is the group's index in the DataController group list, which is
            // the same list the adapter was built on.
            int index = DataController.getInstance(getApplicationContext()).getGroups(false).indexOf(cameraGroup);
            camGroupsSpinner.setSelection(index);

            SegmentedRadioButton btn = null;
            // Mount types 0 to 3 map to the four mount buttons; checking one fires the orientation
            // listener. For example, a stored type of 2 checks mountWallInvButton, and the
            // listener sets mountType to 2 and writes it back to camera, which is already assigned
            // at this point.
            switch(camera.getCamDetails().getMountType()){
                case 0:btn = (SegmentedRadioButton)findViewById(R.id.mountCeilingButton);
                    break;
                case 1:btn = (SegmentedRadioButton)findViewById(R.id.mountWallButton);
                    break;
                case 2:btn = (SegmentedRadioButton)findViewById(R.id.mountWallInvButton);
                    break;
                case 3:btn = (SegmentedRadioButton)findViewById(R.id.mountTableButton);
                    break;
            }
            btn.setChecked(true);

        }
        else
        {
            // A new camera starts in the "Cameras" group with no position.
            cameraGroup = "Cameras";
            cameraIndex = -1;
        }

        // Falls back to "Cameras" when an existing camera's intent carries no group name.
        selectedGroup = cameraGroup!=null?cameraGroup:"Cameras";
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onBackPressed() {
        // The camera stops sending callbacks to this activity once it closes.
        if(camera != null)
        {
            camera.setDelegate(null);
        }
        // Back still reports RESULT_OK with the current group and index, even though nothing is
        // saved on this path.
        Intent data = new Intent();
        data.putExtra("cameraGroup", cameraGroup);
        data.putExtra("cameraIndex", cameraIndex);
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    // --------------------------------------------------------------------------------------
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cam_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.save_cam_details) {

            // save the camera details - if the camera details are ok
            if(camera != null) {
                // Only a camera whose streams were loaded is added or updated as it stands; it was
                // built from the form during the refresh.
                if(camChecked) {
                    if(isNewCam) {
                        // add camera
                        DataController.getInstance(getApplicationContext()).addCamera(camera);
                    } else {
                        // update the camera even if it is in another group
                        DataController.getInstance(getApplicationContext()).updateCamera(originalCamera, camera);
                    }
                    DataController.getInstance(getApplicationContext()).saveData();

                    // The index is taken as the last position in the camera's group: a group
                    // holding 3 cameras after the save gives index 2.
                    cameraIndex = DataController.getInstance(getApplicationContext()).getGroupCameras(camera.getCamDetails().getGroup()).size() - 1;

                    Intent data = new Intent();
                    // The group comes from the camera details, which the spinner may have changed
                    // since the screen opened.
                    data.putExtra("cameraGroup", camera.getCamDetails().getGroup());
                    data.putExtra("cameraIndex", cameraIndex);
                    setResult(Activity.RESULT_OK, data);
                    finish();

                } else {
                    // Without a successful check, only an existing camera can be saved, by
                    // rebuilding it from the form.
                    if(!isNewCam) {
                        Log.d(TAG, "!newCam so update camera details");
                        // The camera is rebuilt from the form, so the edits are saved. A form with
                        // an empty required field keeps the stored details.
                        EvoCameraDetails camDetails = createCamDetails();
                        if(camDetails != null)
                            camera = new EvoCamera(camDetails);
                        // update the camera details of the existing camera in the group
                        DataController.getInstance(getApplicationContext()).updateCamera(originalCamera, camera);

                        DataController.getInstance(getApplicationContext()).saveData();
                        // The updated camera is now the last one in its group.
                        cameraIndex = DataController.getInstance(getApplicationContext()).getGroupCameras(camera.getCamDetails().getGroup()).size() - 1;
                        Intent data = new Intent();
                        data.putExtra("cameraGroup", cameraGroup);
                        data.putExtra("cameraIndex", cameraIndex);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        // A new camera cannot be saved until a refresh has loaded its streams.
                        AlertDialog.Builder alert = new AlertDialog.Builder(CameraDetailsActivity.this);
                        alert.setTitle("Check camera streams");
                        alert.setMessage("Cannot save camera without selecting the stream. Press 'Refresh Streams' button and select the stream you want to connect too.");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alert.show();

                    }
                }

            } else {
                // camera is null only for a new camera that has never been refreshed with valid
                // details.
                AlertDialog.Builder alert = new AlertDialog.Builder(CameraDetailsActivity.this);
                alert.setTitle("Missing Camera Details");
                alert.setMessage("Cannot save camera without valid camera details.");

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alert.show();

            }
        }

        // Every menu item, including save after finish, still goes through the superclass handler.
        return super.onOptionsItemSelected(item);
    }
    // --------------------------------------------------------------------------------------


    public void addCamGroup(View view) {
        // Asks for a new group name in a dialog with a single text field.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Add Group");
        alert.setMessage("Enter a new group name.");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                final String groupName = input.getText().toString();
                // validateGroup returns true when the name is already taken; only an unused name
                // is added, saved and assigned to the current camera.
                final boolean isUsed = DataController.getInstance(getApplicationContext()).validateGroup(groupName);
                if (!isUsed) { // valid group name not used
                    DataController.getInstance(getApplicationContext()).addGroup(groupName);
                    DataController.getInstance(getApplicationContext()).saveData();

                    if (camera != null) {
                        camera.getCamDetails().setGroup(groupName);
                    }

                }
                CameraDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is refreshed in both cases. An unused name becomes the
                        // selected group, and a used name shows an error.
                        CameraDetailsActivity.this.dataAdapter.notifyDataSetChanged();
                        if (isUsed) {  // group name has already been used before
                            AlertDialog.Builder alertUsedGroup = new AlertDialog.Builder(CameraDetailsActivity.this);
                            alertUsedGroup.setTitle("Group Error");
                            alertUsedGroup.setMessage("This group name has already been used.");

                            alertUsedGroup.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            alertUsedGroup.show();
                        } else { // set newly added group as viewed group
                            camGroupsSpinner = (Spinner) findViewById(R.id.cam_groups_spinner);
                            // Selects the last entry of the group list as the newly added group,
                            // which also runs the spinner listener.
                            camGroupsSpinner.setSelection(DataController.getInstance(getApplicationContext()).getGroups(false).size() - 1);
                        }

                    }
                });

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }


    // adds the existing camera groups to a dropdown list of camera groups in the camera details screen
    public void addGroups() {
        camGroupsSpinner = (Spinner) findViewById(R.id.cam_groups_spinner);
        // The adapter is built on the group list that DataController returns here.
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, DataController.getInstance(getApplicationContext()).getGroups(false));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camGroupsSpinner.setAdapter(dataAdapter);

        camGroupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This also runs for the selection made in onCreate and in addCamGroup, not only
                // for user picks. The camera's own group, as selected in onCreate, keeps its index.
                selectedGroup = DataController.getInstance(getApplicationContext()).getGroups(false).get(position);
                if (camera != null && !selectedGroup.equals(camera.getCamDetails().getGroup())) {
                    camera.getCamDetails().setGroup(selectedGroup);
                    cameraGroup = selectedGroup;
                    // In another group the index is taken as the last position there, matching
                    // what a save computes.
                    cameraIndex = DataController.getInstance(getApplicationContext()).getGroupCameras(camera.getCamDetails().getGroup()).size() - 1;
                    Log.d(TAG, "Camera set to new group " + selectedGroup);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, new details fall back to the "Cameras" group.
                selectedGroup = "Cameras";   // if none are selected

            }
        });
    }

    /*
    * Call this function from OnCLick of the delete Button
    * */


    public void deleteCamera(View view) {


        // Asks for confirmation before deleting the current camera and saving the data.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Delete Camera");
        alert.setMessage("Are you sure you want to delete the camera.");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DataController.getInstance(getApplicationContext()).deleteCamera(camera);
                DataController.getInstance(getApplicationContext()).saveData();


                // RESULT_CANCELED with an empty intent tells the caller that no group or index
                // comes back.
                Intent data = new Intent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public void refreshStreams(View view) {

        // createCamDetails returns null when the IP address, name, password or username is empty,
        // which leads to the error dialog below.
        EvoCameraDetails camDetails = createCamDetails();
        if (camDetails != null) {
            // The new camera replaces any earlier one. The delegate is set before checkProduct so
            // that streamDataLoaded or streamError reaches this activity.
            camera = new EvoCamera(camDetails);
            if (camera != null) {
                camera.setDelegate(this);

                camera.checkProduct();
                // The progress bar stays up and the stream texts stay hidden until a callback
                // arrives.
                refreshingStreamsLoading.setVisibility(View.VISIBLE);
                txtCameraStreamDetails.setVisibility(View.GONE);
                txtCameraStreamSelected.setVisibility(View.GONE);
                txtRefreshStreams.setVisibility(View.GONE);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Missing Camera Details");
                alert.setMessage("Cannot refresh streams without valid camera details.");

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshingStreamsLoading.setVisibility(View.GONE);
                    }
                });

                alert.show();

            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Missing Camera Details");
            alert.setMessage("Cannot refresh streams without valid camera details.");

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshingStreamsLoading.setVisibility(View.GONE);
                }
            });

            alert.show();

        }
    }

    public void showRefreshedStreams() {

        // Every stream button is hidden first, so buttons from an earlier refresh do not stay
        // visible.
        selectPrimaryRadioButton.setVisibility(View.GONE);
        selectSecondaryRadioButton.setVisibility(View.GONE);
        selectVCams1RadioButton.setVisibility(View.GONE);
        selectVCams2RadioButton.setVisibility(View.GONE);
        selectVCams3RadioButton.setVisibility(View.GONE);
        selectVCams4RadioButton.setVisibility(View.GONE);

        refreshingStreamsLoading.setVisibility(View.GONE);

        boolean mainStreamEnabled = false;
        boolean secondaryStreamEnabled = false;
        // The camera reports stream enablement as strings, and "1" means enabled.
        if (camera.getMainStreamEnabled().equalsIgnoreCase("1")) {
            selectPrimaryRadioButton.setVisibility(View.VISIBLE);
            mainStreamEnabled = true;
        }
        if (camera.getSecondaryStreamEnabled().equalsIgnoreCase("1")) {
            selectSecondaryRadioButton.setVisibility(View.VISIBLE);
            secondaryStreamEnabled = true;
        }

        // Four entries are read, in order VCam 1 to VCam 4.
        List<Boolean> vCamsEnabled = camera.getvCamsEnabled();
        if (vCamsEnabled.get(0)) {
            selectVCams1RadioButton.setVisibility(View.VISIBLE);
        }
        if (vCamsEnabled.get(1)) {
            selectVCams2RadioButton.setVisibility(View.VISIBLE);
        }
        if (vCamsEnabled.get(2)) {
            selectVCams3RadioButton.setVisibility(View.VISIBLE);
        }
        if (vCamsEnabled.get(3)) {
            selectVCams4RadioButton.setVisibility(View.VISIBLE);
        }

        txtRefreshStreams.setVisibility(View.VISIBLE);
        txtCameraStreamDetails.setVisibility(View.VISIBLE);
        txtCameraStreamSelected.setVisibility(View.VISIBLE);
        // The default choice is primary if enabled, else secondary, else the first enabled VCam.
        // For example, with main "0", secondary "1" and VCams [false, true, false, false], the
        // secondary stream is shown and stream becomes 1.
        if (mainStreamEnabled) {
            txtCameraStreamSelected.setText("Primary stream selected.");
            txtCameraStreamDetails.setText(camera.getStreamQualities().get(camera.getMainStream()) + camera.getMainCodec());
            txtRefreshStreams.setText(camera.getCameraTypeName());
        } else if (secondaryStreamEnabled) {
            txtCameraStreamSelected.setText("Secondary stream selected.");
            txtCameraStreamDetails.setText(camera.getStreamQualities().get(camera.getSecondaryStream()) + camera.getSecondaryCodec());
            txtRefreshStreams.setText(camera.getCameraTypeName());
        } else {
            String vCamText = "";
            if (vCamsEnabled.get(0)) {
                vCamText = "VCam 1";
                // Checking a VCam button also fires the stream selector; at that point camChecked
                // is still false, so the stream type is only written into the camera further down.
                selectVCams1RadioButton.setChecked(true);
            } else if (vCamsEnabled.get(1)) {
                vCamText = "VCam 2";
                selectVCams2RadioButton.setChecked(true);
            } else if (vCamsEnabled.get(2)) {
                vCamText = "VCam 3";
                selectVCams3RadioButton.setChecked(true);
            } else if (vCamsEnabled.get(3)) {
                vCamText = "VCam 4";
                selectVCams4RadioButton.setChecked(true);
            }
            txtRefreshStreams.setVisibility(View.VISIBLE);
            txtCameraStreamDetails.setVisibility(View.GONE);
            txtCameraStreamSelected.setVisibility(View.VISIBLE);
            txtCameraStreamSelected.setText(vCamText + " selected.");
            txtRefreshStreams.setText(camera.getCameraTypeName());
        }
        // When neither stream nor any VCam is enabled, stream keeps its previous value.
        if (mainStreamEnabled) {
            stream = 0;
        } else if (secondaryStreamEnabled) {
            stream = 1;
        } else {
            if (vCamsEnabled.get(0)) {
                stream = 2;
            } else if (vCamsEnabled.get(1)) {
                stream = 3;
            } else if (vCamsEnabled.get(2)) {
                stream = 4;
            } else if (vCamsEnabled.get(3)) {
                stream = 5;
            }
        }
        Log.d(TAG, "Stream number = " + stream);
        if(camera != null)
        {
            // This writes the chosen stream into the checked camera's details, which the save path
            // stores as they are.
            camera.getCamDetails().setStreamType(stream);
        }
    }


    private EvoCameraDetails createCamDetails() {
        // The four required fields are checked in order, and the first empty one makes the result
        // null.
        if (ipAddressEditText.getText().toString().equalsIgnoreCase("")) {
            return null;
        } else if (camNameEditText.getText().toString().equalsIgnoreCase("")) {
            return null;
        } else if (passwordEditText.getText().toString().equalsIgnoreCase("")) {
            return null;
        } else if (usernameEditText.getText().toString().equalsIgnoreCase("")) {
            return null;
        }

        EvoCameraDetails camDetails = new EvoCameraDetails();
        // Defaults used for any port field left blank.
        int httpPort = 80, httpsPort = 443, rtspPort = 554, sdPort = 9554;

        // The parses run in order, and the first bad value ends them. For example, http "8080",
        // https "abc" and rtsp "600" give ports 8080, 443, 554 and 9554, because the rtsp and sd
        // values are never read.
        try {
            if (!httpPortEditText.getText().toString().equalsIgnoreCase("")) {
                httpPort = Integer.parseInt(httpPortEditText.getText().toString());
            }
            if (!secureHttpPortEditText.getText().toString().equalsIgnoreCase("")) {
                httpsPort = Integer.parseInt(secureHttpPortEditText.getText().toString());
            }
            if (!rtspPortEditText.getText().toString().equalsIgnoreCase("")) {
                rtspPort = Integer.parseInt(rtspPortEditText.getText().toString());
            }
            if (!sdCardPortEditText.getText().toString().equalsIgnoreCase("")) {
                sdPort = Integer.parseInt(sdCardPortEditText.getText().toString());
            }
        } catch (NumberFormatException e) {
            // invalid port: the remaining ports keep their defaults
        }

        camDetails.setAddress(ipAddressEditText.getText().toString());
        // The 180 flag is always the opposite of the 360 switch.
        camDetails.setCam180(!threesixtyCamEnabled);
        camDetails.setCam360(threesixtyCamEnabled);
        camDetails.setCustomURL(customRtspUrlEditText.getText().toString());
        camDetails.setGroup(selectedGroup);
        // The group index is always 0 here.
        camDetails.setGroupIndex(0);
        camDetails.setHttpPort(httpPort);
        camDetails.setHttpsPort(httpsPort);
        camDetails.setMountType(mountType);
        camDetails.setName(camNameEditText.getText().toString());
        camDetails.setPass(passwordEditText.getText().toString());
        camDetails.setRtspPort(rtspPort);
        camDetails.setSdPort(sdPort);
        camDetails.setSsl(useSecureServerEnabled);
        // stream is whatever the selector or the last refresh set, or the stored type for an
        // existing camera.
        camDetails.setStreamType(stream);
        camDetails.setUseCustomURL(customRtspUrlEnabled);
        camDetails.setUser(usernameEditText.getText().toString());
        // An existing camera keeps its saved VCams and snapshot, which the form does not show.
        if(originalCamera != null) {
            camDetails.setVCams(originalCamera.getCamDetails().getVCams());
            camDetails.setSnapshot(originalCamera.getCamDetails().getSnapshot());
        }

        return camDetails;
    }

    private void updateView(EvoCameraDetails camDetails) {
        // Fills the form from stored details; ports are turned into text by string concatenation.
        ipAddressEditText.setText(camDetails.getAddress());

        // These setChecked calls trigger multiSwitchListener only when a switch actually changes
        // state, which keeps the flags in line with the switches.
        threesixtyCamSwitch.setChecked(camDetails.isCam360());

        customRtspUrlEditText.setText(camDetails.getCustomURL());
        httpPortEditText.setText(camDetails.getHttpPort() + "");
        secureHttpPortEditText.setText(camDetails.getHttpsPort() + "");
        camNameEditText.setText(camDetails.getName());
        passwordEditText.setText(camDetails.getPass());
        rtspPortEditText.setText(camDetails.getRtspPort() + "");
        sdCardPortEditText.setText(camDetails.getSdPort() + "");
        useSecureServerSwitch.setChecked(camDetails.isSsl());
        customRtspUrlSwitch.setChecked(camDetails.isUseCustomURL());
        usernameEditText.setText(camDetails.getUser());

    }

    /**
     * Each change flips the matching flag instead of reading isChecked. This tracks the switch
     * only because the flags start false with the switches unchecked, and a change event always
     * means a real state change.
     */
    final CompoundButton.OnCheckedChangeListener multiSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.custom_rtsp_url_switch:
                    customRtspUrlEnabled = !customRtspUrlEnabled;
                    break;
                case R.id.threesixty_cam_switch:
                    threesixtyCamEnabled = !threesixtyCamEnabled;
                    break;
                case R.id.use_secure_server_switch:
                    useSecureServerEnabled = !useSecureServerEnabled;
                    break;
            }
        }
    };

    /**
     * This screen only reacts to the stream callbacks, so the other delegate methods are left
     * empty.
     */
    @Override
    public void sdCardOperation(int operation, boolean status) {

    }

    @Override
    public void recordingsLoaded(boolean hasMore) {

    }

    @Override
    public void snapShotCaptured(byte[] img) {

    }

    @Override
    public void streamDataLoaded() {
        // The UI work is posted to the UI thread. camChecked is set after showRefreshedStreams, so
        // the stream selector events fired inside it do not write into the camera.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRefreshedStreams();
                camChecked = true;
            }
        });

    }

    @Override
    public void streamError() {
        // The flag is cleared at once, so a save during the error sends a new camera to the alert
        // and an existing one to a rebuild from the form.
        camChecked = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(CameraDetailsActivity.this);
                alert.setTitle("Camera Connection Error");
                alert.setMessage("Cannot connect to the camera please check your camera details.");

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress bar started by refreshStreams is hidden only when the user
                        // closes this dialog.
                        refreshingStreamsLoading.setVisibility(View.GONE);
                    }
                });

                alert.show();

            }
        });
    }

    @Override
    public void cameraReady() {

    }

    @Override
    public void recordingReady(String recordingName) {

    }

    @Override
    public void sdCardReady() {

    }
}
