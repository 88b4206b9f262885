package com.garlabex.webascience;

import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.garlabex.dashboard.WebaContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sessions page: the recorded session files (.wlf) in the log folder, by name.
 */
public class SessionListFragment extends ListFragment {

	/** Name ending of the files this page lists. */
	protected String suffix = ".wlf";
	/** The log folder, as read at the last update. */
	protected String dirPath;

	@Override
	public void onResume() {
		super.onResume();
		updateFragmentView(true);
	}

	public void updateFragmentView(boolean direction) {
		if (getActivity() == null) return;
		dirPath = ((WebaContext) getActivity().getApplicationContext()).getLogFilePath();
		List<String> names = new ArrayList<String>();
		addRows(names);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	/** Adds the names of the files this page lists, in name order. */
	protected void addRows(List<String> names) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			if (lists(file)) names.add(file.getName());
		}
	}

	protected boolean lists(File file) {
		return file.getName().endsWith(suffix);
	}
}
