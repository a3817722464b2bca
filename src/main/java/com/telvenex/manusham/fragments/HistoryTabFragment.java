/*
 * Hosts the history screen as two tabs, received and sent, on TabbedFragment's tab layout.
 * onCreateView inflates the tab container and passes it to initializeTabLayout, and addTabs
 * registers each tab by its constant, label and fragment class.
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenex.manusham.R;
import com.telvenex.manusham.TabbedFragment;
import com.telvenex.manusham.constants.TABS_CONSTANTS;

public class HistoryTabFragment extends TabbedFragment {

	private static HistoryTabFragment fragmentInstance = null;

	public static HistoryTabFragment newInstance() {
		return new HistoryTabFragment();
	}

	/**
	 * Creates one instance the first time and returns it on later calls.
	 */
	public static HistoryTabFragment getInstance() {
		if (fragmentInstance == null) {
			fragmentInstance = newInstance();
		}
		return fragmentInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tabs, container,
				false);
		Log.d("HistoryTabFragment", "onCreateView");
		initializeTabLayout(rootView);
		return rootView;
	}
	/**
	 * Registers the received tab before the sent tab. Each tab pairs a constant, a label and the
	 * fragment class it shows.
	 */
	@Override
	protected void addTabs(){
		Log.d("addTab","History");
		addTabsInWidget(TABS_CONSTANTS.RECIEVED, TABS_CONSTANTS.RECIEVED_LABEL, HistoryRecievedFragment.class);
		addTabsInWidget(TABS_CONSTANTS.SENT, TABS_CONSTANTS.SENT_LABEL, HistorySentFragment.class);
		
	}
}
