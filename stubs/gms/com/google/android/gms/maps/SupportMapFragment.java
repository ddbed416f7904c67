package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the maps library's SupportMapFragment: a support fragment whose view is the
 * stand-in map's plain view. Like the real one, getMap answers null until the view exists.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(getActivity());
		return map.getView();
	}

	public final GoogleMap getMap() {
		return map;
	}
}
