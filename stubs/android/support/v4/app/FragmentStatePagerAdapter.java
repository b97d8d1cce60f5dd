// Stand-in for the Android support library v4 FragmentStatePagerAdapter: keeps one fragment per
// page, added to and removed from its ViewPager (the container) through the fragment manager.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentStatePagerAdapter {
    private static final String LOGTAG = FragmentStatePagerAdapter.class.getSimpleName();
    private final FragmentManager mFragmentManager;
    private final List<Fragment> mFragments = new ArrayList<>();
    private ViewPager mViewPager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        notifyDataSetChanged();
    }

    public Fragment getFragment(int position) {
        return position >= 0 && position < mFragments.size() ? mFragments.get(position) : null;
    }

    /**
     * Keeps a fragment for every page and drops extra ones unsaved, unlike the library adapter,
     * which builds only pages near the current one and saves the state of those it removes.
     */
    public void notifyDataSetChanged() {
        int count = mViewPager == null ? 0 : getCount();
        Log.d(LOGTAG, "pages " + mFragments.size() + " -> " + count);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        while (mFragments.size() > count) {
            transaction.remove(mFragments.remove(mFragments.size() - 1));
        }
        while (mFragments.size() < count) {
            Fragment fragment = getItem(mFragments.size());
            mFragments.add(fragment);
            transaction.add(mViewPager.getId(), fragment);
        }
        transaction.commitNowAllowingStateLoss();
        if (mViewPager != null) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem(), false);
        }
    }
}
