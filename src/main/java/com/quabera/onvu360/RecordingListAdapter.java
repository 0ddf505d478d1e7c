package com.quabera.onvu360;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoRecording;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Recordings drawer list, indexed as MainActivity.selectRecording, previousRecording and
 * nextRecording read it: group 0 is the camera's recent list, groups 1 and on are the archive
 * sections in the order of getSdCardSectionsNames(). The header of group 0 shows the loading and
 * no-card states; with no card there are no rows.
 */
public class RecordingListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private EvoCamera camera;
    private boolean loadingRecordings;
    private boolean noSDCard;
    private List<String> sectionNames = Collections.emptyList();
    private List<List<EvoRecording>> rows = Collections.singletonList(Collections.<EvoRecording>emptyList());

    public RecordingListAdapter(MainActivity activity, Context context) {
        // Row clicks reach MainActivity through the list's OnChildClickListener.
        this.context = context;
    }

    public void setCamera(EvoCamera camera) {
        this.camera = camera;
    }

    public void setLoadingRecordings(boolean loadingRecordings) {
        this.loadingRecordings = loadingRecordings;
    }

    public void setNoSDCard(boolean noSDCard) {
        this.noSDCard = noSDCard;
    }

    /**
     * Takes the rows from the camera: its lists change on its own threads, and the list view may
     * only see a change once it is told of it here, on the UI thread.
     */
    @Override
    public void notifyDataSetChanged() {
        sectionNames = Collections.emptyList();
        rows = new ArrayList<>();
        rows.add(Collections.<EvoRecording>emptyList());
        if (camera != null && !noSDCard) {
            if (camera.getRecordings() != null)
                rows.set(0, new ArrayList<>(camera.getRecordings()));
            if (camera.getSdCardSectionsNames() != null) {
                // The archive pass adds a query name, then its name: pair copies up to the shorter.
                List<String> names = new ArrayList<>(camera.getSdCardSectionsNames());
                List<String> queryNames = new ArrayList<>(camera.getSdCardSectionsQueryNames());
                sectionNames = names.subList(0, Math.min(names.size(), queryNames.size()));
                for (String queryName : queryNames.subList(0, sectionNames.size()))
                    rows.add(camera.getRecordingsForSection(queryName));
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return rows.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return rows.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition == 0 ? null : sectionNames.get(groupPosition - 1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return rows.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.recording_list_group, parent, false);

        TextView title = (TextView) convertView.findViewById(R.id.recording_group_text_view);
        if (groupPosition > 0)
            title.setText(sectionNames.get(groupPosition - 1));
        else if (noSDCard)
            title.setText(R.string.no_sd_card);
        else if (loadingRecordings)
            title.setText(R.string.loading_recordings);
        else
            title.setText(R.string.recent_recordings);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.recording_list_item, parent, false);

        EvoRecording recording = rows.get(groupPosition).get(childPosition);
        // Same start time format as MainActivity shows over a playing recording.
        String start = recording.getStartDate() != null
                ? new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.getDefault()).format(recording.getStartDate())
                : recording.getFN();
        ((TextView) convertView.findViewById(R.id.recording_start_text_view)).setText(start);
        ((TextView) convertView.findViewById(R.id.recording_duration_text_view))
                .setText(context.getString(R.string.duration_seconds, recording.getDuration()));
        return convertView;
    }
}
