/*
 * Shows one HTML page in a WebView inside a toolbar activity: onCreate configures the WebView and
 * picks what to load, and the inner WebClient decides for each link whether the WebView loads it
 * or an intent hands it to another app. WebClient's page callbacks set the shared pageLoading flag
 * and expand or collapse the refresh item's action view, which onCreateOptionsMenu also consults
 * once the menu exists. ChromeClient answers geolocation prompts, storing pendingCallback and
 * pendingOrigin when runtime permission must be asked; onRequestPermissionsResult later answers
 * that callback and clears both fields. onPause and onResume pause and resume the WebView and
 * cookie syncing, and onSaveInstanceState saves the history that onCreate can restore.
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
import android.widget.Toast;

import com.learning.excellformula.ads.AdSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Activity to load a single HTML page inside a WebView.

public class Html49604 extends AndromoActivity {
   /**
    * Assigned in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a null
    * check, so they rely on onCreate having run first.
    */
   WebView webView;
   /**
    * Null until onCreateOptionsMenu runs, which can be after a page load has already started, so
    * every user checks it for null.
    */
   MenuItem refreshItem;

   /**
    * -1 means not yet set; onCreate fills it once from AppCacheHelper.getThemeResId.
    */
   int mode = -1;

//******************************************************************************
//    Android Activity methods
//******************************************************************************

   // Called when the activity is created
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (mode == -1) {
         mode = AppCacheHelper.getThemeResId(this);
      }
      setToolbarTitle(R.string.Html49604_activity_title);

      // Must run before any CookieSyncManager.getInstance() call in onPause, onResume or
      // onPageFinished, since getInstance fails if no instance was created.
      CookieSyncManager.createInstance(this);

      webView = findViewById(R.id.webView1);

      webView.setWebChromeClient(new ChromeClient());

      // ChromeClient reads the same flag and denies every geolocation prompt when it is false.
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new WebClient());

      // Enable JavaScript
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, so for com.learning.excellformula it becomes
      // /data/data/com.learning.excellformula/databases/.
      webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // Mixed content mode and the third-party cookie setting only exist from API 21, hence the
      // version guard.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      // Plugin state is only set on versions newer than API 7.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      // One flag drives all zoom-related settings; display zoom controls stay off, so pinch zoom
      // works without on-screen buttons when zoomEnabled is true.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent,
                                     String contentDisposition, String mimeType,
                                     long contentLength) {
            // Downloads are offered to any app that can view the URL with its MIME type rather
            // than saved by the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               // No app handles this type; open the URL instead
               IntentUtils.openInBrowser(webView.getContext(), url);
            }
         }
      });

      // Load the page requested by the navigation, if any.
      String loadPage = "";
      // Load order is: navigation extra, then saved state, then the default content string; a
      // non-empty extra wins even when savedInstanceState exists, so the history is not restored
      // in that case.
      Intent startIntent = this.getIntent();
      if (startIntent != null) {
         loadPage = startIntent.getStringExtra("com.learning.excellformula.NAVIGATION_PAGE");
      }

      if (loadPage != null && !loadPage.equals("")) {
         loadPage = "file:///android_asset/Html49604" + loadPage;
         webView.loadUrl(loadPage);
      } else if (savedInstanceState != null) {
         webView.restoreState(savedInstanceState);
      } else {
         webView.loadUrl(getString(R.string.Html49604_webview_content));
      }
      // The ad is requested only after the WebView has been configured and its content chosen.
      AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.CONTENT);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   // Inflate options menus in toolbar...
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      // Overflow menu items
      inflater.inflate(R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem(R.id.refresh);
      // If a load began before the menu existed, onPageStarted found no item to expand, so the
      // loading state is applied now.
      if (pageLoading) {
         updateRefreshIcon();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first steps through the WebView's own history; only when there is nothing to go back
      // to does it fall through to the default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   // Choose the action when the user touches icons or overflow menu items
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:   // Toolbar icon
            if (webView != null) {
               // A reload triggers onPageStarted again, which expands the refresh item until
               // onPageFinished collapses it.
               webView.reload();
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Called by name through reflection so that a WebView lacking the method is silently skipped
      // instead of failing.
      invokeWebViewMethod("onPause");
      // Cookie syncing is stopped while paused; onResume starts it again.
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         // Request code 1 matches the requestPermissions calls made from ChromeClient.
         case 1:
            if (pendingCallback != null && pendingOrigin != null) {
               boolean permissionsGranted = false;
               // An empty result array, which Android delivers when the request is interrupted,
               // counts as denied; otherwise one denial is enough, so [GRANTED, DENIED] gives
               // false.
               if (grantResults.length > 0) {
                  permissionsGranted = true;
                  for (int grantResult : grantResults) {
                     if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                     }
                  }
               }
               pendingCallback.invoke(pendingOrigin, permissionsGranted, false);
               // Cleared after answering so a later result is not delivered to a callback that was
               // already used.
               pendingCallback = null;
               pendingOrigin = null;
               break;
            }
            // No pending request: fall through to the default handling
         default:
            // Reached for any other request code, and for code 1 when no callback is pending,
            // through the fall-through above.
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
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Saves the back/forward list that onCreate restores when it is started without a navigation
      // extra.
      webView.saveState(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   /********************************************************************************/
   // Methods overridden from AndromoActivity
   /********************************************************************************/

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Html49604_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }

//******************************************************************************
//    Private Methods
//******************************************************************************

   // Calls a no-argument WebView method by name, ignoring failures.
   private void invokeWebViewMethod(String methodName) {
      // Only public no-argument methods are found; the three exceptions are swallowed, so a
      // missing or failing method is a no-op.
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
    * Expands the refresh item's action view while a page loads; onPageFinished collapses it again.
    */
   protected final void updateRefreshIcon() {
      if (refreshItem != null) {
         refreshItem.expandActionView();
      }
   }

//******************************************************************************
//    Internal Classes
//******************************************************************************

   private final class WebClient extends WebViewClient {
      /**
       * Remembers the last URL dispatched or loaded so the about:blank branch of handleUrlLoading
       * can retry it.
       */
      String lastUrl = "";

      public WebClient() {
         super();
      }

      /**
       * Returns true only if startActivity did not throw; any exception shows errorMessageId as a
       * toast unless it is 0. handleUrlLoading ignores the result, so the URL counts as handled
       * either way.
       */
      private boolean launchIntentForUri(String intentAction, Uri uri, int errorMessageId) {
         boolean launchedApp = false;
         lastUrl = uri.toString();
         try {
            Intent intent = new Intent(intentAction, uri);
            startActivity(intent);
            launchedApp = true;
         } catch (Exception ex) {
            if (errorMessageId != 0) {
               Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
         }
         return launchedApp;
      }

      /**
       * Builds the intent with IntentUtils.createSmsIntent using the link's own scheme, sms or
       * smsto, and always toasts when no app accepts it.
       */
      private boolean openUriWithScheme(Uri uri, String defaultScheme) {
         boolean launchedApp = false;
         lastUrl = uri.toString();
         try {
            Intent intent = IntentUtils.createSmsIntent(uri, defaultScheme);
            startActivity(intent);
            launchedApp = true;
         } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
         return launchedApp;
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         pageLoading = false;

         if (refreshItem != null) {
            refreshItem.collapseActionView();
         }
         // Flushes cookies collected during the load to storage.
         CookieSyncManager.getInstance().sync();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         pageLoading = true;
         updateRefreshIcon();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // API 24 and later call this variant; it shares handleUrlLoading with the string variant
         // used on older versions.
         return handleUrlLoading(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean handled = false;
         // A null or empty URL is swallowed: returning true stops the WebView from loading
         // anything.
         if (url == null || url.equals("")) {
            lastUrl = url;
            handled = true;
         } else {
            handled = handleUrlLoading(view, Uri.parse(url));
         }
         return handled;
      }

      private boolean handleUrlLoading(WebView view, Uri uri) {
         // Starts as true so each scheme branch blocks the WebView load even when no app could
         // open the link.
         boolean handled = true;
         String scheme = uri.getScheme();
         String url = uri.toString();

         if (UriUtils.isInternalLink(uri)) {
            // A failed internal link only shows a toast; the URL is still reported as handled.
            if (!IntentUtils.openInternalLink(Html49604.this, uri)) {
               Toast.makeText(
                     getApplicationContext(),
                     getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                     Toast.LENGTH_SHORT).show();
            }

            handled = true;
            lastUrl = uri.toString();
         } else if ("tel".equals(scheme)) {
            // The number is converted with UriUtils.toDialUri and sent with ACTION_DIAL, which
            // opens the dialer without placing the call.
            launchIntentForUri(
                  Intent.ACTION_DIAL,
                  IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                  R.string.dialer_not_available);
         } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            openUriWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
         } else if ("mailto".equals(scheme)) {
            launchIntentForUri(
                  Intent.ACTION_VIEW,
                  IntentFactory.prepareUri(uri, 5418),
                  R.string.no_email_clients_configured);
         } else if ("geo".equals(scheme)) {
            launchIntentForUri(
                  Intent.ACTION_VIEW,
                  IntentFactory.prepareUri(uri, 5418),
                  R.string.no_app_found_to_open_map_location);
         } else if ("market".equals(scheme)) {
            launchIntentForUri(
                  Intent.ACTION_VIEW,
                  IntentFactory.prepareUri(uri, 5432),
                  R.string.no_app_found_to_open_market_link);
         } else if ("vnd.youtube".equals(scheme)) {
            launchIntentForUri(
                  Intent.ACTION_VIEW,
                  IntentFactory.prepareUri(uri, 5383),
                  R.string.no_app_found_to_open_url);
         } else if (useExternalHandler) {
            Uri alternativeUri = null;
            String alternativeUrl = null;

            try {
               // Convert the URI and open it outside the WebView.
               if (!UriUtils.isLocalUri(uri)) {
                  alternativeUri = IntentFactory.toExternalUri(uri);
                  alternativeUrl = alternativeUri.toString();
                  try {
                     IntentUtils.openInBrowser(view.getContext(), alternativeUrl);
                  } catch (ActivityNotFoundException ignored) {
                     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  handled = true;
                  lastUrl = alternativeUrl;
               } else {
                  // Let the WebView load it
                  handled = false;
                  lastUrl = url;
               }
            } catch (Exception e) {
               // On failure the toast names the most specific form available: the formatted
               // display string for local URIs, the converted URI if conversion succeeded, else
               // the original; every path reports the URL as handled.
               if (UriUtils.isLocalUri(uri)) {
                  String uriString = UriUtils.toDisplayString(uri);
                  String uriAlternativeString = UriUtils.formatForDisplay(uriString);
                  Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, uriAlternativeString),
                        Toast.LENGTH_SHORT).show();
                  handled = true;
                  lastUrl = url;
               } else {
                  if (alternativeUri != null) {
                     Toast.makeText(
                           getApplicationContext(),
                           getString(R.string.failed_to_open_url, UriUtils.toDisplayString(alternativeUri)),
                           Toast.LENGTH_SHORT).show();
                     handled = true;
                     lastUrl = alternativeUrl;
                  } else {
                     Toast.makeText(
                           getApplicationContext(),
                           getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                           Toast.LENGTH_SHORT).show();
                     handled = true;
                     lastUrl = url;
                  }
               }
            }
         } else if ("file:///android_asset/webkit/".equals(url)) {
            // Leave this internal asset request to the WebView.
            handled = false;
         } else if ("about:blank".equalsIgnoreCase(url)) {
            // On a blank page, retry the last URL: special schemes are
            // handled again, anything else is reloaded in the WebView.
            boolean handleError = false;

            // handled stays true here, so the blank page itself is never loaded; for example with
            // lastUrl "tel:123" the dial intent is sent again, while with an http URL the WebView
            // loads that URL.
            Uri lastUri = Uri.parse(lastUrl);
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();

               if ("andromo".equals(lastScheme) ||
                     "tel".equals(lastScheme) ||
                     "mailto".equals(lastScheme) ||
                     "geo".equals(lastScheme) ||
                     "market".equals(lastScheme) ||
                     "vnd.youtube".equals(lastScheme) ||
                     "sms".equals(lastScheme) ||
                     "smsto".equals(lastScheme)) {

                  // This is a special scheme that we've run into an
                  // error handling.  Regenerate an intent for it instead
                  // of using the plain URL.
                  handleError = true;
               }
            }

            if (handleError) {
               // The recursive call's result is ignored; only its side effects matter.
               handleUrlLoading(view, lastUri);
            } else {
               view.loadUrl(lastUrl);
            }
         } else {
            // Ordinary URLs such as http pages are remembered and left to the WebView to load.
            lastUrl = url;
            handled = false;
         }

         return handled;
      }
   }

   // Handles database quota and geolocation permission requests from the WebView.
   private final class ChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                          long estimatedSize, long totalUsedQuota,
                                          WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, so an estimated 5 MB yields a 10 MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            if (ContextCompat.checkSelfPermission(Html49604.this, Manifest.permission.ACCESS_FINE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED &&
                  ContextCompat.checkSelfPermission(Html49604.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
               // Both location permissions are already held, so the origin is allowed at once; the
               // final false means the decision is not retained.
               callback.invoke(origin, true, false);
            } else {
               // Stored before asking so that onRequestPermissionsResult or the dialog listeners
               // can answer this prompt later.
               pendingCallback = callback;
               pendingOrigin = origin;

               // Show an explanation to the user *asynchronously* -- don't block
               // this thread waiting for the user's response!
               // After the user sees the explanation, try again to request the permissions.
               if (ActivityCompat.shouldShowRequestPermissionRationale(Html49604.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                     ActivityCompat.shouldShowRequestPermissionRationale(Html49604.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  // The rationale dialog requests permission with code 1 when OK is pressed;
                  // Cancel or dismissing the dialog denies the pending callback instead.
                  String explanationMessage = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(
                                    Html49604.this,
                                    locationPermissions,
                                    1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingCallback.invoke(pendingOrigin, false, false);
                              break;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        pendingCallback.invoke(pendingOrigin, false, false);
                     }
                  };
                  new AlertDialog.Builder(Html49604.this)
                        .setMessage(explanationMessage)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .setOnCancelListener(onCancel)
                        .create()
                        .show();
               } else {
                  // No explanation needed, we can request the permission.
                  ActivityCompat.requestPermissions(
                        Html49604.this,
                        locationPermissions,
                        1);
               }
            }
         } else {
            // Geolocation is disabled for this page, so every prompt is denied.
            callback.invoke(origin, false, false);
         }
      }
   }

   private int pendingState = -1;
   /**
    * When true, non-special links open outside the WebView, and SMS links go through that path
    * instead of openUriWithScheme.
    */
   private boolean useExternalHandler = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restore
    * the loading state on a newly created menu.
    */
   private boolean pageLoading = false;
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   private GeolocationPermissions.Callback pendingCallback = null;
   private String pendingOrigin = null;
   /**
    * Both permissions are requested together, and onRequestPermissionsResult needs every one
    * granted.
    */
   private static String[] locationPermissions = {
         Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION};

   /**
    * One static checker is shared by all instances and used by isParentReachable.
    */
   private static AndromoActivity.ParentReachabilityChecker helper =
         new AndromoActivity.ParentReachabilityChecker();
}
