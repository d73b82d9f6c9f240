package com.cyrito.kindle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Robolectric's TabHost shadow looks the TabWidget up in the activity's layout; the tab hosts
 * the drawer's screens build in code keep theirs inside, where Android finds it.
 */
@Implements(TabHost.class)
public class ShadowOwnTabWidget extends ShadowTabHost {
	@RealObject
	private TabHost tabHost;

	@Implementation
	protected TabWidget getTabWidget() {
		return (TabWidget) tabHost.findViewById(android.R.id.tabs);
	}
}
