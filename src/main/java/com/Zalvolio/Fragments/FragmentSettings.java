package com.Zalvolio.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;

import com.Zalvolio.Adapters.SwingBottomInAnimationFilterable;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.Root;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.views.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.cengalabs.flatui.views.FlatTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Main settings fragment for basic application settings.  This fragment extends the native Preference 
 * fragment provided by the platform.
 * 
 * Apologies for the nested anonymous classes, it just made the layout easier.
 * 
 */
public class FragmentSettings extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	//These display and update the screen.  None of them are really persistent throughout the object's lifecycle.  
	//They need to be reinstantiated each time the event is fired, etc.  
	private ListPreference prefDialogTheme, prefCardColor, prefGhostHead;
	private CheckBoxPreference prefLockscreen, prefBuzz;
	private SwitchPreference prefGhostActive;
	private Preference prefShare;
	/**
	 * Request code for the document picker; onActivityResult treats 1 as needing a persistable
	 * permission and 0 as the older chooser.
	 */
	public final static int SELECT_PICTURE = 1;
	/**
	 * Created once in onActivityCreated and reused by the dialogs, ToggleAllSettings and
	 * onActivityResult; every put is followed by apply.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Tells android that this fragment has no menu items.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	/**
	 * This method launches when the fragment's activity is created.
	 * In here we need to do our typical inflation of views, etc...
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//We need the default shared preferences of this fragment
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		//We need to get the editor for updating it
		editor = settings.edit();

		//This essentially sets the content view of the fragment, or inflates the XML.
		addPreferencesFromResource(R.xml.settings_ghost);

		//Preferences are shared with the service process
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

		// These keys must match those declared in settings_ghost, because findPreference returns
		// null for an unknown key.
		prefGhostActive = (SwitchPreference) findPreference("Activate");//Get the activate GhostContact service switch preference
		prefLockscreen = (CheckBoxPreference) findPreference("LockscreenMessage");//Get the lock screen setting.
		prefDialogTheme = (ListPreference) findPreference("DialogTheme");//get the dialog theme (combobox)
		prefGhostHead = (ListPreference) findPreference("GhostHead");//ghost chat head filePath
		prefCardColor = (ListPreference) findPreference("CardColor");//Get the card color picker preference
		prefBuzz = (CheckBoxPreference) findPreference("BuzzAlerts");//Get Buzz Alerts (Haptic Feedback) preference.

		//Share the app link through a chooser
		prefShare = findPreference("Share");
		prefShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ghostcontactkai_link));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ghostcontactkai_link));
				sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.pref_share)));

				// Returning false reports the click as not consumed, so the preference's default
				// click handling still runs.
				return false;
			}
		});

		findPreference("TwilioAuth").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ShowTwilioDialog(getActivity());
				return false;
			}
		});
		findPreference("GhostLogin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ShowGhostLogin(getActivity());
				return false;
			}
		});

		//Initialize the toggle settings here
		ToggleAllSettings();
	}

	/**
	 * On resume, we need to register the listener and attach ourselves
	 */
	@Override
	public void onResume() {
		super.onResume();
		//We need to register the listener for when the preference screen is created
		//Using implements OnsharedPreferenceChangeListener enables this
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * On pause, we need to unregister the listener and detach ourselves.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Standard method called when anything in the preference list changes.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only changes to "Activate" and "GhostHead" are acted on; other keys are ignored.
		if ("Activate".equals(key)) {
			// The service starts only if at least one contact is marked ghost. Otherwise an alert
			// shows, and ToggleAllSettings, finding no service running, writes Activate back to
			// false and unchecks the switch.
			if (sharedPreferences.getBoolean("Activate", false)) {

				//Check the database for active contacts

				if (GhostContactRepository.checkAnyActiveGhostContacts(getActivity(), true)) {

					Crouton.makeText(
							getActivity(),
							getString(R.string.crouton_info_happy),
							Common.getCroutonStyle(2500, "#000080", 100,
									"#E5E4E2")).show();

					//Start the Ghost Service
					Intent ServiceIntent = new Intent(getActivity(),
							GhostService.class);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ServiceIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					getActivity().startService(ServiceIntent);
					ToggleAllSettings();
				} else {
					Crouton.makeText(
							getActivity(),
							getString(R.string.crouton_alert_select_contact),
							Common.getCroutonStyle(2500, "#F62817", 100,
									"#E5E4E2")).show();
					ToggleAllSettings();
				}
			} else {

				//Check if the service is currently running
				if (Common.isMyServiceRunning(getActivity())){
					//They turned it off, so kill the service
					Intent ServiceIntent = new Intent(getActivity(), GhostService.class);
					// Stops the service and resyncs the screen only when it is actually running;
					// otherwise nothing changes.
					getActivity().stopService(ServiceIntent);
					ToggleAllSettings();
				}
			}
		}else if ("GhostHead".equals(key)) {

			Root root = new Root();

			// The picker opens only when the chosen value equals the Custom string; a missing
			// value defaults to GhostKai.
			if (sharedPreferences.getString("GhostHead",getString(R.string.GhostKai)).equals(getString(R.string.Custom))) {
				//see if they are ROOTED
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !root.isDeviceRooted()) {//Use for KitKat (19) and above
					// KitKat and later on unrooted devices use the document picker with
					// SELECT_PICTURE, so the result gets a persistable URI permission.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, SELECT_PICTURE);
				} else {//use old selection for older API devices or for rooters
					// Older or rooted devices use ACTION_GET_CONTENT with request code 0, which
					// takes no persistable permission.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,"Select Picture"), 0);
				}

			}
		}
	}

	/**
	 * Displays dialog allowing user to enter their Twilio Authorization information.
	 * Take a context in so the dialog is held by the Activity.
	 * @param context
	 */
	private void ShowTwilioDialog(Context context) {
		// The SID and auth token are written only on OK; Cancel dismisses without saving anything.
		final Dialog Twiliodialog = new Dialog(context);
		Twiliodialog.setContentView(R.layout.dialog_twilio_auth);
		Twiliodialog.setTitle("Twilio Authentication");

		final FlatEditText txtSID = (FlatEditText) Twiliodialog.findViewById(R.id.edt_twilio_sid);
		final FlatEditText txtAUTH = (FlatEditText) Twiliodialog.findViewById(R.id.edt_twilio_auth);
		final FlatButton btnOK = (FlatButton) Twiliodialog.findViewById(R.id.btn_twilio_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each apply writes the shared editor's pending changes asynchronously, so these
				// are two separate writes.
				editor.putString("TwilioSID", txtSID.getText().toString()).apply();
				editor.putString("TwilioAUTH", txtAUTH.getText().toString()).apply();
				Twiliodialog.dismiss();
			}
		});

		final FlatButton btnCancel = (FlatButton) Twiliodialog.findViewById(R.id.btn_twilio_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Twiliodialog.dismiss();
			}
		});


		Twiliodialog.show();
	}

	/**
	 * Displays dialog allowing user to enter their Ghost login information.
	 * Take a context in so the dialog is held by the Activity.
	 * @param context
	 */
	private void ShowGhostLogin(Context context) {
		final Dialog GhostLoginDialog = new Dialog(context);
		GhostLoginDialog.setContentView(R.layout.dialog_ghostcontact_login);
		GhostLoginDialog.setTitle("Ghost Login");

		final FlatEditText txtGhostUsername = (FlatEditText) GhostLoginDialog.findViewById(R.id.edt_ghost_username);
		final FlatEditText txtGhostPass = (FlatEditText) GhostLoginDialog.findViewById(R.id.edt_ghost_password);
		final FlatTextView lblRegisterLink = (FlatTextView) GhostLoginDialog.findViewById(R.id.ghost_register_link);
		final FlatButton btnLogin = (FlatButton) GhostLoginDialog.findViewById(R.id.btn_ghost_login);

		lblRegisterLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The register link only dismisses the dialog and saves nothing.
				GhostLoginDialog.dismiss();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Username and password are stored exactly as typed, and only when Login is
				// pressed.
				editor.putString("GhostUsername", txtGhostUsername.getText().toString()).apply();
				editor.putString("GhostPassword", txtGhostPass.getText().toString()).apply();
				GhostLoginDialog.dismiss();
			}
		});

		//Cancel login
		final FlatButton btnCancel = (FlatButton) GhostLoginDialog.findViewById(R.id.btn_ghost_login_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GhostLoginDialog.dismiss();
			}
		});


		GhostLoginDialog.show();
	}

	/**
	 * This is essentially a Boolean Scalar METHOD to toggle all of the settings when the GhostContact
	 * service is active.
	 */
	private void ToggleAllSettings() {
		// Whether the service is actually running decides, not the stored flag. Running locks the
		// appearance options and forces Activate to true, while stopped unlocks them and forces it
		// to false.
		if (Common.isMyServiceRunning(getActivity())) {
			prefDialogTheme.setEnabled(false);
			prefLockscreen.setEnabled(false);
			prefGhostHead.setEnabled(false);
			prefBuzz.setEnabled(false);
			editor.putBoolean("Activate", true).apply();
			prefGhostActive.setChecked(true);
			// The contact list is refreshed only once PhoneContactList has built its static
			// ListView, whose adapter must be a SwingBottomInAnimationFilterable.
			prefCardColor.setEnabled(false);
			//Refresh the ContactList
			if (PhoneContactList.getContactListView() != null)
				((SwingBottomInAnimationFilterable) PhoneContactList.getContactListView()
						.getAdapter()).notifyDataSetChanged();
		} else {
			prefDialogTheme.setEnabled(true);
			prefLockscreen.setEnabled(true);
			prefGhostHead.setEnabled(true);
			prefCardColor.setEnabled(true);
			prefBuzz.setEnabled(true);
			editor.putBoolean("Activate", false).apply();
			prefGhostActive.setChecked(false);
			if (PhoneContactList.getContactListView() != null)
				((SwingBottomInAnimationFilterable) PhoneContactList
						.getContactListView().getAdapter())
						.notifyDataSetChanged();
		}
	}

	/**
	 * Just a method to handle when the user wants to choose a picture
	 * for their chat head.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a missing intent resets GhostHead to the default instead of keeping
		// Custom.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Uri originalUri = null;
			// Request code 0 comes from the older ACTION_GET_CONTENT chooser, which needs no extra
			// permission.
			if (requestCode == 0) {
				originalUri = data.getData();
			} else if (requestCode == SELECT_PICTURE) {
				originalUri = data.getData();
				// Keep read/write access to the picked document
				final int takeFlags = data.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getActivity()
						.getContentResolver()
						.takePersistableUriPermission(originalUri,
								takeFlags);
			}

			// The URI is converted to a path string, which the list preference holds and stores as
			// GhostHead in place of a list value, so choosing Custom again is a change.
			String selectedImagePath = Common.getPath(getActivity().getApplicationContext(),
					originalUri);
			prefGhostHead.setValue(selectedImagePath);
		} else {
			//user did not pick a file.. set to default
			editor.putString("GhostHead", getActivity().getResources().getString(R.string.GhostKai)).apply();
			// Moves the list selection back to its first entry so the screen matches the reset
			// value.
			prefGhostHead.setValueIndex(0);
		}
	}
}
