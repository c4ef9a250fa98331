/*
 * Declares what an activity hosting a sliding menu offers: access to the menu, three ways to set
 * the view behind the content, an action-bar sliding switch, and calls that switch between content
 * and menus.
 */
package com.dorvibex.cleanit.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.dorvibex.cleanit.slidingmenu.SlidingMenu;

public interface SlidingActivityBase
{
  public SlidingMenu getSlidingMenu();

  public void setBehindContentView(int layoutResId);

  public void setBehindContentView(View view);

  public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

  public void setSlidingActionBarEnabled(boolean enabled);

  public void showContent();

  public void showMenu();

  public void showSecondaryMenu();

  public void toggle();
}
