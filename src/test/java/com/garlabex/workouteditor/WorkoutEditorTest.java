/*
 * Drives WorkoutEditor on a file named sprints in a temporary folder. open starts the editor for
 * an operation, add fills in and confirms the new-row dialog, row reads the text under "key" of a
 * list entry, and saveShown builds the options menu to see whether Save is offered. The tests add,
 * delete, save and reopen intervals, save into a folder that is gone, and reopen a file with
 * malformed lines.
 */
package com.garlabex.workouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.garlabex.dashboard.Harness;
import com.garlabex.dashboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Add Pause and Active intervals, delete one, save, reopen. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutEditorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WorkoutEditor open(String operation) throws Exception {
		Harness.freshProcess();
		Intent intent = new Intent().putExtra("dir_path", folder.getRoot().getPath())
				.putExtra("file_name", "sprints").putExtra("operation", operation);
		return Robolectric.buildActivity(WorkoutEditor.class, intent).setup().get();
	}

	private static void add(WorkoutEditor editor, int type, int minutes, int seconds, int watts) {
		// Type 1 adds an Active row and type 0 a Pause row. Minutes and seconds become one total,
		// so 1 min 30 s shows as 90s.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_row));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerActionType)).setSelection(type);
		((NumberPicker) dialog.findViewById(R.id.numberPickerMinutes)).setValue(minutes);
		((NumberPicker) dialog.findViewById(R.id.numberPickerSeconds)).setValue(seconds);
		((NumberPicker) dialog.findViewById(R.id.numberPickerPace)).setValue(watts);
		dialog.findViewById(R.id.add_item_button).performClick();
	}

	private static String row(WorkoutEditor editor, int position) {
		ListView list = (ListView) editor.findViewById(R.id.listview);
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("key");
	}

	/** Whether the editor's menu offers Save. */
	private static boolean saveShown(WorkoutEditor editor) {
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_save_workout).isVisible();
	}

	@Test
	public void addDeleteSaveAndReopen() throws Exception {
		WorkoutEditor editor = open("create");
		add(editor, 1, 1, 30, 200);
		add(editor, 0, 0, 45, 0);
		add(editor, 1, 0, 20, 350);
		assertEquals("Active: 90s 200W", row(editor, 0));
		assertEquals("Pause: 45s ", row(editor, 1));
		assertTrue(saveShown(editor));

		// A tap on a row opens the action mode whose Delete removes it.
		shadowOf((ListView) editor.findViewById(R.id.listview)).performItemClick(2);
		// The callback is a private field, read by reflection so that Delete can be clicked
		// without a real action bar. The clicked row, the 350 W one, is the one removed, as the
		// saved file shows.
		Field callback = WorkoutEditor.class.getDeclaredField("mActionModeCallback");
		callback.setAccessible(true);
		ActionMode.Callback mode = (ActionMode.Callback) callback.get(editor);
		ActionMode actionMode = editor.startActionMode(mode);
		mode.onActionItemClicked(actionMode, new RoboMenuItem(R.id.action_delete_workout_item));
		assertEquals(2, ((ListView) editor.findViewById(R.id.listview)).getAdapter().getCount());

		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_workout));
		assertTrue(editor.isFinishing());
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "sprints").toPath());
		// The file holds a header and one line per row: code, total seconds and, for Active rows
		// only, watts.
		assertEquals(Arrays.asList("Weba Science Workout File V_1.0.0.1", "1 90 200", "0 45 "), lines);
		// A new workout under the same name would overwrite it: the editor does not open.
		assertTrue(open("create").isFinishing());

		WorkoutEditor reopened = open("edit");
		assertEquals("Active: 90s 200W", row(reopened, 0));
		assertEquals("Pause: 45 s ", row(reopened, 1));
		// Save is not offered right after reopening, unlike after rows were added.
		assertFalse(saveShown(reopened));
	}

	@Test
	public void aFailedSaveKeepsTheEditorOpen() throws Exception {
		// Deleting the empty temporary root makes the save fail.
		folder.getRoot().delete();
		WorkoutEditor editor = open("create");
		add(editor, 0, 0, 30, 0);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_workout));
		assertFalse(editor.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Workout not saved"));
	}

	@Test
	public void reopeningSkipsLinesWhoseCodeAndLengthDisagree() throws Exception {
		Files.write(new File(folder.getRoot(), "sprints").toPath(), Arrays.asList("Weba Science Workout File V_1.0.0.1",
				"1 30", "0 30 200", "0 20 ", "1 60 250", "2 10 100"));
		WorkoutEditor editor = open("edit");
		assertEquals(2, ((ListView) editor.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("Pause: 20 s ", row(editor, 0));
		assertEquals("Active: 60s 250W", row(editor, 1));
	}
}
