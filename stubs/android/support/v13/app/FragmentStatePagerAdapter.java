/*
 * Stand-in for support-v13's FragmentStatePagerAdapter, which no registry serves: a support
 * ViewPager adapter whose pages are android.app.Fragment objects. Each page's fragment is added to
 * the pager (the container's id) when the pager asks for it and removed when the pager lets it go;
 * the changes of one update go through one FragmentTransaction, committed in finishUpdate. Saved
 * fragment state is not kept.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    // The fragment that is in the pager now, by position (null where none is).
    private ArrayList<Fragment> mShown = new ArrayList<>();
    private Fragment mPrimary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (mTransaction == null)
            mTransaction = mFragmentManager.beginTransaction();
        return mTransaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mShown.size() && mShown.get(position) != null)
            return mShown.get(position);
        Fragment page = getItem(position);
        // A page only gets the menu and the visible hint once it is the current one.
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        while (mShown.size() <= position)
            mShown.add(null);
        mShown.set(position, page);
        transaction().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (position < mShown.size() && mShown.get(position) == page)
            mShown.set(position, null);
        if (mPrimary == page)
            mPrimary = null;
        transaction().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == mPrimary)
            return;
        if (mPrimary != null) {
            mPrimary.setMenuVisibility(false);
            mPrimary.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        mPrimary = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
