/*
 * Drives the settings page of the main screen with Robolectric. Helpers find a preference row in
 * the fragment's ListView and click it, pick an entry from a list dialog, or fill and press a
 * two-field dialog. The tests then read the default SharedPreferences and the app's shadow to see
 * which service or activity was started. The Activate switch is checked for starting and stopping
 * GhostService and for enabling or disabling the five look preferences as a group. The GhostHead
 * test walks a cancelled pick, a file URI and a document URI. Each interaction calls settle before
 * the asserts run.
 */
package com.Zalvolio.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostTestBase;
import com.Zalvolio.Service.GhostService;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings page and the acknowledgements page. */
public class SettingsTest extends GhostTestBase {

    /**
     * Keys of the look preferences that follow the Activate state as a group; lookLocked checks
     * every one of them against the first.
     */
    private static final String[] LOOK = {"LockscreenMessage", "BuzzAlerts", "DialogTheme", "GhostHead", "CardColor"};

    /**
     * The same default preferences store the settings page writes, so asserts see what a click
     * saved.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Looked up on the current settings fragment each call, so it reflects the page built by the
     * latest launchMainScreen.
     */
    private Preference pref(String key) {
        return settingsPage().findPreference(key);
    }

    /** The user taps the settings row of this key. */
    private void click(String key) {
        // Scans the adapter rather than the attached child views, so a row is found even if it is
        // not laid out; adapter items that are not a Preference are skipped.
        ListView list = (ListView) settingsPage().getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // No convertView is given, so a fresh row view is built and passed to
                // performItemClick along with its position and id.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // Lets work queued by the click run before the caller asserts; only the first row
                // whose key matches is clicked.
                settle(300);
                return;
            }
        }
        // Reached only when no row carries the key, so a missing preference fails here rather than
        // at a later assert.
        fail("no row " + key);
    }

    /** The user taps the list row and picks the entry at this index from its dialog. */
    private void choose(String key, int index) {
        click(key);
        // The dialog opened by the list row is the latest alert dialog; the index doubles as the
        // item id, so choose(key, 6) clicks the seventh entry with id 6.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        entries.performItemClick(null, index, index);
        settle(300);
    }

    private boolean lookLocked() {
        // The first key is the reference and every key is asserted to match it, so a partial lock
        // fails with that key as the message instead of returning a mixed answer.
        boolean locked = !pref(LOOK[0]).isEnabled();
        for (String key : LOOK) assertEquals(key, locked, !pref(key).isEnabled());
        return locked;
    }

    private boolean activateOn() {
        // Reads the switch state shown in the UI, which the tests compare with the stored Activate
        // flag.
        return ((TwoStatePreference) pref("Activate")).isChecked();
    }

    @Test
    public void activateStartsTheServiceAndLocksTheLookUntilSwitchedOff() {
        // One ticked ghost contact is present, which Activate needs before it starts the service.
        addGhostContact("Bob Tanaka", "5552222");
        launchMainScreen();
        assertFalse(lookLocked());

        click("Activate");
        // getNextStartedService consumes the record, so the assertNull after switching off proves
        // that no second start happened.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GhostService.class.getName(), started.getComponent().getClassName());
        assertTrue(shown(R.string.crouton_info_happy));
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the assert as well.
        assertTrue(activateOn() && prefs().getBoolean("Activate", false));
        assertTrue(lookLocked());

        // The second click switches off: the service must be stopped, no new start recorded, both
        // UI and stored flag false, and the look unlocked.
        click("Activate");
        assertEquals(GhostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activateOn() || prefs().getBoolean("Activate", true));
        assertFalse(lookLocked());
    }

    @Test
    public void activateWithoutAGhostContactWarnsAndSwitchesBack() {
        // The contact row exists but its ghost flag is cleared and saved, so a contact is stored
        // yet none is selected.
        GhostContacts unticked = addGhostContact("Bob Tanaka", "5552222");
        unticked.setIsGhostContact(false);
        GhostContactRepository.insertOrUpdate(app, unticked);
        launchMainScreen();
        click("Activate");
        assertTrue(shown(R.string.crouton_alert_select_contact));
        // No service start is recorded and the switch falls back to off with the look still open.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activateOn() || prefs().getBoolean("Activate", true));
        assertFalse(lookLocked());
    }

    @Test
    public void settingsFollowTheRunningServiceNotTheStoredFlag() {
        // A stored true flag with no running service is expected to be overwritten to false when
        // the page loads.
        prefs().edit().putBoolean("Activate", true).commit();
        launchMainScreen();
        assertFalse(activateOn() || prefs().getBoolean("Activate", true));
        assertFalse(lookLocked());

        // After listRunning(true) and a fresh launch the page is expected to show Activate on,
        // write true back and lock every look key.
        listRunning(true);
        launchMainScreen();
        assertTrue(activateOn() && prefs().getBoolean("Activate", false));
        assertTrue(lookLocked());
        // The locked GhostHead row must open no dialog: the latest dialog is compared by reference
        // before and after the click.
        Dialog before = ShadowDialog.getLatestDialog();
        click("GhostHead");
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void customGhostHeadOpensThePickerAndStoresThePickedFile() throws Exception {
        // A small file in the cache directory serves as the picked image; its path is what the
        // preference should store.
        File picked = new File(app.getCacheDir(), "head.png");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        launchMainScreen();
        ListPreference head = (ListPreference) pref("GhostHead");

        choose("GhostHead", 6);
        ShadowActivity.IntentForResult picker = shadowOf(mainScreen.get()).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        // A cancelled result resets the preference to the GhostKai string, which is the value at
        // index 0 of the list.
        shadowOf(mainScreen.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        settle(300);
        assertEquals(app.getString(R.string.GhostKai), prefs().getString("GhostHead", null));
        assertEquals(0, head.findIndexOfValue(head.getValue()));

        choose("GhostHead", 6);
        picker = shadowOf(mainScreen.get()).getNextStartedActivityForResult();
        // An OK result carrying a file URI stores that file's path, here cacheDir/head.png.
        shadowOf(mainScreen.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        settle(300);
        assertEquals(picked.getPath(), prefs().getString("GhostHead", null));

        // Picked again, from the phone's storage through the document picker.
        ResolveInfo storage = new ResolveInfo();
        // Registers a resolve entry for the documents provider interface with the external storage
        // authority, so a package manager query for that interface finds it.
        storage.providerInfo = new ProviderInfo();
        storage.providerInfo.authority = "com.android.externalstorage.documents";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), storage);
        choose("GhostHead", 6);
        picker = shadowOf(mainScreen.get()).getNextStartedActivityForResult();
        // The document id primary:Pictures/cat.png is expected to become Pictures/cat.png under
        // the external storage directory.
        shadowOf(mainScreen.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(storage.providerInfo.authority, "primary:Pictures/cat.png")));
        settle(300);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/cat.png").getPath(), prefs().getString("GhostHead", null));

        // Entry 2 stores the KuroNeko string directly and starts no picker.
        choose("GhostHead", 2);
        assertEquals(app.getString(R.string.KuroNeko), prefs().getString("GhostHead", null));
        assertNull(shadowOf(mainScreen.get()).getNextStartedActivityForResult());
    }

    @Test
    public void shareSendsTheLinkThroughAChooser() {
        launchMainScreen();
        click("Share");
        // The chooser wraps the send intent in EXTRA_INTENT, so the test unwraps it to check
        // action, type and text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.ghostcontactkai_link), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the dialog behind a preference row, asserts it is showing with a visible title, and
     * types into two EditTexts found by id; the caller then hands the dialog to press.
     */
    private Dialog fill(String key, int firstField, String first, int secondField, String second) {
        click(key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(android.R.id.title).isShown());
        ((EditText) dialog.findViewById(firstField)).setText(first);
        ((EditText) dialog.findViewById(secondField)).setText(second);
        return dialog;
    }

    private void press(Dialog dialog, int button) {
        // performClick returns true only when a click listener is set, so a button without a
        // handler fails here; whichever button is pressed, the dialog must close.
        assertTrue(dialog.findViewById(button).performClick());
        settle(300);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void twilioDialogSavesSidAndTokenOnOkOnly() {
        launchMainScreen();
        // OK stores the two fields under TwilioSID and TwilioAUTH.
        press(fill("TwilioAuth", R.id.edt_twilio_sid, "AC123", R.id.edt_twilio_auth, "tok"), R.id.btn_twilio_ok);
        assertEquals("AC123", prefs().getString("TwilioSID", null));
        assertEquals("tok", prefs().getString("TwilioAUTH", null));

        // Cancel after typing new values must leave the pair saved earlier untouched.
        press(fill("TwilioAuth", R.id.edt_twilio_sid, "AC999", R.id.edt_twilio_auth, "other"), R.id.btn_twilio_cancel);
        assertEquals("AC123", prefs().getString("TwilioSID", null));
        assertEquals("tok", prefs().getString("TwilioAUTH", null));
    }

    @Test
    public void ghostLoginDialogSavesUserAndPasswordOnLoginOnly() {
        launchMainScreen();
        // Cancel comes first on an empty store, so contains proves nothing at all was written.
        press(fill("GhostLogin", R.id.edt_ghost_username, "kai", R.id.edt_ghost_password, "pw1"), R.id.btn_ghost_login_cancel);
        assertFalse(prefs().contains("GhostUsername") || prefs().contains("GhostPassword"));

        press(fill("GhostLogin", R.id.edt_ghost_username, "kai", R.id.edt_ghost_password, "pw1"), R.id.btn_ghost_login);
        assertEquals("kai", prefs().getString("GhostUsername", null));
        assertEquals("pw1", prefs().getString("GhostPassword", null));
    }

    @Test
    public void acknowledgementsPageCreditsTheLibraries() {
        launchMainScreen();
        ((ViewPager) mainScreen.get().findViewById(R.id.pager)).setCurrentItem(2);
        settle(1000);
        TextView credits = (TextView) mainScreen.get().findViewById(R.id.txtAcknowledgement);
        assertTrue(credits.isShown());
        // Each library name is also the assert message, so a missing one is reported by name.
        for (String library : new String[]{"greenDAO", "Picasso", "Crouton", "ListViewAnimations", "osmdroid", "osmbonuspack", "libphonenumber"}) {
            assertTrue(library, credits.getText().toString().contains(library));
        }
    }
}
