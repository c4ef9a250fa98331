package com.dorvibex.cleanit.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.dorvibex.cleanit.slidingmenu.SlidingMenu;

/**
 * Contract for an activity that hosts a SlidingMenu: it sets the view behind the content and
 * opens, closes or toggles the menu.
 */
public abstract interface SlidingActivityBase
{
  public abstract SlidingMenu getSlidingMenu();

  public abstract void setBehindContentView(int layoutResId);

  public abstract void setBehindContentView(View view);

  public abstract void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

  public abstract void setSlidingActionBarEnabled(boolean enabled);

  public abstract void showContent();

  public abstract void showMenu();

  public abstract void showSecondaryMenu();

  public abstract void toggle();
}
