/*
 * Holds a category's label, icon resource, category value and the apps assigned to it. It also
 * splits those apps into fixed-size pages of MainActivity.GRID_SIZE entries for display.
 */
package xtv.launcher.content;

import java.util.ArrayList;
import java.util.List;

import xtv.launcher.MainActivity;

public class CategoryInfo {

	private String label;
	private int iconResourceId;

	private CategoryInfoManager.Category category;
	private List<AppInfo> apps = new ArrayList<>();
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getIconResourceId() {
		return iconResourceId;
	}
	public void setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}
	public List<AppInfo> getApps() {
		// Returns the live internal list, so changes made through it affect size and paging.
		return apps;
	}
	public void addApp(AppInfo app) {
		this.apps.add(app);
	}
	
	public int size() {
		return this.apps.size();
	}
	
	public void clear() {
		this.apps.clear();
	}
	
	// 12 apps per page
	public int getPages() {
		// Ceiling division: with a grid size of 12, 25 apps give (25+11)/12 = 3 pages, and 0 apps
		// give 0 pages.
		return (apps.size() + MainActivity.GRID_SIZE - 1) / MainActivity.GRID_SIZE;
	}
	
	/**
	 * Builds a new list each call, so callers may modify it freely. The last page can hold fewer
	 * entries, and a page past the end comes back empty.
	 */
	public List<AppInfo> getPage(int n) {
		List<AppInfo> apps = new ArrayList<>();
		int start = n * MainActivity.GRID_SIZE;
		for (int i = 0; i < MainActivity.GRID_SIZE; i++) {
			if (start + i < this.apps.size()) {
				apps.add(this.apps.get(start + i));
			}
		}
		return apps;
	}
	
	public CategoryInfoManager.Category getCategory() {
		return category;
	}
	public void setCategory(CategoryInfoManager.Category category) {
		this.category = category;
	}
}
