/*
 * Robolectric tests of the launcher as a user meets it. The launcher activity is found through the
 * manifest's MAIN/LAUNCHER filter rather than named, then its rows are read and tapped, and the
 * intent each tap started is checked. The store row is tested three ways: the Play store, the web
 * fallback and the Amazon build. IntentUtils.store is static and one test changes it, so
 * resetStore puts it back after every test and keeps the rest on Google Play.
 */
package com.learning.excellformula;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private static final String PLAY_WEB = "http://play.google.com/store/apps/details?id=com.learning.excellformula";

  @After
  public void resetStore() {
    IntentUtils.store = IntentUtils.GOOGLE_PLAY;
  }

  // Resolves MAIN/LAUNCHER from the manifest and starts it as a launcher does.
  static Activity startLauncher() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // If the manifest declares no launcher activity in this package, this gives null and the next
    // line throws NullPointerException.
    ResolveInfo info = pm.resolveActivity(main, 0);
    main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    // setup() brings the activity through create, start and resume, so the adapter set in onCreate
    // is present before any row is read.
    return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
        .setup().get();
  }

  private static Intent tapEntry(Activity launcher, int position) {
    ListView list = ((ListActivity) launcher).getListView();
    // performItemClick reaches onListItemClick through the ListView's click path.
    // getNextStartedActivity then returns the intent that was started, or null if none was.
    shadowOf(list).performItemClick(position);
    return shadowOf(launcher).getNextStartedActivity();
  }

  @Test
  public void launcherListsTheArchivesAndTheStoreAndOpensAnArchive() throws Exception {
    Activity launcher = startLauncher();
    ListView list = ((ListActivity) launcher).getListView();
    StringBuilder shown = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      shown.append(list.getItemAtPosition(i)).append(i < list.getCount() - 1 ? " | " : "");
    }
    System.out.println(launcher.getTitle() + ": " + shown);

    // The sixth row is the store link's title, after the five archive titles.
    assertEquals("Excel Formulas 1 | Excel Formulas 2 | Excel Formulas 3 | Excel Formulas 4 | Excel Formulas 5"
        + " | Rate this app", shown.toString());
    // Position 2 is the third archive, Html49606.
    assertEquals(Html49606.class.getName(), tapEntry(launcher, 2).getComponent().getClassName());
  }

  @Test
  public void storeEntryOpensThePlayStorePage() throws Exception {
    Intent intent = tapEntry(startLauncher(), 5);
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.learning.excellformula", intent.getDataString());
  }

  @Test
  public void storeEntryFallsBackToTheWebWithoutAStoreApp() throws Exception {
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "browser.Main";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_WEB)), browser);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

    assertEquals(PLAY_WEB, tapEntry(startLauncher(), 5).getDataString());
  }

  @Test
  public void amazonBuildOpensTheAmazonAppPage() throws Exception {
    IntentUtils.store = IntentUtils.AMAZON;
    // The expected path is what getAmazonAppPath makes of details?id=com.learning.excellformula.
    assertEquals("amzn://apps/android?p=com.learning.excellformula", tapEntry(startLauncher(), 5).getDataString());
  }
}
