package com.Zalvolio.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Zalvolio.Adapters.GoogleCardsAdapter;
import com.Zalvolio.Adapters.SwingBottomInAnimationFilterable;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.PhoneContact;
import com.Zalvolio.GhostApp.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * This is the Fragment showing the phone's contact list
 * 
 */
public class PhoneContactList extends BaseFragment {
	
	//Instance fields
    private static final int INITIAL_DELAY_MILLIS = 300;
    private ProgressBar progressbar;
    /**
     * The list and view are static so FragmentSettings can reach them through getContactListView;
     * they outlive this fragment's view.
     */
    private static ArrayList<PhoneContact> listPhoneContact = null;
    private static ListView listView;
    private GoogleCardsAdapter mGoogleCardsAdapter;
	
	@Override
	public int getTitleResourceId() {
		return R.string.tab_contacts;
	}

    /**
     * Returns null until the first background load has finished.
     */
    public static ArrayList<PhoneContact> getPhoneContacts(){
        return listPhoneContact;
    }

    /**
	 * Inflates the view for the fragment.  This method just inflates the layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_phone_contact, container, false);
	}

	/**
	 * This function fires when the activity is created.  It's called onActivityCreated() in Fragment
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The ad view is looked up in the activity's layout, not in this fragment's inflated view.
        AdView adView = (AdView) getActivity().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Contacts load off the main thread, and initCard runs in onPostExecute on the main thread
        // once listPhoneContact is filled.
        new loadPhoneContacts().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Helper method that sets up the contact cards list.  
	 */
	private void initCard() {

        // The list view is also taken from the activity's view hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.activity_googlecards_listview);

        mGoogleCardsAdapter = new GoogleCardsAdapter(getActivity(), listPhoneContact);//Get the list of contacts, and add it to the google cards adapter
        //noinspection ConstantConditions
        SwingBottomInAnimationFilterable swingBottomInAnimationAdapter = new SwingBottomInAnimationFilterable(mGoogleCardsAdapter, listPhoneContact);
        swingBottomInAnimationAdapter.setAbsListView(listView);

        //Check for null
        assert swingBottomInAnimationAdapter.getViewAnimator() != null;
        // Cards animate in after an initial delay of 300 ms.
        swingBottomInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);

        listView.setAdapter(swingBottomInAnimationAdapter);
        listView.setTextFilterEnabled(true);
    }

    public static ListView getContactListView(){
        return listView;
    }

	class loadPhoneContacts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread show the progress bar
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown before loading and hidden in onPostExecute, just before
			// the cards are built.
			progressbar = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
            progressbar.setVisibility(View.VISIBLE);
		}

		/**
		 * Loads the phone contacts in the background
		**/
		@Override
		protected String doInBackground(String... args) {
			// The progress bar's context is the activity, which getActivity no longer returns once
			// the fragment is detached during the load.
			listPhoneContact = Common.getContacts(progressbar.getContext()); //Get the list of contacts
            return null;
		}

		/**
		 * After completing background task
		 * */
		@Override
		protected void onPostExecute(String file_url) {
            progressbar.setVisibility(View.GONE);
			// A fragment left or rotated away during the load has no activity to build cards in.
			if (isAdded())
				initCard();

		}
	}

}
