/*
 * Static checks and rewrites of URIs, used for the screens' link handling and for showing URLs.
 */
package com.learning.excellformula;

import android.net.Uri;

public class UriUtils {
  private static final String ASSET_PREFIX = "file:///android_asset/";

  // An in-app link: andromo://HtmlNNNNN/page.html
  public static boolean isInternalLink(Uri uri) {
    return "andromo".equalsIgnoreCase(uri.getScheme());
  }

  // The app's bundled pages and about: pages, which the WebView shows itself.
  public static boolean isLocalUri(Uri uri) {
    return "file".equalsIgnoreCase(uri.getScheme()) || "about".equalsIgnoreCase(uri.getScheme());
  }

  public static String toDisplayString(Uri uri) {
    return Uri.decode(uri.toString());
  }

  public static String formatForDisplay(String url) {
    return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
  }

  // The tel URI without the number's spaces, dashes and brackets.
  public static Uri toDialUri(Uri uri) {
    // tel:(555) 123-4567 becomes tel:5551234567, while dots and plus signs stay.
    return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[\\s\\-()\\[\\]]", ""), null);
  }
}
