/*
 * Shows an HTML page in a WebView under a toolbar, loading a bundled asset page named by an intent
 * extra, else restored WebView state, else a URL from a string resource. Every link the page
 * follows passes through WebViewClientHandler.handleUrlOverride, which either hands it to another
 * activity by intent and reports it handled, or returns false so the WebView loads it itself;
 * lastUrl remembers the most recent link so an about:blank redirect can be replayed.
 * ChromeClientHandler answers geolocation prompts, parking the callback and origin in
 * pendingGeoCallback and pendingGeoOrigin while runtime location permission is requested, and
 * onRequestPermissionsResult completes them for request code 1. The pageLoading flag and
 * refreshItem keep the refresh menu item expanded while a page loads, and the lifecycle methods
 * pause and resume the WebView and cookie syncing.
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

public class Html49606 extends AndromoActivity {
	/**
	 * Assigned in onCreate from the layout; null before that, which is why invokeWebViewMethod and
	 * the refresh action test it.
	 */
	WebView webView;
	
		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}
		
		@Override
		protected boolean isParentReachable() {
			// Delegates to the static checker shared by all instances, always with the same
			// "material" key.
			return parentReachability.isReachable(this, "material");
		}		
		
		@Override
		protected void setContentView() {
			setContentView(R.layout.webview_main);
		}
		/**
		 * Stays null until onCreateOptionsMenu runs, so the page callbacks check it because a load
		 * can start before the menu exists.
		 */
		MenuItem refreshItem;    
	    
	private final class WebViewClientHandler extends WebViewClient {
		/**
		 * Starts empty and is overwritten by most branches of handleUrlOverride, so it holds the
		 * last link acted on rather than the page currently shown.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI before launching so a later about:blank redirect can reopen it; returns
		 * false after showing a toast when no activity can be started.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Let Android handle the URI directly
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Couldn't launch activity
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Passing 0 for errorMessageRes suppresses the toast; the URI is recorded in lastUrl
		 * whether or not the launch succeeds.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private boolean handleUrlOverride(WebView view, Uri uri) {
			boolean handled = true;
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();
			
			// Internal links stay handled even when opening them fails; the user only gets a
			// toast.
			if (UriUtils.isInternalLink(uri) == true) {
				// App URL
				if (!IntentUtils.openInternalLink(Html49606.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Phone number - use ACTION_DIAL so no permissions are needed
				launchActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if ((handleUrlsInternally == false) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Let Android handle the URI directly
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				// Launch a new Intent to deal with this URI
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				// Launch a new Intent to deal with this URI
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// Launch a new Intent to deal with this URI
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// Launch a new Intent to deal with this URI
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (handleUrlsInternally == true) {
				// These are declared outside the try so the catch can tell whether toExternalUri had
				// already succeeded and pick which URI to show in the toast.
				Uri newUri = null;
				String newUriString = null;
				
				try {
					// Local URIs are left to the WebView; everything else is converted and sent to
					// an outside browser.
					if (UriUtils.isLocalUri(uri) == false) {
						newUri = IntentFactory.toExternalUri(uri);
						newUriString = newUri.toString();
						
						try {
							IntentUtils.openInBrowser(view.getContext(), newUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						// Set even when no browser was found, so lastUrl reflects the converted
						// URI rather than the page shown.
						lastUrl = newUriString;
					} else {
						// Let the webview handle it
						handled = false;
						lastUrl = uriString;
					}
				} catch (Exception e) {
					// Chooses which URI to name in the toast: the original for local links, the
					// converted one if toExternalUri had already returned, otherwise the original.
					if (UriUtils.isLocalUri(uri) == true) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else if (newUri != null) {
						// The converted URL failed
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUriString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)){
				// This asset directory URL is left for the WebView to load.
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Handles redirects to URLs that we previously handled as an app
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					// These are the schemes that were handed to other apps, so replaying the
					// previous link relaunches that app instead of loading it; none of them is
					// about:blank, so the recursive call cannot land back in this branch.
					boolean reopenReferringApp = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					
					if (reopenReferringApp) {
						handleUrlOverride(view, lastUri);
					} else {
						// Any other previous link is reloaded in the WebView, replacing the blank
						// page.
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// A web or malformed URL - let the webview handle it by default
				handled = false;
				lastUrl = uriString;
			}
			
			return handled;
		}
		
		/**
		 * Older callback taking a plain string; a null or empty URL is reported handled so nothing
		 * loads, and lastUrl takes that value.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled;
			
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				handled = true;
			} else {
				handled = handleUrlOverride(view, Uri.parse(url));
			}
			
			return handled;
		}  
		
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer callback; reads the URL from the request and shares the same decision logic.
			return handleUrlOverride(view, request.getUrl());
		}
		
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag before collapsing lets a menu created afterwards start collapsed;
			// cookies are flushed once the page is done.
			pageLoading = false;
			if (refreshItem != null) refreshItem.collapseActionView();
			CookieSyncManager.getInstance().sync();
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before expanding so onCreateOptionsMenu, if it runs later, can restore the
			// expanded state.
			pageLoading = true;
			startRefreshAnimation();
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public void onLoadResource(WebView view, String url) {
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	private final class ChromeClientHandler extends WebChromeClient {
		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Set the quota to twice the estimated size
			long newQuota = 2 * estimatedSize;
			// For example an estimatedSize of 1,048,576 bytes grants a quota of 2,097,152,
			// regardless of currentQuota.
			quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off the prompt is denied at once; the third invoke argument false
			// means the answer is not retained for the origin.
			if (geolocationEnabled == true) {
				// Geolocation is enabled, so request permission from user if required
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html49606.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html49606.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// App already has permission
					callback.invoke(origin, true, false);
				} else {
					// Save callback and origin for later
					pendingGeoCallback = callback;
					// Stored before asking so onRequestPermissionsResult, which arrives later on
					// the activity, can answer the right origin.
					pendingGeoOrigin = origin;

					// The rationale check is true only after an earlier denial, so a first request
					// goes straight to the system dialog.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html49606.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html49606.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No rationale needed: request the permissions directly
						ActivityCompat.requestPermissions(Html49606.this, locationPermissions, 1);
					} else {
						// Permission has already been denied: show dialog first
						String message = getString(R.string.location_permission_request);

						// One listener serves both buttons; the which argument tells them apart,
						// and any other value is ignored.
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// "Cancel" button pressed
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// "Try again" button pressed
										ActivityCompat.requestPermissions(Html49606.this, locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};

						// Dismissing the dialog without a button press denies the request so the
						// page is not left waiting.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Called if back button is pressed
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						// Show alert
						AlertDialog.Builder builder = new AlertDialog.Builder(Html49606.this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
						builder.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failing call is ignored, and nothing happens before webView is assigned.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			// Invoke a method if it exists (used where a method was added after minimum version)
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing - that version of Android doesn't support the method
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView is paused first, then cookie syncing stops until onResume restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks the theme as not yet resolved, so the cached lookup runs only once per
		// instance.
		if (themeResId == -1) themeResId = AppCacheHelper.getThemeResId(this);
		
		setToolbarTitle(R.string.Html49606_activity_title);

		// Must run before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClientHandler());
		
		// The WebView setting is turned on only when the geolocationEnabled flag is set; otherwise
		// its default stays.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebViewClientHandler());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. a package a.b gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
		// These two calls need API 21, so older devices keep WebView defaults for mixed content
		// and third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);        
		}		

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Zooming
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		// Overview mode and wide viewport follow the zoom flag so zoomable pages first show fully
		// zoomed out.
		if (zoomEnabled) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		} else {
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setUseWideViewPort(false);
		}
				
		// Hand download links to another app
		webView.setDownloadListener(new DownloadListener() {
			// Asks for an app that views the URL as the given MIME type; if none exists the URL is
			// opened in a browser instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No app handles this MIME type: open the URL instead
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		Intent intent = getIntent();
		// The extra may be absent, leaving url null, which the next test handles like an empty
		// string.
		if (intent != null) url = intent.getStringExtra("com.learning.excellformula.NAVIGATION_PAGE");
		if ((url != null) && (url.equals("") == false)) {
			url = "file:///android_asset/Html49606" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restores history and the current page saved by onSaveInstanceState; an intent extra
			// takes precedence over it.
			webView.restoreState(savedInstanceState);
		} else {
			// Fallback when there is no extra and no saved state, such as a fresh launch.
			url = getString(R.string.Html49606_webview_content);
			webView.loadUrl(url);
		}
		
		// Banner ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);		
		// Fills the banner container from the layout with a content-type ad.
		AdLoader.loadAd(this, contentAdLayout, AdSettings.CONTENT);
	}

	// True while the WebView is loading a page
	private boolean pageLoading = false;
	
	// True if this page should launch or display URLs and false if those requests should first go to the system to handle
	private boolean handleUrlsInternally = true;

	// True if geolocation should be allowed to be used by this page
	private boolean geolocationEnabled = false;

	// Allow zooming of webpages that are larger than the screen
	private boolean zoomEnabled = true;

	// The following are used to track geolocation requests across permission checks
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Both stay null except while a location permission request is outstanding.
	 */
	private String pendingGeoOrigin = null;
	
	/**
	 * Expanding the refresh item's action view is what marks a load in progress; it does nothing
	 * before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
	    
	    refreshItem = menu.findItem(R.id.refresh);
	    // Catches a page that began loading before the menu was created.
	    if (pageLoading) startRefreshAnimation();
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case R.id.refresh:
				// Reloads the current page; the item counts as handled even when webView is null.
				if (webView != null) webView.reload();
				return true;	    
			default:
				return super.onOptionsItemSelected(item);
	    }
	}	
	
	
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html49606_activity_title);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving WebView state here is what lets onCreate restore the page after recreation.
		webView.saveState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key navigates back through the WebView history first
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Consumes the key so the activity stays open while there is WebView history to go
			// back through.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both the direct request and the dialog's try-again button use request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Without a stored callback the result falls through to the superclass like any
				// other request code.
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					boolean allGranted = false;
					// An empty result array, as from an interrupted request, counts as denied;
					// otherwise every permission must be granted.
					if (grantResults.length > 0) {
						// Check if all requested permissions were granted
						allGranted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					}
					// The pending pair is cleared after answering so a later result cannot answer
					// the same prompt twice.
					pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling
	
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	int themeResId = -1;
	private int savedIndex = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();
}
