package com.learning.excellformula;

import android.net.Uri;

public class IntentFactory {
  // The URI handed to an outside app, with its scheme normalized.
  public static Uri prepareUri(Uri uri, int flags) {
    return uri.normalizeScheme();
  }

  // The URI that a browser outside the app gets.
  public static Uri toExternalUri(Uri uri) {
    return uri.normalizeScheme();
  }
}
