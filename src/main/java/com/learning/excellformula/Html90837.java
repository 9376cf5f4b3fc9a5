/*
 * Shows web content in a WebView, loaded from the app's assets or from a string resource, and
 * sends some link schemes to other apps. It also turns the WebView's geolocation prompts into
 * runtime permission requests and shows a loading indicator on the refresh menu item. onCreate
 * configures the WebView and installs ChromeClient and UrlLoadingClient. UrlLoadingClient sets the
 * shared pageLoading flag and refreshMenuItem state as pages start and finish. ChromeClient stores
 * a pending geolocation callback that onRequestPermissionsResult later completes. The pause and
 * resume callbacks forward to the WebView through reflection and stop or start cookie syncing.
 */
package com.learning.excellformula;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class Html90837 extends AndromoActivity {
  /**
   * Links each requestPermissions call made here to the matching case in
   * onRequestPermissionsResult.
   */
  private static final int GEOLOCATION_PERMISSIONS_REQUEST_CODE = 1;
  private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
  };

  /**
   * Static, so every instance of this activity shares one checker, which isParentReachable uses.
   */
  private static AndromoActivity.ParentReachabilityChecker sharedHelper = new AndromoActivity.ParentReachabilityChecker();

  /**
   * Answers WebView requests for storage quota and geolocation access.
   */
  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size and ignores the current and total quotas: an estimate of 5
      // MB gets a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void
    onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // When geolocationEnabled is false, every prompt is denied at once by the else branch.
      if (geolocationEnabled) {
        // Both fine and coarse location must already be granted to allow access without asking;
        // the final false asks WebView not to remember the decision.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html90837.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) &&
            (android.support.v4.content.ContextCompat.checkSelfPermission(Html90837.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        }
        else {
          // Kept in fields so the dialog listeners and onRequestPermissionsResult can answer
          // later; a second prompt before the first is answered overwrites both values.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // The explanation dialog appears only when the system reports that a rationale should be
          // shown for either permission.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html90837.this,
              Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html90837.this,
                  Manifest.permission.ACCESS_COARSE_LOCATION)) {

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html90837.this, locationPermissions,
                        GEOLOCATION_PERMISSIONS_REQUEST_CODE);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                    // Cancel denies at once; OK leaves the answer to onRequestPermissionsResult.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Dismissing the dialog without a button press also denies, so the page is not
                // left waiting for an answer.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Html90837.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          }
          else {
            // When no rationale is needed, the system permission request is shown directly.
            ActivityCompat.requestPermissions(Html90837.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Decides whether each navigation stays in the WebView or goes to another app, and tracks page
   * loading. lastUrl keeps the most recent URL handled so an about:blank navigation can repeat it.
   */
  private final class UrlLoadingClient extends WebViewClient {
    String lastUrl = "";

    /**
     * Records lastUrl before launching, so it is updated even when no app can open the URI.
     * Returns true only if startActivity did not throw; any exception becomes a toast.
     */
    private boolean launchIntentForUri(Uri uri, String scheme) {
      boolean result = false;
      lastUrl = uri.toString();

      try {
        Intent intent = IntentUtils.createSmsIntent(uri, scheme);
        startActivity(intent);
        result = true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return result;
    }

    /**
     * A failureMessageId of zero means a failed launch shows no toast.
     */
    private boolean launchIntentWithAction(String action, Uri uri, int failureMessageId) {
      boolean result = false;
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        result = true;
      }
      catch (Exception e) {
        if (failureMessageId != 0) {
          Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
        }
      }

      return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the flag, collapses the action view that onPageStarted expanded, and flushes
      // cookies to storage.
      pageLoading = false;

      if (refreshMenuItem != null) {
        refreshMenuItem.collapseActionView();
      }

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The flag is set first so that a menu created after this point still shows the indicator,
      // because onCreateOptionsMenu checks it.
      pageLoading = true;
      showRefreshIndicator();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, and false to
     * let the WebView load it. The result stays true even when the other app fails to launch. The
     * checks run in this order: internal links, tel, sms/smsto only while externalUrlHandling is
     * off, then mailto, geo, market and vnd.youtube. With externalUrlHandling on, every other URI
     * goes to the external branch. Otherwise the special asset and about:blank cases apply, and
     * any remaining URL loads in the WebView.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      boolean result = true;
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      // An internal link that fails to open still returns true, with a toast naming the URL.
      if (UriUtils.isInternalLink(uri)) {
        if (!IntentUtils.openInternalLink(Html90837.this, uri)) {
          String failedUrl = UriUtils.toDisplayString(uri);
          failedUrl = getString(R.string.failed_to_open_url, failedUrl);
          Toast.makeText(getApplicationContext(), failedUrl, Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();
      }
      else if ("tel".equals(scheme)) {
        // The tel URI is turned into a dial URI, and ACTION_DIAL only opens the dialer without
        // placing a call.
        uri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
        launchIntentWithAction(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
      }
      else if (!externalUrlHandling && ("sms".equals(scheme) || ("smsto".equals(scheme)))) {
        uri = IntentFactory.prepareUri(uri, 5432);
        launchIntentForUri(uri, scheme);
      }
      else if ("mailto".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5418);
        launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
      }
      else if ("geo".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5418);
        launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
      }
      else if ("market".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5432);
        launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
      }
      else if ("vnd.youtube".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5383);
        launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
      }
      else if (externalUrlHandling) {
        Uri strippedUri = null;
        String strippedUrlString = null;

        try {
          // Non-local URIs open in the browser and return true. Local URIs are recorded and loaded
          // in the WebView by returning false.
          if (!UriUtils.isLocalUri(uri)) {
            strippedUri = IntentFactory.toExternalUri(uri);
            strippedUrlString = strippedUri.toString();

            try {
              IntentUtils.openInBrowser(view.getContext(), strippedUrlString);
            }
            catch (ActivityNotFoundException notFound) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            lastUrl = strippedUrlString;
          }
          else {
            lastUrl = urlString;
            result = false;
          }
        }
        catch (Exception e) {
          String failedUrl;
          if (UriUtils.isLocalUri(uri)) {
            failedUrl = UriUtils.toDisplayString(uri);
            failedUrl = UriUtils.formatForDisplay(failedUrl);
            failedUrl = getString(R.string.failed_to_open_url, failedUrl);
            Toast.makeText(getApplicationContext(), failedUrl, Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
          }
          else if (strippedUri != null) {
            failedUrl = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(strippedUri));
            Toast.makeText(getApplicationContext(), failedUrl, Toast.LENGTH_SHORT).show();
            lastUrl = strippedUrlString;
          }
          else {
            failedUrl = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
            Toast.makeText(getApplicationContext(), failedUrl, Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(urlString)) {
        result = false;
      }
      else if ("about:blank".equalsIgnoreCase(urlString)) {
        // For about:blank, re-use the last URL
        Uri originalUri = Uri.parse(lastUrl);
        // If lastUrl used one of the listed schemes, handleUrlOverride runs again on it so the
        // same app is relaunched. Otherwise lastUrl is reloaded in the WebView. Example: after a
        // mailto link, an about:blank navigation reopens the mail app.
        boolean reLaunch = false;

        if (originalUri != null) {
          String originalScheme = originalUri.getScheme();

          reLaunch = ("andromo".equals(originalScheme) ||
              "tel".equals(originalScheme) ||
              "mailto".equals(originalScheme) ||
              "geo".equals(originalScheme) ||
              "market".equals(originalScheme) ||
              "vnd.youtube".equals(originalScheme) ||
              "sms".equals(originalScheme) ||
              ("smsto".equals(originalScheme)));
        }

        if (reLaunch) {
          handleUrlOverride(view, originalUri);
        }
        else {
          view.loadUrl(lastUrl);
        }
      }
      else {
        lastUrl = urlString;
        result = false;
      }

      return result;
    }

    /**
     * Overload for Android N and later, which passes a WebResourceRequest; it shares the same
     * routing as the String overload.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrlOverride(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean result;

      // A null or empty URL is recorded and returns true, so the WebView loads nothing.
      if ((url != null) && (!url.equals(""))) {
        Uri uri = Uri.parse(url);
        result = handleUrlOverride(view, uri);
      }
      else {
        lastUrl = url;
        result = true;
      }

      return result;
    }
  }

  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
   */
  MenuItem refreshMenuItem;
  WebView webView;

  int unusedState = -1;
  private int unusedCode = -1;
  /**
   * Changes routing in handleUrlOverride: when true, sms/smsto and all non-local URIs leave the
   * WebView.
   */
  private boolean externalUrlHandling = false;

  /**
   * Set by page start and cleared by page finish. onCreateOptionsMenu reads it to show the
   * indicator for a load that began before the menu existed.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name and calls it. It does nothing when
   * webView is null, and a missing method or failed call is ignored.
   */
  private void invokeWebViewMethod(final String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException noSuchMethodException) {
        // ignore
      }
      catch (IllegalAccessException e) {
        // ignore
      }
      catch (InvocationTargetException e) {
        // ignore
      }
    }
  }

  protected final void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html90837_activity_title);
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
    // Delegates to the shared checker, passing this activity and the "material" argument.
    return sharedHelper.isReachable(this, "material");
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
  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Html90837_activity_title);

    // Creates the CookieSyncManager instance that the getInstance() calls in the page callbacks
    // and in onPause/onResume rely on.
    CookieSyncManager.createInstance(this);
    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new UrlLoadingClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);

    // Builds the database directory from the package name under the app's data folder.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookies are set only on Lollipop and later, where these
    // settings exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // zoomEnabled switches four zoom and viewport settings together, while the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Offers each download to an app that can view its MIME type, and falls back to the browser
    // when none exists.
    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException e) {
          IntentUtils.openInBrowser(webView.getContext(), url);
        }
      }
    });
    // Chooses what to load, in priority order. A non-empty navigation extra is appended to the
    // activity's asset folder path; for example "/a.html" becomes that folder followed by
    // "/a.html". Next comes saved WebView state, then the content URL from resources.
    String pageNavigationName = "";
    Intent intent = getIntent();

    if (intent != null) {
      pageNavigationName = intent.getStringExtra("com.learning.excellformula.NAVIGATION_PAGE");
    }

    if ((pageNavigationName != null) && (!pageNavigationName.equals(""))) {
      pageNavigationName = "file:///android_asset/Html90837" + pageNavigationName;
      webView.loadUrl(pageNavigationName);
    }
    else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    }
    else {
      webView.loadUrl(getString(R.string.Html90837_webview_content));
    }

    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdSettings.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);

    // The item is kept for the loading callbacks. If a page started loading before the menu
    // existed, the indicator is shown now.
    refreshMenuItem = menu.findItem(R.id.refresh);

    if (pageLoading) {
      showRefreshIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    boolean result;

    // Back goes through the WebView history first; only when no history is left does the default
    // key handling run.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      result = true;
    }
    else {
      result = super.onKeyDown(keyCode, keyEvent);
    }

    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean result;

    switch (menuItem.getItemId()) {
      case R.id.refresh:
        // Refresh always returns true, even when the WebView is null and nothing reloads.
        if (webView != null) {
          webView.reload();
        }

        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(menuItem);
        break;
    }

    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The WebView pauses after the activity, and cookie syncing stops; onResume runs the reverse
    // steps.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case GEOLOCATION_PERMISSIONS_REQUEST_CODE:
        // A result with no pending prompt skips this block and falls through to the superclass
        // handling.
        if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
          boolean allGranted = false;

          // An empty grantResults array counts as denial; otherwise every entry must be granted.
          if (grantResults.length > 0) {
            allGranted = true;

            for (int grantResult : grantResults) {
              if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
              }
            }
          }

          pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
          // Cleared after answering so a later result cannot call the same callback twice.
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
          break;
        }
        // No pending prompt: fall through to the default handling

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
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
    // Saves the WebView history into the bundle that onCreate restores when no navigation extra is
    // given.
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
}
