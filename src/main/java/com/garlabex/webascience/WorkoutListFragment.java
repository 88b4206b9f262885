/*
 * Lists the files in the log folder whose first line equals WORKOUT_HEADER, after a fixed first
 * row for a new workout. A new name, or Edit on a listed file, opens WorkoutEditor with the
 * folder, the name and the operation "create" or "edit". Start instead returns RESULT_OK to the
 * hosting activity with the command "start_workout", the folder and the name, and finishes that
 * activity.
 */
package com.garlabex.webascience;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garlabex.workouteditor.WorkoutEditor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Workouts page: the workout files in the log folder, known by the first line WorkoutEditor
 * writes. The first row makes a new workout; picking a workout offers Start and Edit.
 */
public class WorkoutListFragment extends SessionListFragment {

	private static final String WORKOUT_HEADER = "Weba Science Workout File V_1.0.0.1";
	private static final String NEW_WORKOUT = "New workout...";

	@Override
	protected void addRows(List<String> names) {
		// Added before the files, so the new-workout row is always position 0 and the file rows
		// follow in name order.
		names.add(NEW_WORKOUT);
		super.addRows(names);
	}

	@Override
	protected boolean lists(File file) {
		// Folders and unreadable files are left out, and the header must match the whole first
		// line exactly.
		if (!file.isFile()) return false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String first = reader.readLine();
			reader.close();
			return WORKOUT_HEADER.equals(first);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final String fileName = (String) l.getItemAtPosition(position);
		if (position == 0) {
			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle("New workout file name")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String name = input.getText().toString().trim();
							// A name that is blank after trimming only shows a toast. The dialog
							// still closes on Ok, so the user has to tap the row again.
							if (name.isEmpty()) {
								Toast.makeText(getActivity(), "Enter a file name", Toast.LENGTH_SHORT).show();
							} else {
								openEditor(name, "create");
							}
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(fileName)
				.setItems(new String[] {"Start", "Edit"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent result = new Intent();
							result.putExtra("command", "start_workout");
							// dirPath is the folder read at the last list update, so it is the
							// folder that the listed name came from.
							result.putExtra("dir", dirPath);
							result.putExtra("file_name", fileName);
							getActivity().setResult(Activity.RESULT_OK, result);
							getActivity().finish();
						} else {
							openEditor(fileName, "edit");
						}
					}
				})
				.show();
	}

	private void openEditor(String fileName, String operation) {
		Intent intent = new Intent(getActivity(), WorkoutEditor.class);
		intent.putExtra("dir_path", dirPath);
		intent.putExtra("file_name", fileName);
		intent.putExtra("operation", operation);
		startActivity(intent);
	}
}
