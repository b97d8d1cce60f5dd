/*
 * Feeds the application pager with one ApplicationsGridFragment per page. The page count comes
 * from MainActivity.appInfoPageAdapter. Each fragment it creates is remembered by page number, so
 * refreshContent can tell every remembered fragment to redraw.
 */
package xtv.launcher;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

	private SparseArray<ApplicationsGridFragment> fragments = new SparseArray<ApplicationsGridFragment>();

	public ApplicationsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int page) {
		ApplicationsGridFragment fragment = ApplicationsGridFragment.newInstance(page);
		// Remembers the fragment by page, replacing any earlier one for that page, so
		// refreshContent can reach it later.
		fragments.put(page, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return MainActivity.appInfoPageAdapter.getCount();
	}

	public void refreshContent() {
		int pageCount = getCount();
		// Only pages below the current count are visited, so fragments stored for pages beyond it
		// are not refreshed.
		for(int i=0; i<pageCount; i++) { 
			ApplicationsGridFragment f = fragments.get(i);
			if (f != null) {
				f.refreshContent();
			}
		}
	}

}
