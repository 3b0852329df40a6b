package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.utils.NetworkUtil;

/**
 * Shows a help page under a title, both named by the extras. The page is loaded from faq_url
 * when there is a network, otherwise the copy of the same file in the assets is shown.
 */
public class OnlineFaqActivity extends Activity {
	public static final String FAQ_TITLE_EXTRA = "faq_title";
	public static final String FAQ_FILENAME_EXTRA = "faq_filename";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faq_webview);

		((TextView) findViewById(R.id.help_title)).setText(getIntent().getStringExtra(FAQ_TITLE_EXTRA));

		String fileName = getIntent().getStringExtra(FAQ_FILENAME_EXTRA);
		String faqUrl = getString(R.string.faq_url);
		boolean online = NetworkUtil.isWifiNetworkAvailable(this) || NetworkUtil.is3GNetworkAvailable(this);
		WebView webView = (WebView) findViewById(R.id.faqs_webview);
		webView.loadUrl(online && !faqUrl.equals("") ? faqUrl + fileName : "file:///android_asset/" + fileName);
	}
}
