/*
 * Shows a bundled HTML info page in a JavaScript-enabled WebView and picks the tablet or phone
 * page by a resource flag. A back button pops this screen off the navigation stack. Page console
 * output goes to the debug log, and any URL containing mailto opens an email compose intent to a
 * fixed address instead of loading.
 */
package com.cyrito.kindle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

public class CodeInfoFragment extends BaseFragment {

	private WebView mWebView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setup left navigation button.
		SAutoBgButton leftBtn = new SAutoBgButton(getActivity());
		leftBtn.setBackgroundResource(R.drawable.btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping goes through the hosting navigation fragment, so this fragment must be
				// shown inside one.
				getNavigationFragment().popFragment();
			}});
		setLeftNavigationButtonSize(51, 44);
		setLeftNavigationButton(leftBtn);
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup aViewGroup, final Bundle aSavedInstance) {

		View view = inflater.inflate(R.layout.fragment_code_info, aViewGroup, false);

		mWebView = (WebView) view.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			 @Override
			 public boolean onConsoleMessage(ConsoleMessage cm) {
			     Log.d("chinesestory", cm.message() + " -- From line "
			     + cm.lineNumber() + " of " + cm.sourceId());

			     // Returning true marks the console message as handled once it is logged.
			     return true;
			 }
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isEmail = false;
				// The check matches mailto anywhere in the URL, and the link's own recipient is
				// ignored.
				if (url.indexOf("mailto") != -1) {
					Uri uri = Uri.parse("mailto:contact@mail.example");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
					startActivity(it);
					isEmail = true;
				}
				// True stops the WebView from loading the link; every other URL returns false and
				// loads in place.
				return isEmail;
			}
		});
		if (getResources().getBoolean(R.bool.isTablet)) {
			mWebView.loadUrl("file:///android_asset/codeinfo_iPad.html");
		} else {
			mWebView.loadUrl("file:///android_asset/codeinfo.html");
		}

		return view;
	}
}
