// Stand-in for the analytics service: a screen view is a log line.
package com.learning.excellformula;

import android.util.Log;

public class Analytics {
  public static void logScreenView(String type, String title) {
    Log.i("Analytics", type + ": " + title);
  }
}
