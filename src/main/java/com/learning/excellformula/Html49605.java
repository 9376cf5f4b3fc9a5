/*
 * An activity that shows HTML content in a WebView, either an asset page named by an intent extra,
 * the saved WebView state, or a default URL from resources. PageClient decides for each navigation
 * whether the WebView loads it or whether it goes to another app through an intent. ChromeClient
 * answers geolocation prompts by checking runtime permissions, and it parks the WebView callback
 * in pendingLocationCallback and pendingOrigin until onRequestPermissionsResult answers it. The
 * loading flag and refreshItem are shared by the page callbacks and the menu, so progress shows no
 * matter which one is ready first.
 */
package com.learning.excellformula;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.learning.excellformula.ads.AdSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html49605 extends AndromoActivity {

	/**
	 * A single static checker shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentReachabilityChecker appHelper =
			new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Both location permissions are requested together, and the result handler grants access only
	 * if every entry in the result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, so a page asking for 1 MB gets a 2 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// geolocationEnabled starts as false, and while it stays false every origin is denied
			// at once.
			if (geolocationEnabled) {
				// Access is granted immediately only when both fine and coarse location are
				// already held; any missing permission leads to a request.
				if (ContextCompat.checkSelfPermission(Html49605.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html49605.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored so the dialog listeners and
					// onRequestPermissionsResult can answer the WebView later; a second prompt
					// before that answer replaces the first.
					pendingLocationCallback = callback;
					pendingOrigin = origin;
					// An explanation dialog is shown only when the system reports that a rationale
					// should be shown for either permission; otherwise the request goes straight
					// to the system.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html49605.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html49605.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case in
										// onRequestPermissionsResult, or the pending callback is
										// never answered.
										ActivityCompat.requestPermissions(Html49605.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the explanation denies the origin without
										// remembering the choice, so the page may prompt again.
										pendingLocationCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog by back or an outside touch also denies, so the
						// WebView always gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingLocationCallback.invoke(pendingOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html49605.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html49605.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	// PROPERTIES
	WebView webView;

	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate looks the theme up only in that case.
	 */
	int themeId = -1;
	private int unusedState = -1;
	private boolean openExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives every zoom-related WebView setting in onCreate, including wide viewport and overview
	 * mode.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection, so onPause and
	 * onResume stay no-ops when the view is null or the lookup or call fails.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Updates the refresh menu item while a page is loading
	 */
	protected final void showRefreshProgress() {
		// The menu may not exist yet when a page starts; onCreateOptionsMenu checks loading and
		// calls this again once the item is available.
		if (refreshItem != null) { 
			refreshItem.expandActionView(); 
		}
	 }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html49605_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the theme id
		if (themeId == -1) {
			themeId = AppCacheHelper.getThemeResId(this);
		}

		// Cookie syncing is started and stopped in onResume and onPause, and onPageFinished
		// flushes cookies after each page.
		setToolbarTitle(R.string.Html49605_activity_title);
		
		// Create cookie sync manager
		CookieSyncManager.createInstance(this);

		// Initialize web view
		webView = findViewById(R.id.webView1);
		// ChromeClient is installed before geolocation is enabled so prompts from the first page
		// reach it.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content is loaded in compatibility mode and third-party
		// cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The built-in zoom controls stay active for pinch gestures, but the on-screen zoom
		// buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
				// Downloads are handed to any app that can view the URL with its MIME type; if
				// none exists, the URL opens in a browser instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		// Precedence is the navigation extra, then saved state, then the default URL from
		// resources.
		String requestedPage = "";
		Intent currentIntent = this.getIntent();
		if (currentIntent != null) {
			requestedPage = currentIntent.getStringExtra("com.learning.excellformula.NAVIGATION_PAGE");
		}
		if (requestedPage != null && !requestedPage.equals("")) {
			String pageUrl = "file:///android_asset/Html49605" + requestedPage;
			webView.loadUrl(pageUrl);
		}
		else {
			if (savedInstanceState != null) {
				// Restoring state is skipped when an extra asks for a page, so the explicit
				// request wins over history.
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html49605_webview_content));
			}
		}
		
		// Retrieve the Ad Layout
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		
		// Make the request for the Ad
		AdLoader.loadAd(this, contentAdLayout, AdSettings.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Covers the case where onPageStarted ran before the menu existed, so the progress state
		// still appears.
		if (loading) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back moves through WebView history first and only leaves the activity when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} 
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A result with request code 1 but no pending callback falls through to the
				// superclass, as the comment below says.
				if (pendingLocationCallback != null && pendingOrigin != null) {
					boolean allGood = false;
					// An empty result, which occurs when the request is interrupted, counts as a
					// denial; for example, [GRANTED, DENIED] also gives false.
					if (grantResults.length > 0) {
						allGood = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allGood = false;
								break;
							}
						}
					}
					pendingLocationCallback.invoke(pendingOrigin, allGood, false);
					// Clearing both fields keeps a later result from answering the same callback
					// twice.
					pendingLocationCallback = null;
					pendingOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved WebView state is read back in onCreate only when no navigation extra is
		// present.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class PageClient extends WebViewClient {

		/**
		 * Records the last destination so that an about:blank navigation can replay it in
		 * handleUrl.
		 */
		String lastUrl = "";

		private boolean startIntentFromUri(Uri uri, String scheme) {
			boolean result = false;
			// lastUrl is set before the attempt, so it records the SMS URI even when no app
			// handles it.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				result = true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag set in onPageStarted and collapses the refresh action view expanded
			// by showRefreshProgress.
			loading = false;
			if (refreshItem != null) { 
				refreshItem.collapseActionView(); 
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later this overload receives the request; both overloads share
			// handleUrl, so routing does not depend on the platform version.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL returns true, which stops the WebView from loading anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the navigation was handled here and the WebView must not load it, and
		 * false to let the WebView load it. Branches are tested in order, so internal links take
		 * precedence over every scheme check.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean loadFromUrl = true;
			final String scheme = uri.getScheme();
			String targetUrl = uri.toString();
			// Internal links open inside the app; on failure a toast names the link, and either
			// way the WebView does not navigate.
			if (UriUtils.isInternalLink(uri)) {
				if (!IntentUtils.openInternalLink(Html49605.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme)) {
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {  // SMS links are started through a dedicated intent
				Uri newUri = IntentFactory.prepareUri(uri, 5432);
				startIntentFromUri(newUri, scheme);
			}
			else if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			}
			else if (openExternally) {
				Uri parsedUri = null;
				String parsedUrl = null;
				try {
					if (!UriUtils.isLocalUri(uri)) {
						parsedUri = IntentFactory.toExternalUri(uri);
						parsedUrl = parsedUri.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), parsedUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = parsedUrl;
					}
					else {
						lastUrl = targetUrl;
						loadFromUrl = false;
					}
				} catch (Exception ex) {
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					}
					else if (parsedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = parsedUrl;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(targetUrl)) {
				loadFromUrl = false; 	// Let the WebView load it itself
			}
			else if("about:blank".equalsIgnoreCase(targetUrl)) {
				// about:blank is never loaded. If the previous destination used a scheme handled
				// by an intent, that intent is dispatched again; otherwise the WebView reloads
				// lastUrl.
				Uri previousUri = Uri.parse(lastUrl);
				if (previousUri != null) {
					String previousScheme = previousUri.getScheme();
					if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
						handleUrl(view, previousUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
				}
				else {
					view.loadUrl(lastUrl);
				}
			}
			else {
				// Ordinary links load inside the WebView and become the new replay target.
				lastUrl = targetUrl;
				loadFromUrl = false;
			}
			return loadFromUrl;
		}

		/**
		 * Returns whether the activity started; handleUrl ignores the result and relies on the
		 * toast for feedback. A failMessage of 0 suppresses the toast.
		 */
		private boolean startActivityForAction(String action, Uri uri, int failMessage) {
			boolean result = false;
			// Recorded before the launch so the about:blank branch can replay this destination
			// even if the launch fails.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			}
			catch (Exception e) {
				if (failMessage != 0) {
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}
	}
}
