/*
 * Holds app-name search results as one flat list, split into fixed pages, with no categories.
 */
package xtv.launcher.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import xtv.launcher.content.CategoryInfoManager.Category;
import xtvapps.core.Utils;

public class SearchAppPagesAdapter implements AppInfoPageAdapter {

    /**
     * With 12 per page, 13 matches make 2 pages.
     */
    private static final int APPS_PER_PAGE = 12;

    List<AppInfo> apps = new ArrayList<>();
    
    /**
     * Creates the search list with the apps whose name contains the search text.
     * Apps where the match appears earlier in the name come first; ties are
     * ordered by name.
     */
	public void setSearch(String text, List<AppInfo> installedApps) {
	    apps.clear();
        // Because the list was just cleared, empty text leaves no results.
        if (!Utils.isEmptyString(text)) {
            // Locale.US lowercasing on both sides makes matching independent of the device locale.
            final String search = text.toLowerCase(Locale.US);
            for (AppInfo ai : installedApps) {
                if (ai.getAppName().toLowerCase(Locale.US).contains(search)) {
                    apps.add(ai);
                }
            }
            
            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    String lName = lhs.getAppName().toLowerCase(Locale.US);
                    String rName = rhs.getAppName().toLowerCase(Locale.US);
                    int lpos = lName.indexOf(search);
                    int rpos = rName.indexOf(search);
                    // Searching "tv", "TV Guide" (position 0) sorts before "My TV" (position 3).
                    return lpos == rpos ? lName.compareTo(rName) : (lpos < rpos ? -1 : 1);
                }                
            });
        }
    }
	
    @Override
    public int getCount() {
        // Ceiling division: 13 apps give (13+11)/12 = 2 pages, and 0 apps give 0 pages.
        return (apps.size() + APPS_PER_PAGE - 1) / APPS_PER_PAGE;
    }

    @Override
    public List<AppInfo> getPage(int n) {
        List<AppInfo> appsPage = new ArrayList<>();
        // The last page may be short, and a page past the end comes back empty.
        int start = n * APPS_PER_PAGE;
        for (int i = 0; i < APPS_PER_PAGE; i++) {
            if (start + i < apps.size()) {
                appsPage.add(apps.get(start +i));
            }
        }
        return appsPage;
    }

    @Override
    public Category getCategoryIndexForPage(int n) {
        return null;
    }

    @Override
    public int getPageForCategory(Category category) {
        return 0;
    }

}
