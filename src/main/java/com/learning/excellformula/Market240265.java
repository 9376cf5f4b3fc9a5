/*
 * Opens a store link read from a string resource, picking the URL form from the build type
 * reported by IntentUtils. Each branch passes an app URI and a web fallback address to
 * IntentUtils.openMarketLink.
 */
package com.learning.excellformula;

import android.content.Context;
import android.widget.Toast;

public class Market240265 {
  public void runIntent(Context context) {
    String marketUrlString = context.getApplicationContext().getResources().getString(R.string.Market240265_sublink);

    if (IntentUtils.isAmazonBuild()) {
      String marketUrl = IntentUtils.getAmazonAppPath(marketUrlString);

      // An empty path from getAmazonAppPath shows a toast instead of opening a link.
      if (marketUrl.length() > 0) {
        IntentUtils.openMarketLink(context, "amzn://apps/" + marketUrl, "http://www.amazon.com/gp/mas/dl/" + marketUrl);
      }
      else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
    else if (IntentUtils.isAlternateStoreBuild()) {
      marketUrlString = IntentUtils.getAlternateStoreUrl(context, marketUrlString);

      // A null or empty alternate URL does nothing, and no toast is shown.
      if ((marketUrlString != null) && (!marketUrlString.equals(""))) {
        IntentUtils.openMarketLink(context, marketUrlString, marketUrlString);
      }
    }
    else {
      String urlString;
      String webAddress;

      if (marketUrlString.startsWith("details?") || marketUrlString.startsWith("developer?")) {
        urlString = "market://" + marketUrlString;
        webAddress = "http://play.google.com/store/apps/" + marketUrlString;
      }
      else if (marketUrlString.startsWith("dev?")) {
        urlString = "market://" + marketUrlString;
        webAddress = "https://play.google.com/store/apps/" + marketUrlString;
      }
      else {
        urlString = "market://" + marketUrlString;
        webAddress = "http://play.google.com/store/" + marketUrlString;
      }

      IntentUtils.openMarketLink(context, urlString, webAddress);
    }
  }
}
