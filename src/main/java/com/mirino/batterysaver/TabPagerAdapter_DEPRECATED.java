/*
 * Maps positions 0 to 2 to new fragment instances and reports a fixed count of three; the
 * constructor ignores its FragmentManager.
 */
package com.mirino.batterysaver;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class TabPagerAdapter_DEPRECATED {
  public TabPagerAdapter_DEPRECATED(FragmentManager fm) {
  }

  public Fragment getItem(int i) {
      Fragment fragment = null;
      switch(i) {
          case 0:
              fragment = new Android();
              break;
          case 1:
              fragment = new Ios();
              break;
          case 2:
              fragment = new Windows();
              break;
      }
      // Any position outside 0 to 2 returns null.
      return fragment;
  }

  public int getCount() {
     return 3;
  }
}
