package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.parse.ParseUser;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.slidingmenu.SlidingMenu;
import com.dorvibex.cleanit.slidingmenu.app.SlidingActivityBase;

/**
 * Hosts the main fragments in its content and the side menu behind it. Each menu item shows its
 * fragment and closes the menu; Log Out signs out and returns to the login screen.
 */
public class HomeActivity extends FragmentActivity implements SlidingActivityBase {
    private SlidingMenu mSlidingMenu;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        setContentView(mSlidingMenu);
        mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_home, mSlidingMenu, false));
        setBehindContentView(R.layout.menu_home);

        setMenuItem(R.id.mMenuHome, HomeFragment.class);
        setMenuItem(R.id.mMenuProfile, ProfileFragment.class);
        setMenuItem(R.id.mMenuOrderHistory, OrderHistoryFragment.class);
        setMenuItem(R.id.mMenuPricing, PricingFragment.class);
        setMenuItem(R.id.mMenuHelp, HelpFragment.class);
        setMenuItem(R.id.mMenuTerms, TermsFragment.class);

        Button logoutButton = (Button) findViewById(R.id.mMenuLogout);
        logoutButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity shows its login form again once no user is signed in.
                ParseUser.logOut();
                finish();
            }
        });

        // On a restart the fragment manager restores the fragment shown before.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }

    private void setMenuItem(int buttonId, final Class<? extends Fragment> fragmentClass) {
        Button button = (Button) findViewById(buttonId);
        button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showFragment(fragmentClass.newInstance());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                showContent();
            }
        });
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mContentFrame, fragment).commit();
    }

    // true opens the side menu, false closes it.
    public void showHidMenu(boolean show) {
        if (show) {
            showMenu();
        } else {
            showContent();
        }
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setBehindContentView(int layoutResId) {
        setBehindContentView(getLayoutInflater().inflate(layoutResId, mSlidingMenu, false));
    }

    @Override
    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mSlidingMenu.setMenu(view);
    }

    // The screens here have no action bar, so there is nothing to slide with the content.
    @Override
    public void setSlidingActionBarEnabled(boolean enabled) {
    }

    @Override
    public void showContent() {
        mSlidingMenu.showContent();
    }

    @Override
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    @Override
    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * A new dialog is not created while one is already showing. Hiding needs an earlier show.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                progressDialog.setContentView(new ProgressBar(this));
            }
        } else {
            progressDialog.dismiss();
        }
    }
}
