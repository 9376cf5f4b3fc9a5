/*
 * Helpers that the screens use to move within the app or leave it: an in-app screen started from
 * an andromo link, a browser, an sms intent and the store page. The static store field selects the
 * store build and is read by isAmazonBuild and isAlternateStoreBuild; LauncherTest sets it
 * directly. openMarketLink tries the store URL and then the web URL, each as a new-task view
 * intent, and shows a toast only when both fail.
 */
package com.learning.excellformula;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class IntentUtils {
  static final String GOOGLE_PLAY = "google";
  static final String AMAZON = "amazon";
  static final String ALTERNATE = "alternate";

  // The store that this build is made for.
  static String store = GOOGLE_PLAY;

  // Starts the screen that an in-app link names, andromo://HtmlNNNNN/page.html, at that page.
  public static boolean openInternalLink(Activity activity, Uri uri) {
    Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
    try {
      // Checking that the class is declared first turns an unknown host into a false result,
      // instead of an ActivityNotFoundException from startActivity.
      activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    // The path keeps its leading slash, so this extra holds /lesson.html.
    intent.putExtra("com.learning.excellformula.NAVIGATION_PAGE", uri.getPath());
    activity.startActivity(intent);
    return true;
  }

  // Throws ActivityNotFoundException when no app opens the URL.
  public static void openInBrowser(Context context, String url) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  // Opens a messaging app for the number in an sms or smsto link, with the link's body as the message.
  public static Intent createSmsIntent(Uri uri, String scheme) {
    // The part before any ? is the number, so sms:5551234?body=hello gives 5551234; with no ? the
    // whole part is the number.
    String number = uri.getSchemeSpecificPart().split("\\?")[0];
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
    // The encoded part is split this time, so escapes in the query survive until getQueryParameter
    // decodes them once. The limit of 2 keeps any later ? inside the query.
    String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
    // The query is wrapped in a built Uri so that getQueryParameter can pick out body among other
    // parameters. No query, or no body parameter, gives null.
    String body = parts.length > 1 ? new Uri.Builder().encodedQuery(parts[1]).build().getQueryParameter("body") : null;
    // For a link such as smsto:5551234, no sms_body extra is added at all.
    return body == null ? intent : intent.putExtra("sms_body", body);
  }

  public static boolean isAmazonBuild() {
    return AMAZON.equals(store);
  }

  public static boolean isAlternateStoreBuild() {
    return ALTERNATE.equals(store);
  }

  // details?id=PACKAGE becomes android?p=PACKAGE; a sublink that names no app gives "".
  public static String getAmazonAppPath(String sublink) {
    // details?id=com.example becomes android?p=com.example.
    return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
  }

  public static String getAlternateStoreUrl(Context context, String sublink) {
    // A sublink that carries a scheme is returned as it stands; any other sublink gives null.
    return sublink.contains("://") ? sublink : null;
  }

  // Opens the store app, else the web address, else shows a toast.
  public static void openMarketLink(Context context, String storeUrl, String webUrl) {
    try {
      // The web URL is tried only when no app handles the store URL, and the toast appears only
      // when the web URL fails too.
      startView(context, storeUrl);
    } catch (ActivityNotFoundException e) {
      try {
        startView(context, webUrl);
      } catch (ActivityNotFoundException e2) {
        Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static void startView(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // NEW_TASK lets this start from any Context, not only from an activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
