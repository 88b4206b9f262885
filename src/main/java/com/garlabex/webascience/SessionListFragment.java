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

	@Override
	public void onResume() {
		super.onResume();
		updateFragmentView(true);
	}

	public void updateFragmentView(boolean direction) {
		if (getActivity() == null) return;
		WebaContext appContext = (WebaContext) getActivity().getApplicationContext();
		List<String> names = new ArrayList<String>();
		String[] files = new File(appContext.getLogFilePath()).list();
		if (files != null) {
			Arrays.sort(files);
			for (String name : files) {
				if (name.endsWith(suffix)) names.add(name);
			}
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}
}
