// Stand-in for the ad network: it puts a plain placeholder banner into the ad layout and fetches
// nothing.
package com.learning.excellformula;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.learning.excellformula.ads.AdSettings;

public class AdLoader {
  public static void loadAd(Activity activity, LinearLayout layout, AdSettings settings) {
    View banner = new View(activity);
    banner.setBackgroundColor(Color.LTGRAY);
    int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
    layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
  }
}
