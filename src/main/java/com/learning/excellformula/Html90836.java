/*
 * Shows HTML content in a WebView inside a toolbar activity. The first page comes from an intent
 * extra appended to an asset path, from saved WebView state, or from a URL string resource. A
 * WebViewClient subclass checks each navigation and sends special schemes such as tel, sms,
 * mailto, geo, market, YouTube and internal links to other apps through intents. A WebChromeClient
 * subclass answers page geolocation prompts by checking or requesting runtime location
 * permissions, holding the prompt in two fields until onRequestPermissionsResult answers it under
 * request code 1. Lifecycle callbacks forward pause and resume to the WebView and stop or start
 * cookie syncing. The refresh menu item's action view is expanded while a page loads and collapsed
 * when it finishes.
 */
package com.learning.excellformula;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.learning.excellformula.ads.AdSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html90836 extends AndromoActivity {

    /**
     * Answers WebView storage-quota and geolocation prompts on behalf of pages, reading and
     * writing the enclosing activity's geolocation flag and pending-callback fields.
     */
    private final class PermissionChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page estimated, whatever the current or total usage is;
            // for example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            
            // With geolocation off, the origin is refused at once in the else branch below, and
            // the user is never asked.
            if (geolocationEnabled) {
                // The prompt is allowed at once only when both fine and coarse location are
                // already granted; if either is missing, the request flow below starts.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html90836.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html90836.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

                    // The third argument, retain = false, tells WebView not to remember the
                    // decision, so the next prompt from this origin comes back here.
                    callback.invoke(origin, true, false);

                } else {
                    // The callback and origin are parked so that a dialog button or
                    // onRequestPermissionsResult can answer the page later; a second prompt before
                    // that answer replaces the first one.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The explanation dialog is shown only when the system reports that a
                    // rationale should be shown for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html90836.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html90836.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case handled in
                                        // onRequestPermissionsResult, or the parked callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html90836.this,
                                                LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation refuses the page directly,
                                        // without asking the system for the permissions.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside touch also counts as a
                        // refusal, so the page is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html90836.this);
                        builder.setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener).create().show();

                    } else {
                        // No explanation is needed, so the system permission request is made
                        // straight away.
                        ActivityCompat.requestPermissions(Html90836.this,
                                LOCATION_PERMISSIONS, 1);
                    }
                }

            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it (returns false) or the app handles
     * it (returns true), usually by launching another app. It records the latest destination in
     * lastUrl.
     */
    private final class UrlHandlingWebViewClient extends WebViewClient {

        /**
         * Holds the latest URL handled or passed through. It is read when the WebView navigates to
         * about:blank, so the earlier destination can be launched or loaded again. It starts
         * empty.
         */
        String lastUrl = "";

        /**
         * Builds an SMS intent through IntentUtils and starts it. Any exception, including no
         * matching app, becomes a short toast. The result tells whether an activity started.
         */
        private boolean loadUriWithIntent(Uri uri, String uriScheme) {
            boolean startedActivity = false;

            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, uriScheme);
                startActivity(intent);
                startedActivity = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return startedActivity;
        }

        private boolean handleUrl(WebView view, Uri uri) {

            // Starts as true; only the branches that leave a URL to the WebView set it to false.
            boolean handled = true;

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Internal links open another screen of the app. If none starts, a toast shows the
            // link in display form, and the link is still recorded in lastUrl.
            if (UriUtils.isInternalLink(uri)) {
                boolean startedActivity = IntentUtils.openInternalLink(Html90836.this, uri);
                if (!startedActivity) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

            } else if (!openExternally && ( "sms".equals(scheme) || "smsto".equals(scheme) )) {
                // SMS links take this intent path only when openExternally is false. When it is
                // true, they skip this branch and reach the openExternally branch below.
                loadUriWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);

            } else if ("mailto".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

            } else if (openExternally) {
                // These stay null until the conversion succeeds, so the catch block below can tell
                // how far the attempt got before it failed.
                Uri deviceCompatibleUri = null;
                String deviceCompatibleUriStr = null;

                try {
                    // Only URIs that UriUtils does not treat as local are sent to an external
                    // browser; local ones are left to the WebView.
                    if (!UriUtils.isLocalUri(uri)) {

                        deviceCompatibleUri = IntentFactory.toExternalUri(uri);
                        deviceCompatibleUriStr = deviceCompatibleUri.toString();

                        try {
                            // A missing browser shows its own toast, and the URL still counts as
                            // handled, so the WebView does not load it either.
                            IntentUtils.openInBrowser(view.getContext(), deviceCompatibleUriStr);

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = deviceCompatibleUriStr;

                    } else {
                        handled = false;
                        lastUrl = uriString;
                    }

                } catch (Exception e) {
                    String message;
                    // The toast names the best URL known when the failure happened: the local URI,
                    // the converted external URI if the conversion had finished, or else the
                    // original URI.
                    if (UriUtils.isLocalUri(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                        lastUrl = uriString;
                    } else if (deviceCompatibleUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(deviceCompatibleUri));
                        lastUrl = deviceCompatibleUriStr;
                    } else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                        lastUrl = uriString;
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This exact asset folder URL is passed to the WebView unchanged.
                handled = false;

            } else if ("about:blank".equalsIgnoreCase(uriString)) {

                //see if we can find the previously set url
                boolean lastUrlWasValid = false;
                // On about:blank, if lastUrl has one of the schemes listed below, handleUrl runs
                // again on it so the same app is launched. Otherwise the WebView loads lastUrl. In
                // both cases the method returns true, so about:blank itself is not shown.
                Uri lastUri = Uri.parse(lastUrl);

                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    lastUrlWasValid = "andromo".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)
                            || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme);
                }

                if (lastUrlWasValid) {
                    handleUrl(view, lastUri);

                } else {
                    view.loadUrl(lastUrl);
                }

            } else {
                // Any other URL is loaded by the WebView and is recorded, so a later about:blank
                // can return to it.
                lastUrl = uriString;
                handled = false;
            }

            return handled;
        }

        /**
         * Starts an activity for the action and URI and returns whether it started. An
         * errorMessage of 0 turns off the failure toast.
         */
        private boolean startIntentForUri(String action, Uri uri, int errorMessage) {
            boolean startedActivity = false;

            // The URI is recorded before the launch, so even a failed launch updates lastUrl.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                startedActivity = true;

            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return startedActivity;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh indicator and flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (Html90836.this.refreshMenuItem != null) {
                Html90836.this.refreshMenuItem.collapseActionView();
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * The loading flag lets onCreateOptionsMenu start the indicator if the menu is built after
         * the page has begun loading.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On API 24 and later WebView calls this overload with a WebResourceRequest. Both
         * overloads share handleUrl, so the routing is the same on every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override;
            // A null or empty URL is consumed by returning true, so nothing loads, and lastUrl
            // takes that value.
            if (url != null && !url.equals("")) {
                override = handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                override = true;
            }
            return override;
        }
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Requested together, fine then coarse. onRequestPermissionsResult allows the page only if
     * every entry is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshMenuItem;
    int pendingRequestIndex = -1;
    private int unusedIndex = -1;
    /**
     * When true, non-local web links open in an external browser instead of this WebView, and SMS
     * links also take that path.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and how PermissionChromeClient
     * answers prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the zoom controls, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set when a permission request starts and cleared after onRequestPermissionsResult answers
     * it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        String navigationPage;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html90836_activity_title);

        // CookieSyncManager.getInstance, called in onPause, onResume and onPageFinished, requires
        // createInstance to have run first, so this call must come before any of them.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        // The WebView setting is turned on only with the flag; the chrome client checks the same
        // flag when a page asks for a location.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places page databases under the app's private data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP content instead of blocking all
            // of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered first to an app that views the file's MIME type; if none is
        // installed, the URL goes to a browser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //no app installed to handle this file type
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        navigationPage = "";

        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // The extra may be missing, which gives null; the check below treats null and empty
            // alike.
            navigationPage = currentIntent.getStringExtra("com.learning.excellformula.NAVIGATION_PAGE");
        }

        // With no page requested, saved WebView state is restored when there is some, for example
        // after rotation; otherwise the default content URL is loaded.
        if (navigationPage == null || navigationPage.equals("")) {

            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html90836_webview_content));
            }

        } else {
            String url = "file:///android_asset/Html90836" + navigationPage;
            webView.loadUrl(url);
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after a page has started loading, so the loading flag is checked
        // to show the indicator at once.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first walks the WebView's history; only when there is none does the activity handle
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reloads the current page if the WebView exists; the item counts as
                // handled either way.
                if (webView != null) {
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    protected void onPause() {
        super.onPause();

        // The WebView is paused after the activity so its timers and media stop while the activity
        // is hidden.
        callWebViewLifecycleMethod("onPause");

        // Cookie syncing stops while paused and is restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array counts as a refusal, and so does any denied entry. For
                    // example, [GRANTED, DENIED] gives false.
                    boolean granted = grantResults.length > 0;

                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                    // Cleared so that a later result cannot answer the same page callback a second
                    // time.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: let the superclass handle it
            default:
                // Reached by falling through from case 1 when nothing is pending, and for every
                // other request code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void onResume() {
        super.onResume();

        callWebViewLifecycleMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this state only when no navigation page
        // was requested.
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

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html90836_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // calls the WebView method of the given name through reflection, ignoring failures
    private void callWebViewLifecycleMethod(String methodName) {

        if (webView != null) {
            try {
                // getMethod finds only public methods that take no arguments, so the name must
                // match one exactly, such as "onPause" or "onResume"; anything else is skipped.
                Method lifecycleMethod = WebView.class.getMethod(methodName);
                lifecycleMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator, and
     * onPageFinished collapses it. Before the menu exists this does nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
    }
}
