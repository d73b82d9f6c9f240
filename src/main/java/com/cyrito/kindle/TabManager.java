package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

public class TabManager {

	public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
	}

	public Fragment getCurrentFragment() {
		return null;
	}
}
