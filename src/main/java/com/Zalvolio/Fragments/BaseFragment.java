package com.Zalvolio.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * This is a base fragment.  
 * If your fragment requires an Action Bar title, implement this.
 * 
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Sentinel for "no title"; setTitle then leaves the activity title unchanged.
	 */
	public static final int TITLE_NONE = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Returns resource identifier of the title of this fragment.
	 * 
	 * @return resource identifier of the fragment title, or
	 *         BaseFragment.TITLE_NONE if it does not have a title
	 */
	public abstract int getTitleResourceId();

	protected void setTitle() {
		if (getTitleResourceId() != TITLE_NONE) {
			getActivity().setTitle(getTitleResourceId());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigates to the parent activity declared for this activity, and returning true
			// marks the event as handled.
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
