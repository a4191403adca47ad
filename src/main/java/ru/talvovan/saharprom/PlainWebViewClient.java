/*
 * WebViewClient that keeps navigation inside the WebView it is attached to.
 */
package ru.talvovan.saharprom;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PlainWebViewClient extends WebViewClient {

		final TestActivity activity;
	
		public PlainWebViewClient(final TestActivity _activity) {
			activity = _activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Returning false lets the WebView load every requested URL itself instead of handing
			// it to another app.
			return false;
		}
	
		@Override
		public void onPageFinished(WebView view, String url) { 
			
		}
}
