package com.garlabex.webascience;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garlabex.map.ShowTheMap;

/**
 * Routes page: the speed logs (.slf) in the log folder; picking one shows the map.
 */
public class RouteListFragment extends SessionListFragment {

	public RouteListFragment() {
		suffix = ".slf";
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(getActivity(), ShowTheMap.class));
	}
}
