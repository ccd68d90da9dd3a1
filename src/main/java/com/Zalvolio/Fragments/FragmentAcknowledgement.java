package com.Zalvolio.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Zalvolio.GhostApp.R;

/**
 * This is the Fragment showing the credits for the libraries the app uses
 * 
 */
public class FragmentAcknowledgement extends BaseFragment {

	@Override
	public int getTitleResourceId() {
		return R.string.Acknowledgements;
	}

	/**
	 * Inflates the view for the fragment.  This method just inflates the layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_acknowledgement, container, false);
	}

}
