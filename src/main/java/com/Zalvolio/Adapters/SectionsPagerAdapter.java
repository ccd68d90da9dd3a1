/*
 * Supplies a ViewPager with three fixed pages: settings, phone contacts and acknowledgements. The
 * fragments are created once in the constructor and kept in a static list, so the page order, the
 * count and the titles in getPageTitle all follow that list's order.
 */
package com.Zalvolio.Adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.Zalvolio.Fragments.FragmentAcknowledgement;
import com.Zalvolio.Fragments.FragmentSettings;
import com.Zalvolio.Fragments.PhoneContactList;
import com.Zalvolio.GhostApp.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    /**
     * Static, so it is shared by every instance, and building a new adapter replaces the list for
     * all of them.
     */
    private static ArrayList<Fragment> mMyFragList;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        mMyFragList = new ArrayList<>();
        mMyFragList.add(new FragmentSettings());
        mMyFragList.add(new PhoneContactList());
        mMyFragList.add(new FragmentAcknowledgement());
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance made in the constructor, so every call for a position gets the same
        // fragment.
        return mMyFragList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-add every page whenever notifyDataSetChanged
        // is called.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mMyFragList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the device's default locale rules.
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                return context.getString(R.string.tab_settings).toUpperCase(l);
            case 1:
                return context.getString(R.string.tab_contacts).toUpperCase(l);
            case 2:
                return context.getString(R.string.Acknowledgements).toUpperCase(l);
        }
        // Any position other than 0, 1 or 2 has no title.
        return null;
    }
}
