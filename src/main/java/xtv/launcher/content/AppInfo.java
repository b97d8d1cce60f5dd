/*
 * Plain mutable record for one launcher entry: the app's label, package and activity class names,
 * version name and code, its resolved ActivityInfo, whether it is installed, a location string, an
 * icon name, a recommended flag and a list of category names. Each field is read and written only
 * through its own getter and setter with no checks, so anything never set stays null, 0 or false.
 */
package xtv.launcher.content;

import android.content.pm.ActivityInfo;

public class AppInfo {

	private String appName;
	private String packageName;
	private String className;
	private String versionName;
	private int versionCode;
	private ActivityInfo activityInfo;
	private boolean installed;
	private String location;
	private String iconName;
	private boolean recommended;
	private String[] categories;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public ActivityInfo getActivityInfo() {
		return activityInfo;
	}
	public void setActivityInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}
	public boolean isInstalled() {
		return installed;
	}
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public boolean isRecommended() {
		return recommended;
	}
	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}
	public String[] getCategories() {
		return categories;
	}
	/**
	 * Stores the caller's array itself rather than a copy, so later changes to that array are seen
	 * through getCategories, and null is kept as is.
	 */
	public void setCategories(String[] categories) {
		this.categories = categories;
	}
}
