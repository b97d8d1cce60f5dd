// Stand-in for the Android support library v4 FragmentManager: wraps the platform
// android.app.FragmentManager for FragmentStatePagerAdapter.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    private final android.app.FragmentManager mFragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    FragmentTransaction beginTransaction() {
        return mFragmentManager.beginTransaction();
    }
}
