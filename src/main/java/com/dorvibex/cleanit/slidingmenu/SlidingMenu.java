package com.dorvibex.cleanit.slidingmenu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Keeps a menu view behind the content view and shows it by moving the content aside. There
 * are no gestures and no second menu: the menu opens and closes only through these methods.
 */
public class SlidingMenu extends FrameLayout {
    // Share of the width the content moves aside while the menu shows.
    private static final float OPEN_FRACTION = 0.75f;

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(View menu) {
        mMenu = menu;
        mMenu.setVisibility(View.INVISIBLE);
        // Index 0 keeps the menu behind the content.
        addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        mContent = content;
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        mMenuShowing = true;
        mMenu.setVisibility(View.VISIBLE);
        mContent.setTranslationX(getWidth() * OPEN_FRACTION);
    }

    // With no second menu, the one menu is shown.
    public void showSecondaryMenu() {
        showMenu();
    }

    public void showContent() {
        mMenuShowing = false;
        mContent.setTranslationX(0);
        mMenu.setVisibility(View.INVISIBLE);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }
}
