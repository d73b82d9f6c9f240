package com.cyrito.kindle;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

/**
 * As the word list's callback, each selection there replaces the entry shown here.
 */
public class WordFragment extends BaseFragment implements WordBankFragment.WordbankFragmentCallback {

    private static final String WORD_INFO = "wordInfo";
    private static final String EXISTED = "existed";

    private String mWordInfo;
    /**
     * Held as "true" or "false" text because it is pasted straight into the JavaScript call.
     */
    private String mExisted;
    private WebView mWebView;
    /**
     * Taken from the host in onCreate, so the host must be a BaseActivity; it is used for saving
     * and for the login screen.
     */
    private BaseActivity mContext;

    public static WordFragment newInstance(String wordInfo, boolean existed) {
        WordFragment fragment = new WordFragment();
        Bundle args = new Bundle();
        args.putString(WORD_INFO, wordInfo);
        args.putBoolean(EXISTED, existed);
        fragment.setArguments(args);
        return fragment;
    }

    public WordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWordInfo = getArguments().getString(WORD_INFO);
            mExisted = getArguments().getBoolean(EXISTED) ? "true" : "false";
        }
        mContext = (BaseActivity) getActivity();

        SAutoBgButton btn = new SAutoBgButton(getActivity());
        btn.setBackgroundResource(R.drawable.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getNavigationFragment().popFragment();
            }
        });
        // The size is set before the button is given to the navigation bar.
        setLeftNavigationButtonSize(51, 44);
        setLeftNavigationButton(btn);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word, container, false);

        mWebView = (WebView) view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("chinesestory", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // escape the word so it stays inside the JavaScript string literal
                String escaped = String.valueOf(mWordInfo).replace("\\", "\\\\").replace("'", "\\'");
                mWebView.loadUrl("javascript:addData('" + escaped + "'," + mExisted + ")");
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page's save request is caught here and never loaded as a page.
                if (url.indexOf("addtowordbank://") != -1) {
                    if (ContentManager.getInstance(mContext).userSignedIn()) {
                        SyncBot.saveWord(mContext, mWordInfo);
                    } else {
                        ContentManager.presentLoginViewController(mContext);
                        mWebView.loadUrl("javascript:$('img').show();");
                    }
                    return true;
                }
                return false;
            }
        });
        // With no entry yet nothing is loaded; a later onItemSelected loads the page.
        if (mWordInfo == null) {
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            mWebView.loadUrl("file:///android_asset/vocabulary.html");
        }
        return view;
    }

    @Override
    public void onItemSelected(String wordInfo, boolean existed) {
        // The fields are set before the reload because onPageFinished reads them when the new load
        // ends.
        mWordInfo = wordInfo;
        mExisted = existed ? "true" : "false";
        // Before onCreateView there is no WebView; the stored values are then used once the view
        // is created.
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl("file:///android_asset/vocabulary.html");
        }
    }

}
