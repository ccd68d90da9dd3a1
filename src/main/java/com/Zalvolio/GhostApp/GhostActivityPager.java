/*
 * Shows the app's sections in swipeable pages and changes the action bar menu to match the page.
 * When the page changes, onSelectedPageMenu sets HIDE_MENU and asks for the menu to be rebuilt, so
 * onCreateOptionsMenu shows the menu items only on page 1. Text typed in the menu's SearchView
 * filters the contact list adapter held by PhoneContactList. The uncheck-all and check-all actions
 * change ghost flags through GhostContactRepository, but only while Common.isMyServiceRunning is
 * false; afterwards they refresh the list and show a Crouton message.
 */
package com.Zalvolio.GhostApp;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.Zalvolio.Adapters.SectionsPagerAdapter;
import com.Zalvolio.Adapters.SwingBottomInAnimationFilterable;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.PhoneContact;
import com.Zalvolio.Fragments.PhoneContactList;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Date;
import java.util.List;

public class GhostActivityPager extends ActionBarActivity implements SearchView.OnQueryTextListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Starts true to match page 0 at launch; it is read only in onCreateOptionsMenu, so a change
     * takes effect only after the menu is invalidated.
     */
    private boolean HIDE_MENU = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_pager);

        //Initialize the ViewPager and set an adapter
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), getApplicationContext());

        //Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSelectedPageMenu(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Only position 1 shows the menu, and positions 0 and 2 hide it; any other position leaves
     * both the flag and the menu as they are.
     */
    private void onSelectedPageMenu(int position) {
        switch (position) {
            case 0:
                HIDE_MENU = true;
                // Invalidating makes the framework call onCreateOptionsMenu again, which applies
                // the new flag.
                supportInvalidateOptionsMenu();
                break;
            case 1:
                HIDE_MENU = false;
                supportInvalidateOptionsMenu();
                break;
            case 2:
                HIDE_MENU = true;
                supportInvalidateOptionsMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu is inflated again on each rebuild, so the listener must be attached to the new
        // SearchView every time.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // Items are hidden rather than left uninflated, so the SearchView and its listener still
        // exist when the menu is hidden.
        if (HIDE_MENU){
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }else {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            case R.id.action_uncheckAll:
                // While the service is running, no flags are changed and only the alert is shown.
                if (!Common.isMyServiceRunning(getApplicationContext())) {
                    GhostContactRepository.disableActiveGhost(getApplicationContext());
                    // The list view is null until the contact fragment has built it; the cast
                    // assumes its adapter is a SwingBottomInAnimationFilterable.
                    if (PhoneContactList.getContactListView() != null) {
                        SwingBottomInAnimationFilterable adapter = ((SwingBottomInAnimationFilterable) PhoneContactList.getContactListView().getAdapter());
                        adapter.notifyDataSetChanged();
                    }
                    Crouton.makeText(GhostActivityPager.this, getString(R.string.crouton_info_cleared_contact),
                            Common.getCroutonStyle(2500, "#000080",100,"#E5E4E2")).show();
                }else{
                    Crouton.makeText(GhostActivityPager.this, getString(R.string.crouton_alert_disable_select),
                            Common.getCroutonStyle(2500, "#F62817",125, "#E5E4E2")).show();
                }
                break;

            case R.id.action_checkAll:
                if (!Common.isMyServiceRunning(getApplicationContext())) {
                    // A null list means the phone contacts have not loaded yet, so the user is
                    // asked to wait instead.
                    if (PhoneContactList.getPhoneContacts() != null) {
                        // Existing ghost flags are cleared first, and then each loaded phone
                        // contact is flagged one at a time through addGhostContacts.
                        GhostContactRepository.disableActiveGhost(getApplicationContext());
                        for (PhoneContact Contact : PhoneContactList.getPhoneContacts()) {
                            addGhostContacts(Contact.Name, Contact.Phone);
                        }
                        if (PhoneContactList.getContactListView() != null) {
                            SwingBottomInAnimationFilterable adapter = ((SwingBottomInAnimationFilterable) PhoneContactList.getContactListView().getAdapter());
                            adapter.notifyDataSetChanged();
                            // The success message appears only when the list view exists, even
                            // though the flags have already been saved.
                            Crouton.makeText(GhostActivityPager.this, getString(R.string.crouton_info_addall_contact),
                                    Common.getCroutonStyle(2500,"#000080",100,"#E5E4E2")).show();
                        }
                    } else {
                        Crouton.makeText(GhostActivityPager.this, getString(R.string.crouton_info_please_wait),
                                Common.getCroutonStyle(2500, "#F62817",125, "#E5E4E2")).show();
                    }
                }else{
                    Crouton.makeText(GhostActivityPager.this, getString(R.string.crouton_alert_disable_select),
                            Common.getCroutonStyle(2500, "#F62817",125, "#E5E4E2")).show();
                }

                break;
            default:
                break;
        }


        // All items, handled ones included, also go to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering is done as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The list is filtered on each change of text; if the list view does not exist yet, the
        // text is dropped and nothing is filtered.
        if (PhoneContactList.getContactListView()!= null){
            ((SwingBottomInAnimationFilterable) PhoneContactList.getContactListView().getAdapter()).getFilter().filter(newText);
        }
        return true;
    }


    /**
     * Looks up stored contacts by both name and phone. If there is a match, only the first one is
     * flagged and saved. Otherwise a new record is created with the flag set, no unread message
     * and the current date as its creation date.
     */
    private void addGhostContacts(String Name, String PhoneNum) {
        List<GhostContacts> listContact = GhostContactRepository.getGhostContactByNameAndPhone(GhostActivityPager.this, Name, PhoneNum);
        GhostContacts Contact = null;

        if (listContact.size() > 0) Contact = listContact.get(0);

        if (Contact == null) {
            GhostContacts newContact = new GhostContacts();
            newContact.setFullName(Name);
            newContact.setPhoneNumber(PhoneNum);
            newContact.setIsGhostContact(true);
            newContact.setHasUnreadMessage(false);
            newContact.setDateCreated(new Date());
            GhostContactRepository.insertOrUpdate(GhostActivityPager.this, newContact);
        } else {
            Contact.setIsGhostContact(true);
            GhostContactRepository.insertOrUpdate(GhostActivityPager.this, Contact);
        }
    }
}
