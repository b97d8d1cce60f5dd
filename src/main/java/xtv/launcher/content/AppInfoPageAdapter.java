/*
 * Exposes apps one page at a time and maps between page indexes and categories, so views can show
 * categories or search results alike.
 */
package xtv.launcher.content;

import java.util.List;

import xtv.launcher.content.CategoryInfoManager.Category;

public interface AppInfoPageAdapter {
    public int getCount();
    public List<AppInfo> getPage(int page);
    public Category getCategoryIndexForPage(int page);
    public int getPageForCategory(Category category);
}
