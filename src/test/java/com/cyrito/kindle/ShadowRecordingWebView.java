package com.cyrito.kindle;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL a WebView is given, so a test sees all the javascript: calls a page receives,
 * not only the last one.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

	public final List<String> urls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}

	/** The calls made since the last time this was asked, joined by newlines. */
	public String calls() {
		StringBuilder s = new StringBuilder();
		for (String url : urls)
			s.append(url).append('\n');
		urls.clear();
		return s.toString();
	}
}
