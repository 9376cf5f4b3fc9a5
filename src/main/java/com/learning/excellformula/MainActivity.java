/*
 * Builds its rows by resolving each TITLES resource in onCreate and showing the strings in a
 * simple one-line ArrayAdapter. A tap maps a row position to SCREENS by index, and any row past
 * them runs Market240265's intent.
 */
package com.learning.excellformula;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: the five archives, then the store link.
public class MainActivity extends ListActivity {
  /**
   * SCREENS and TITLES share their order, and TITLES has one extra last entry, the store link,
   * which has no screen.
   */
  private static final Class<?>[] SCREENS = {
      Html49604.class, Html49605.class, Html49606.class, Html90836.class, Html90837.class};
  private static final int[] TITLES = {
      R.string.Html49604_activity_title, R.string.Html49605_activity_title, R.string.Html49606_activity_title,
      R.string.Html90836_activity_title, R.string.Html90837_activity_title, R.string.store_link};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] entries = new String[TITLES.length];
    for (int i = 0; i < TITLES.length; i++) {
      entries[i] = getString(TITLES[i]);
    }
    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Only position 5, the store row, is at or past SCREENS.length.
    if (position < SCREENS.length) {
      startActivity(new Intent(this, SCREENS[position]));
    } else {
      new Market240265().runIntent(this);
    }
  }
}
