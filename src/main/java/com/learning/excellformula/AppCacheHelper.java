/*
 * Reads the theme resource id from the application entry of the manifest, which is 0 when none is
 * set.
 */
package com.learning.excellformula;

import android.content.Context;

public class AppCacheHelper {
  // The theme resource id that the app runs with.
  public static int getThemeResId(Context context) {
    return context.getApplicationInfo().theme;
  }
}
