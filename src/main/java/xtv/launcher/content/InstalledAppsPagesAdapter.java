/*
 * Presents the categories in CategoryInfoManager's shared map as one flat run of pages, with each
 * category contributing its getPages() consecutive pages in enum order. Every call walks the
 * categories afresh, so results follow the latest sortApps.
 */
package xtv.launcher.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import xtv.launcher.content.CategoryInfoManager.Category;

public class InstalledAppsPagesAdapter implements AppInfoPageAdapter {

    private static final String LOGTAG = InstalledAppsPagesAdapter.class.getSimpleName();

    public InstalledAppsPagesAdapter() {        
    }
    
    @Override
    public int getCount() {
        int pages = 0;
        for (CategoryInfo c : CategoryInfoManager.getCategories()) {
            pages += c.getPages();
        }
        return pages;
    }

    @Override
    public List<AppInfo> getPage(int n) {
        int pageCount = 0;
        for (CategoryInfo c : CategoryInfoManager.getCategories()) {
            int pages = c.getPages();
            if (n < pageCount + pages) {
                List<AppInfo> apps = c.getPage(n - pageCount);
                Log.d(LOGTAG, "apps for page "+n+" "+apps);
                return apps;
            } else {
                pageCount += pages;
            }
        }
        Log.d(LOGTAG, "apps for page "+n+" none");
        return new ArrayList<AppInfo>();
    }

    @Override
    public CategoryInfoManager.Category getCategoryIndexForPage(int n) {
        int c = 0;
        for (CategoryInfo cat : CategoryInfoManager.getCategories()) {
            int pages = cat.getPages();
            if (c <= n && n < c + pages) {
                return cat.getCategory();
            }
            c += pages;
        }
        return null;
    }

    @Override
    public int getPageForCategory(Category category) {
        int c = 0;
        for (CategoryInfo cat : CategoryInfoManager.getCategories()) {
            if (cat.getCategory() == category) {
                return c;
            }
            c += cat.getPages();
        }
        return 0;
    }
}
