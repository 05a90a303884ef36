/*
 * Dialog that confirms cutting a ringtone from a range of an audio file. Its arguments carry the
 * start and end times, source path, name and type. onActivityCreated reads them, fills the length
 * and name fields, and wires the checkbox, cancel and confirm buttons. Confirm hands the range to
 * the activity-scoped TrimmerControl, which writes the clip and can set it as ringtone. Views come
 * from findCachedView, whose cache lasts only as long as the current view hierarchy.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnelia.ringtonemaker.R;
import com.belnelia.ringtonemaker.resources.ViewIds;
import com.belnelia.ringtonemaker.utils.MediaUtilsKt;

import java.util.HashMap;

public final class CutFileDialog extends DialogFragment {
    public TrimmerControl trimmerView;
    /**
     * Maps a view id to the view found for it; created lazily and emptied in onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Only inflates the layout; wiring waits for onActivityCreated, when getView() is no longer
     * null and findCachedView can succeed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cut_file_dialog, container, false);

        return view;
    }

    public final TrimmerControl getTrimmerView() {
        return this.trimmerView;
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Finds each view once and caches it by id; returns null without caching when getView() gives null,
     * so a later call tries again.
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(viewId);
            // A null from findViewById is stored too, but it reads back as absent, so that id is
            // searched again on the next call.
            viewCache.put(viewId, view);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = this.getActivity();

        // Scoped to the activity, so every request made with that activity gets the same
        // TrimmerView, and it outlives this dialog.
        ViewModel viewModel = ViewModelProviders.of(activity).get(TrimmerView.class);

        this.trimmerView = (TrimmerControl) viewModel;

        // Initialize

        Bundle arguments = this.getArguments();

        // Times are in milliseconds, since saveRingtoneClip divides them by 1000. The caller must
        // set these keys, because getArguments() is not checked for null.
        float startTime = arguments.getFloat("start_time");

        arguments = this.getArguments();

        float endTime = arguments.getFloat("end_time");

        arguments = this.getArguments();

        String filePath = arguments.getString("file_path");

        arguments = this.getArguments();

        String fileName = arguments.getString("file_name");

        arguments = this.getArguments();

        String fileType = arguments.getString("file_type");

        TextView ringtoneTotalTime = (TextView) this.findCachedView(ViewIds.ringtone_total_time);
        // The difference is truncated to whole milliseconds before formatting. For example, start
        // 1500.5 and end 31500.2 give 29999.7, which is passed as "29999".
        ringtoneTotalTime.setText(MediaUtilsKt.formatDuration(String.valueOf((int) (endTime - startTime))));

        EditText ringtoneName = (EditText) this.findCachedView(ViewIds.ringtone_name);
        // Default name: "song" becomes "song ringtone". The file type is appended directly to
        // whatever name is finally confirmed.
        ringtoneName.setText(fileName + " ringtone");

        // Checkbox

        CheckBox setAsRingtoneCheckbox = (CheckBox) this.findCachedView(ViewIds.set_as_ringtone_checkbox);
        setAsRingtoneCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View checkBox) {

                CheckBox setAsRingtoneCheckbox = (CheckBox) CutFileDialog.this.findCachedView(ViewIds.set_as_ringtone_checkbox);

                // Checking the box without write-settings permission is undone and the system
                // settings screen opens instead, so the user must check it again after granting.
                if (setAsRingtoneCheckbox.isChecked()
                        && !CutFileDialog.this.getTrimmerView().hasWriteSettingsPermission()) {
                    setAsRingtoneCheckbox.setChecked(false);
                    CutFileDialog.this.getTrimmerView().requestWriteSettings();
                }
            }
        });

        // Cancel

        ImageView cancelMakingRingtone = (ImageView) this.findCachedView(ViewIds.cancel_making_ringtone);
        cancelMakingRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CutFileDialog.this.dismiss();
            }
        });

        // Set

        ImageView okMakingRingtone = (ImageView) this.findCachedView(ViewIds.ok_making_ringtone);
        okMakingRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {

                try {

                    TrimmerControl trimmer = CutFileDialog.this.getTrimmerView();

                    // These hold the values read when the dialog was set up. Only the name is read
                    // from its field at click time, so the user's edits count.
                    float startTimeMillis = startTime;
                    float endTimeMillis = endTime;
                    String path = filePath;

                    EditText ringtoneName = (EditText) CutFileDialog.this.findCachedView(ViewIds.ringtone_name);

                    String received = ringtoneName.getText().toString();
                    String type = fileType;

                    String clipPath = trimmer.saveRingtoneClip(startTimeMillis, endTimeMillis, path, received, type);

                    Toast.makeText(CutFileDialog.this.getActivity(), R.string.success, Toast.LENGTH_SHORT).show();

                    // Checkbox

                    CheckBox setAsRingtoneCheckbox = (CheckBox) CutFileDialog.this.findCachedView(ViewIds.set_as_ringtone_checkbox);

                    // Read at confirm time, after the clip is saved and the success toast is
                    // shown.
                    if (setAsRingtoneCheckbox.isChecked()) {

                        trimmer.setAsRingtone(clipPath);
                    }
                }
                catch (Exception error) {
                    // Any failure in saving or in setting the ringtone lands here, including the
                    // FileNotFoundException that saveRingtoneClip declares.
                    error.printStackTrace();

                    Toast.makeText(CutFileDialog.this.getActivity(), R.string.an_error_has_occurred, Toast.LENGTH_SHORT).show();
                }
                finally {
                    CutFileDialog.this.dismiss();
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view has new View objects, so entries from the old hierarchy must not
        // survive.
        clearViewCache();
    }

}
