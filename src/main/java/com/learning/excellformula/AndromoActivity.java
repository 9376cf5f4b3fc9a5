/*
 * Shared base for the app's screens, which fill in its abstract hooks. onCreate has the subclass
 * set its layout first, then installs the layout's R.id.toolbar as the action bar when
 * isToolbarEnabled is true, and shows the Up arrow when isParentReachable is true. Every onResume
 * logs a screen view with the subclass's type and title strings. The parent class name array
 * drives both the Up button and ParentReachabilityChecker.
 */
package com.learning.excellformula;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

public abstract class AndromoActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before findViewById below, because R.id.toolbar only exists once the
    // subclass's layout is set.
    setContentView();

    if (isToolbarEnabled()) {
      setActionBar(findViewById(R.id.toolbar));
    }
    // With no toolbar installed and a theme that has no action bar, getActionBar() is null, so the
    // Up arrow is skipped rather than crashing.
    if (isParentReachable() && getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up opens the parent screen and closes this one.
    if (item.getItemId() == android.R.id.home) {
      // Only the first parent name is used, and an empty array throws
      // ArrayIndexOutOfBoundsException here.
      Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
      // With CLEAR_TOP, an instance of the parent already in the task is brought forward and the
      // screens above it close, instead of a second copy being stacked.
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void setContentView();

  public static class ParentReachabilityChecker {
    // True when one of the parent class names is an activity that this app declares.
    public boolean isReachable(AndromoActivity activity, String style) {
      // Names are tried in order and the first declared one wins. A name that is not declared
      // throws NameNotFoundException and falls through to the next name, so an empty array gives
      // false.
      for (String className : activity.getParentClassNamesArray()) {
        try {
          activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
      }
      return false;
    }
  }
}
