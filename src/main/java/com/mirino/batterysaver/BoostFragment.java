/*
 * Fragment for the first pager page. Its onCreateView returns null, so it contributes no view of
 * its own.
 */
package com.mirino.batterysaver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BoostFragment extends Fragment {

    public String test = "IF YOU SEE THIS THAN AN ADAPTER POINTS TO A FRAGMENT";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return null;
	}
}
