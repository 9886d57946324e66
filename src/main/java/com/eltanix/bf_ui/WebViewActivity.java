/*
 * Shows a page in a full-screen WebView with JavaScript enabled, taking the address, an on-load
 * script and an orientation code from intent extras. Addresses starting with assets or data/ are
 * read through BFSAssetFile or BFSDataFile and loaded as HTML text. Any other address is loaded as
 * a URL. After each page finishes, the Client runs the script wrapped in an anonymous function.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.filesystem.BFSAssetFile;
import com.eltanix.bf_core.filesystem.BFSDataFile;

public class WebViewActivity extends Activity
{
	// Intent parameters.
	public static final String EXTRA_PAGE_URL = "url_extra";
	public static final String EXTRA_ON_LOAD_JAVASCRIPT = "javascript_extra";
	public static final String EXTRA_ORIENTATION = "orientation_extra";
	
	private static final int WEB_VIEW_ORIENTATION_PORTRAIT = 0;
	private static final int WEB_VIEW_ORIENTATION_LANDSCAPE = 1;
	private static final int WEB_VIEW_ORIENTATION_ANY = 2;
	
	private static int m_orientation;
	
	private android.webkit.WebView m_webView = null;
	private String m_pageUrl = null;
	private String m_onLoadJavascript = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_webView = new android.webkit.WebView(WebViewActivity.this);
		
		WebSettings settings = m_webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		m_webView.setWebViewClient(new Client());
		
		m_pageUrl = getIntent().getStringExtra(EXTRA_PAGE_URL);
		m_onLoadJavascript = getIntent().getStringExtra(EXTRA_ON_LOAD_JAVASCRIPT);
		// Any code other than 0 or 1, including a missing extra that defaults to 2, leaves the
		// orientation unrequested.
		m_orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, WebViewActivity.WEB_VIEW_ORIENTATION_ANY);
		
		// Without an address nothing is loaded and no content view is set.
		if(m_pageUrl != null)
		{
			// First check for assets files.
			if(m_pageUrl.startsWith("assets"))
			{
				try
				{
					// replace drops every occurrence of assets/, so assets/help/page.html is read
					// as help/page.html; a read failure is logged and leaves the view empty.
					byte[] data = BFSAssetFile.readContentsOfFile(m_pageUrl.replace("assets/", ""));
					String html = new String(data);
					m_webView.loadData(html, "text/html", "utf-8");
				}
				catch(Exception e)
				{
					BFSDebug.e(e.getMessage());
				}
			}
			else if(m_pageUrl.startsWith("data/"))
			{
				try
				{
					// The data/ prefix becomes a leading slash: data/saves/page.html is read as
					// /saves/page.html.
					byte[] data = BFSDataFile.readContentsOfFile(m_pageUrl.replace("data/", "/"));
					String html = new String(data);
					m_webView.loadData(html, "text/html", "utf-8");
				}
				catch(Exception e)
				{
					BFSDebug.e(e.getMessage());
				}
			}
			else
			{
				m_webView.loadUrl(m_pageUrl);
			}
			
			if(m_orientation == WEB_VIEW_ORIENTATION_PORTRAIT)
			{
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if(m_orientation == WEB_VIEW_ORIENTATION_LANDSCAPE)
			{
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			setContentView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Returning false keeps link navigation inside this WebView, and the script runs after every
	 * finished page, including pages reached later.
	 */
	private class Client extends WebViewClient
	{
		public Client()
		{
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
		{
			// Don't override URL loading. Let the process proceed naturally.
			return false;
		}
		
		@Override
		public void onPageFinished(android.webkit.WebView webview, String url)
		{
			// The given script runs when the page finishes loading.
			if(m_onLoadJavascript != null)
			{
				// For example, alert(1) becomes javascript:(function() { alert(1) })(); and runs
				// in the loaded page.
				webview.loadUrl(String.format("javascript:(function() { %s })();", m_onLoadJavascript));
			}
		}
	}
}
