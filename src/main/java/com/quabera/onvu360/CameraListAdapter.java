/*
 * Fills the camera drawer's expandable list: group rows show a group name with a delete button for
 * groups the user added, and child rows show a camera's name, its stored snapshot and either an
 * edit button or, for demo cameras, a download button. Nothing is cached, so every count and row
 * is read again from DataController when the list asks for it. Clicks go to MainActivity
 * (deleteCamGroup, downloadDemoCam) or start CameraDetailsActivity for a result. The adapter keeps
 * only the activity that takes those clicks and a context for inflating rows and looking up
 * strings.
 */
package com.quabera.onvu360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabera.onvu360.data.DataController;
import com.quabera.onvu360.model.EvoCamera;

import java.util.List;

/**
 * Camera drawer list. Groups and cameras are read from DataController on every call, with the
 * same indices as MainActivity.selectCamera and DataController.getGroupCamera(int, int): the
 * groups of getGroups(true), "Demo Cameras" last.
 */
public class CameraListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives the button clicks and starts CameraDetailsActivity.
     */
    private final MainActivity activity;
    private final Context context;

    public CameraListAdapter(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Fetched through getInstance with the application context on every call rather than kept in a
     * field.
     */
    private DataController data() {
        return DataController.getInstance(context.getApplicationContext());
    }

    private List<String> groups() {
        return data().getGroups(true);
    }

    @Override
    public int getGroupCount() {
        return groups().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group name is looked up by position first, so a position outside the current
        // getGroups(true) list throws from List.get; the list view has to be told of changes to
        // the groups.
        return data().getGroupCameras(groups().get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return data().getGroupCamera(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which fits hasStableIds returning false: an id names a row only
        // until the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row keeps the text, visibility and listeners set when it was last drawn, so
        // every branch below sets each of them again.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.camera_list_group, parent, false);

        String groupName = groups().get(groupPosition);
        ((TextView) convertView.findViewById(R.id.group_name_text_view)).setText(groupName);

        // "Cameras" takes the cameras of a deleted group and the demo group comes from the
        // configuration, so only the groups the user added can be deleted.
        Button deleteButton = (Button) convertView.findViewById(R.id.delete_group_button);
        if (groupName.equals("Cameras") || groupName.equals("Demo Cameras")) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            // The tag carries the group name, because deleteCamGroup receives only the clicked
            // view.
            deleteButton.setTag(groupName);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.deleteCamGroup(v);
                }
            });
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.camera_list_item, parent, false);

        final EvoCamera cam = data().getGroupCamera(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.camera_name_text_view)).setText(cam.getCamDetails().getName());

        // The snapshot is stored as Base64 JPEG by MainActivity.snapShotCaptured.
        ImageView snapshotView = (ImageView) convertView.findViewById(R.id.camera_snapshot_image_view);
        // Reset to null so that a recycled row never shows another camera's picture; an empty,
        // non-Base64 or undecodable snapshot leaves the view blank, since decodeByteArray returns
        // null for data it cannot decode.
        Bitmap snapshot = null;
        String encoded = cam.getCamDetails().getSnapshot();
        if (encoded != null && encoded.length() > 0) {
            try {
                byte[] jpeg = Base64.decode(encoded, Base64.DEFAULT);
                snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } catch (IllegalArgumentException e) {
                // not Base64: no picture
            }
        }
        snapshotView.setImageBitmap(snapshot);

        Button editButton = (Button) convertView.findViewById(R.id.edit_camera_button);
        Button downloadButton = (Button) convertView.findViewById(R.id.download_demo_button);

        if (cam.isDemoCam()) {
            editButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.downloadDemoCam(cam);
                }
            });
            // isDownloading is checked before hasDownloaded, so a running download shows the
            // downloading label whatever hasDownloaded would return; only when neither holds is
            // the button enabled.
            if (cam.isDownloading()) {
                downloadButton.setText(R.string.downloading);
                downloadButton.setEnabled(false);
            } else if (cam.hasDownloaded(context)) {
                downloadButton.setText(R.string.downloaded);
                downloadButton.setEnabled(false);
            } else {
                downloadButton.setText(R.string.download);
                downloadButton.setEnabled(true);
            }
        } else {
            downloadButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As MainActivity.addNewCam, for an existing camera; the result comes back
                    // to onActivityResult with request code 1.
                    activity.stopCamsIfRunning();
                    data().setCameFromCameraDetails(true);
                    // groupPosition and childPosition are fixed when the row is drawn, but the
                    // group name is read from groups() at click time.
                    Intent intent = new Intent(activity.getBaseContext(), CameraDetailsActivity.class);
                    intent.putExtra("newCam", false);
                    intent.putExtra("cameraGroup", groups().get(groupPosition));
                    intent.putExtra("cameraIndex", childPosition);
                    activity.startActivityForResult(intent, 1);
                }
            });
        }
        return convertView;
    }
}
