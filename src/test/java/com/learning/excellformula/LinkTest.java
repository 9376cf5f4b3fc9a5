/*
 * Parameterized Robolectric tests that run the same link rules against each of the five screens.
 * Each screen is opened through ScreenTest.controller, and its WebViewClient is taken from the
 * WebView shadow. Links are fed to shouldOverrideUrlLoading as a WebView would feed them, and the
 * test checks the started intent, or its absence, and the latest toast. opensOutside marks the
 * screen whose web and sms links go out as plain view intents.
 */
package com.learning.excellformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Each screen's own WebViewClient and download listener, called as the WebView calls them.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LinkTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // The second value is opensOutside, and it is true only for Html49606.
    return Arrays.asList(new Object[][] {
        {"Html49604", false}, {"Html49605", false}, {"Html49606", true}, {"Html90836", false}, {"Html90837", false}});
  }

  private final String screen;
  // Html49606 opens web links outside the app.
  private final boolean opensOutside;
  private Activity activity;
  private WebView webView;
  private WebViewClient client;

  public LinkTest(String screen, boolean opensOutside) {
    this.screen = screen;
    this.opensOutside = opensOutside;
  }

  @Before
  public void openScreen() throws Exception {
    // A null page means no navigation extra is sent, so the screen opens at its index page.
    activity = ScreenTest.controller(screen, null).get();
    webView = ScreenTest.webView(activity);
    client = shadowOf(webView).getWebViewClient();
  }

  private boolean follow(final String url) {
    // The request reports a main-frame GET with a user gesture and no redirect. The result is true
    // when the screen dealt with the link itself, and false when it lets the WebView load the
    // link.
    return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return true;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return null;
      }
    });
  }

  private Intent started() {
    // Each call takes the oldest intent not yet read, so links followed one after another are read
    // back in order; null means nothing was started.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void telLinkDialsTheBareNumber() {
    // The brackets, space and dash are dropped, so (555) 123-4567 is dialed as 5551234567.
    assertTrue(follow("tel:(555) 123-4567"));
    Intent intent = started();
    assertEquals(Intent.ACTION_DIAL, intent.getAction());
    assertEquals("tel:5551234567", intent.getDataString());
  }

  @Test
  public void appLinksOpenInTheirApps() {
    for (String url : new String[] {"mailto:info@example.com", "geo:47.6,-122.3", "market://details?id=com.example",
        "vnd.youtube:abc123"}) {
      assertTrue(follow(url));
      Intent intent = started();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
    }
  }

  @Test
  public void smsLinkOpensMessaging() {
    assertTrue(follow("sms:5551234?body=hello"));
    Intent intent = started();
    // Html49606 passes the whole sms link on as a view intent. The other screens build a SENDTO
    // intent with the bare number and move the body into sms_body, as createSmsIntent does.
    assertEquals(opensOutside ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, intent.getAction());
    assertEquals(opensOutside ? "sms:5551234?body=hello" : "sms:5551234", intent.getDataString());
    assertEquals(opensOutside ? null : "hello", intent.getStringExtra("sms_body"));
    assertTrue(follow("smsto:5551234"));
    // A link with no query carries no sms_body extra.
    assertFalse(started().hasExtra("sms_body"));
  }

  @Test
  public void inAppLinkStartsThatScreenAtThePage() {
    assertTrue(follow("andromo://Html90836/lesson.html"));
    Intent intent = started();
    assertEquals(Html90836.class.getName(), intent.getComponent().getClassName());
    assertEquals("/lesson.html", intent.getStringExtra(ScreenTest.NAVIGATION_PAGE));
  }

  @Test
  public void inAppLinkToAnUnknownScreenShowsAToast() {
    // No activity named Html00000 exists, so the link still counts as handled, but nothing starts
    // and a toast names the link.
    assertTrue(follow("andromo://Html00000/lesson.html"));
    assertNull(started());
    assertEquals("Failed to open andromo://Html00000/lesson.html", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void webLinkLoadsInTheWebView() {
    // Only Html49606 takes http links itself. The other screens return false and leave the page to
    // load in the WebView.
    assertEquals(opensOutside, follow("http://example.com/page"));
    Intent intent = started();
    if (opensOutside) {
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals("http://example.com/page", intent.getDataString());
    } else {
      assertNull(intent);
    }
  }

  @Test
  public void emptyLinksAreConsumed() {
    // null and an empty string both return true, so the WebView loads nothing for them.
    assertTrue(client.shouldOverrideUrlLoading(webView, (String) null));
    assertTrue(client.shouldOverrideUrlLoading(webView, ""));
    assertNull(started());
  }

  @Test
  public void aboutBlankAfterATelLinkDialsAgain() {
    follow("tel:5551234");
    // This call drops the dial intent, so the assertions below see only what about:blank caused.
    started();
    if (opensOutside) {
      assertFalse(follow("about:blank"));
      assertNull(started());
    } else {
      // In every screen except Html49606, about:blank right after a tel link is handled by
      // starting the same dial intent again.
      assertTrue(follow("about:blank"));
      assertEquals("tel:5551234", started().getDataString());
    }
  }

  @Test
  public void downloadOpensWithItsMimeType() {
    // The arguments are the URL, user agent, content disposition, MIME type and length. The intent
    // must carry the URL together with the given MIME type.
    shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/sheet.pdf", "agent", "", "application/pdf", 10);
    Intent intent = started();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/pdf", intent.getType());
    assertEquals("http://example.com/sheet.pdf", intent.getDataString());
  }

  @Test
  public void withNoAppTheScreenShowsItsToast() {
    // From here on every start throws ActivityNotFoundException, and each screen shows a toast
    // instead: a failed dial and a failed sms link each get their own text.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    follow("tel:5551234");
    assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
    follow("sms:5551234");
    assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
  }
}
