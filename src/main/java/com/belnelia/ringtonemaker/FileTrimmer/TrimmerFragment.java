/*
 * Builds the trimming screen from the file_path argument and an activity-scoped TrimmerView. The
 * file's duration string, read as milliseconds, becomes the range of two seek bars that mark the
 * start and the end. The waveform shows the file's bytes, the marked range and the playing
 * position, each as a percentage of that length. The trimmer view gets every new end time, plays
 * the marked range on request and sends back positions through LiveData. Saving hands the range,
 * path, name and extension to CutFileDialog as arguments.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnelia.ringtonemaker.R;
import com.belnelia.ringtonemaker.custom_view.PlayerVisualizerView;
import com.belnelia.ringtonemaker.utils.MediaUtilsKt;

import java.io.File;

/**
 * Trims the file named by the "file_path" argument: shows its waveform and length, takes a start
 * and an end in milliseconds, plays that range and opens CutFileDialog to save it.
 */
public final class TrimmerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trimmer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list screen turns the up arrow off again.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Scoped to the activity, so the same TrimmerView instance outlives this fragment's view
        // and is shared with anything else that asks the activity's ViewModelProvider for it.
        final TrimmerControl trimmerView = ViewModelProviders.of(getActivity()).get(TrimmerView.class);

        final String filePath = getArguments().getString("file_path");
        View root = getView();

        String duration = trimmerView.getDuration(filePath);
        // A null duration becomes 0; any other value has to be a decimal whole number of
        // milliseconds, or parseInt throws NumberFormatException.
        if (duration == null) duration = "0";
        final int length = Integer.parseInt(duration);
        ((TextView) root.findViewById(R.id.trimmer_duration)).setText(MediaUtilsKt.formatDuration(duration));

        final PlayerVisualizerView waveform = root.findViewById(R.id.trimmer_waveform);
        waveform.setWaveform(MediaUtilsKt.readBytes(new File(filePath)));

        // Both controls run over 0..length in milliseconds; the whole file is chosen at first.
        final SeekBar start = root.findViewById(R.id.trimmer_start);
        final SeekBar end = root.findViewById(R.id.trimmer_end);
        start.setMax(length);
        end.setMax(length);
        // These calls run before the listener is attached below, so they neither move the
        // waveform's selection nor send an end time.
        end.setProgress(length);
        SeekBar.OnSeekBarChangeListener selectionListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both ends are recomputed on every change of either bar, as percentages of
                // length: a start of 15000 and an end of 45000 in a 60000 ms file give 25 and 75.
                waveform.setSelection(start.getProgress() * 100f / length, end.getProgress() * 100f / length);
                // A range that is playing stops at the new end.
                if (seekBar == end) {
                    trimmerView.setEndTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        // One listener serves both bars and tells them apart by comparing seekBar with end.
        start.setOnSeekBarChangeListener(selectionListener);
        end.setOnSeekBarChangeListener(selectionListener);

        // Observing with the view's lifecycle owner drops the observer when the view is destroyed,
        // so a recreated view adds no second observer. A position of 30000 ms in a 60000 ms file
        // marks 50 percent.
        trimmerView.getPositionData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer position) {
                waveform.setPlayedPercent(position * 100f / length);
            }
        });

        root.findViewById(R.id.trimmer_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bars are read at the moment of the tap, so the range played is whatever is
                // marked then.
                trimmerView.playRange(filePath, start.getProgress(), end.getProgress());
            }
        });

        root.findViewById(R.id.trimmer_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                // The times go in as float milliseconds, next to the path, the file's name and its
                // extension with the dot.
                arguments.putFloat("start_time", start.getProgress());
                arguments.putFloat("end_time", end.getProgress());
                arguments.putString("file_path", filePath);
                arguments.putString("file_name", MediaUtilsKt.extractFileName(filePath));
                arguments.putString("file_type", MediaUtilsKt.getExtensionWithDot(filePath));

                CutFileDialog dialog = new CutFileDialog();
                dialog.setArguments(arguments);
                dialog.show(getFragmentManager(), "cut_file_dialog");
            }
        });
    }
}
