/*
 * Parameterized Robolectric tests that open each of the five screens through an explicit view
 * intent, with the NAVIGATION_PAGE extra when a page is given, and check what the screen does by
 * itself. The checks cover its toolbar title and first page, restoring saved state, Back through
 * the WebView history, Up, the refresh item, and the database quota and geolocation prompts.
 * LinkTest opens its screens the same way, through the shared controller and webView helpers.
 */
package com.learning.excellformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The five screens' own jobs, each screen opened as the launcher opens it.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /**
   * This is the extra key under which IntentUtils.openInternalLink puts the page path.
   */
  static final String NAVIGATION_PAGE = "com.learning.excellformula.NAVIGATION_PAGE";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Html49604", "Excel Formulas 1"}, {"Html49605", "Excel Formulas 2"}, {"Html49606", "Excel Formulas 3"},
        {"Html90836", "Excel Formulas 4"}, {"Html90837", "Excel Formulas 5"}});
  }

  private final String screen;
  private final String title;

  public ScreenTest(String screen, String title) {
    this.screen = screen;
    this.title = title;
  }

  static ActivityController<? extends Activity> controller(String screen, String page) throws Exception {
    // The screen name becomes a class in the app package. An unknown name throws
    // ClassNotFoundException, and a class that is not an activity throws ClassCastException.
    Class<? extends Activity> type = Class.forName("com.learning.excellformula." + screen).asSubclass(Activity.class);
    Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.learning.excellformula", type.getName());
    if (page != null) {
      // When page is null no extra is put at all; an empty page is still put, and a separate test
      // covers that case.
      intent.putExtra(NAVIGATION_PAGE, page);
    }
    // setup() brings the activity to the resumed, visible state.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    // Idling the main looper runs anything the screen posted to the main thread during start-up,
    // before a test reads its state.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  static WebView webView(Activity activity) {
    return activity.findViewById(R.id.webView1);
  }

  private String page(String name) {
    return "file:///android_asset/" + screen + "/" + name;
  }

  @Test
  public void opensWithItsTitleAndIndexPage() throws Exception {
    Activity activity = controller(screen, null).get();
    assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    assertEquals(page("index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
    // Opening the asset proves the index page is bundled, since a missing file throws IOException
    // and fails the test.
    activity.getAssets().open(screen + "/index.html").close();
  }

  @Test
  public void navigationExtraLoadsThatPageAndAnEmptyOneCountsAsNone() throws Exception {
    assertEquals(page("second.html"), shadowOf(webView(controller(screen, "/second.html").get())).getLastLoadedUrl());
    // An empty extra counts as no extra, so index.html loads.
    assertEquals(page("index.html"), shadowOf(webView(controller(screen, "").get())).getLastLoadedUrl());
  }

  @Test
  public void recreatedWithSavedStateRestoresInsteadOfReloading() throws Exception {
    ActivityController<? extends Activity> controller = controller(screen, null);
    // Two history entries give the saved state a current page other than the index.
    visit(webView(controller.get()), page("index.html"), page("second.html"));
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    assertTrue(saved.containsKey("android:viewHierarchyState"));
    // The new activity gets the saved bundle, and must show the second page rather than load
    // index.html again.
    controller.recreate();
    WebView restored = webView(controller.get());
    assertEquals(page("second.html"), restored.getUrl());
  }

  @Test
  public void backWalksTheHistoryBeforeLeaving() throws Exception {
    Activity activity = controller(screen, null).get();
    WebView webView = webView(activity);
    visit(webView, page("index.html"), page("second.html"));
    // With two entries in the history, the first Back calls goBack once and the screen stays open.
    pressBack(activity);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // After one goBack there is no earlier entry, so the second press finishes the screen and
    // goBack is not called again.
    pressBack(activity);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  // The pages that the WebView itself went through.
  private static void visit(WebView webView, String... urls) {
    for (String url : urls) {
      shadowOf(webView).pushEntryToHistory(url);
    }
  }

  private static void pressBack(Activity activity) {
    // Both a down event and an up event are sent, since Back may be acted on at either one.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void upReturnsToTheLauncher() throws Exception {
    Activity activity = controller(screen, null).get();
    // AndromoActivity turns the Up arrow on only when isParentReachable is true.
    assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(activity).clickMenuItem(android.R.id.home);
    // Up starts the first parent, MainActivity, and finishes this screen.
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void refreshItemShowsProgressWhileLoadingAndReloads() throws Exception {
    Activity activity = controller(screen, null).get();
    WebView webView = webView(activity);
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

    // The client's page callbacks are called directly, as the WebView calls them at the start and
    // the end of a load.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, page("index.html"), null);
    // While a page loads, the refresh item shows an expanded ProgressBar action view, and
    // onPageFinished collapses it again.
    assertTrue(refresh.isActionViewExpanded());
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    shadowOf(webView).getWebViewClient().onPageFinished(webView, page("index.html"));
    assertFalse(refresh.isActionViewExpanded());

    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void databaseQuotaIsTwiceTheEstimateAndGeolocationIsDenied() throws Exception {
    WebView webView = webView(controller(screen, null).get());
    // One-element arrays let the anonymous callbacks pass values out, because they can only
    // capture final locals.
    final long[] quota = new long[1];
    // The arguments are the URL, the database id, a current quota of 0, an estimated size of
    // 5,000,000 and a total quota of 0. The expected new quota, 10,000,000, is twice the estimate.
    shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota(page("index.html"), "db", 0, 5_000_000, 0,
        new WebStorage.QuotaUpdater() {
          @Override
          public void updateQuota(long newQuota) {
            quota[0] = newQuota;
          }
        });
    assertEquals(10_000_000, quota[0]);

    final Boolean[] allowed = new Boolean[1];
    shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
        new GeolocationPermissions.Callback() {
          @Override
          public void invoke(String origin, boolean allow, boolean retain) {
            allowed[0] = allow;
          }
        });
    // Boolean.FALSE rather than null proves that the callback ran and denied the request.
    assertEquals(Boolean.FALSE, allowed[0]);
  }
}
