/*
 * Base for fragments: a do-nothing view hook for subclasses and a progress toggle passed to the
 * host activity only when that activity is a HomeActivity; otherwise nothing happens.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	
	public void myCreateView(View rootView) {		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress (boolean showFlag) { 
		if (this.getActivity() != null && this.getActivity() instanceof HomeActivity) {
			HomeActivity activity = (HomeActivity) this.getActivity();
			activity.showProgress(showFlag);
		}		
	}

}
