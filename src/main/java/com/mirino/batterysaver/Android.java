/*
 * A fragment that adds no view to its container.
 */
package com.mirino.batterysaver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Android extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null makes the framework attach no view for this fragment.
		return null;
	}
}
