/*
 * Groups the app list into the fixed categories of the Category enum for display. sortApps builds
 * one CategoryInfo per enum constant, in declaration order. It fills FAVORITES from a list of
 * package names, adds each app to every category it resolves to, and then stores the result in a
 * static map. Static readers such as getCategories and the page adapters see whatever the most
 * recent sortApps call produced. updateFavorites refills FAVORITES from the apps kept by this
 * instance's last sortApps.
 */
package xtv.launcher.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xtvapps.launcher.R;

public class CategoryInfoManager {
	
	private static String LOGTAG = CategoryInfoManager.class.getSimpleName();
	private List<AppInfo> apps;

	public static enum Category { FAVORITES, FEATURED, VIDEO, AUDIO, GAMES, PHOTOS, SYSTEM, MORE };
	
	/**
	 * Shared by all instances. Being a LinkedHashMap keyed by enum constants filled in enum order,
	 * it iterates in enum order, so page order follows the enum.
	 */
	private static Map<Category, CategoryInfo> categories = new LinkedHashMap<>();
	
	/**
	 * labelIds and iconResourceIds are read by enum ordinal in sortApps, so they must keep the
	 * Category order and have at least as many entries.
	 */
	public int[] labelIds = {
		R.string.cat_recent,
		R.string.cat_featured,
		R.string.cat_video,
		R.string.cat_audio,
		R.string.cat_games,
		R.string.cat_photos,
		R.string.cat_system,
		R.string.cat_others
	};

	public int[] iconResourceIds = {
		R.drawable.ic_beenhere_white_48dp,
		R.drawable.ic_star_outline_white_48dp,
		R.drawable.ic_local_movies_white_48dp,
		R.drawable.ic_audiotrack_white_48dp,
		R.drawable.ic_gamepad_white_48dp,
		R.drawable.ic_photo_camera_white_48dp,
		R.drawable.ic_dvr_white_48dp,
		R.drawable.ic_more_horiz_white_48dp
	};
	
    public void sortApps(final Activity context, final List<String> favorites, List<AppInfo> apps) {
    	this.apps = apps;
        Log.d(LOGTAG, "Sorting apps");
        int i = 0;
        
        Map<Category, CategoryInfo> categoriesDefault = new LinkedHashMap<>();
        
        // first build an empty map of categories
        for (Category c : Category.values()) {
        	CategoryInfo cat = new CategoryInfo();
        	cat.setCategory(c);
        	cat.setLabel(context.getString(labelIds[i]));
        	cat.setIconResourceId(iconResourceIds[i]);
        	categoriesDefault.put(c, cat);
        	i++;
        }
        
        CategoryInfo favoritesCategory = categoriesDefault.get(CategoryInfoManager.Category.FAVORITES);
        addFavoritesToCategory(apps, favoritesCategory, favorites);
        
        for (AppInfo app : apps) {
            List<CategoryInfoManager.Category> appCategories = resolveCategory(app);
            Log.d(LOGTAG, "App resolve category " + app.getPackageName() + " => " + appCategories);
            for (CategoryInfoManager.Category c : appCategories) {
            	CategoryInfo cat = categoriesDefault.get(c);
            	cat.addApp(app);
            }
        }

        Log.d(LOGTAG, "Add categories start");
        // The static map is overwritten key by key rather than replaced, so earlier iteration
        // order is preserved.
        for (Map.Entry<CategoryInfoManager.Category, CategoryInfo> entry : categoriesDefault.entrySet()) {
            categories.put(entry.getKey(), entry.getValue());
        }
        Log.d(LOGTAG, "Add categories end");
    }
    
    /**
     * Needs a prior sortApps on this instance. Otherwise apps is null and only an error is logged.
     */
    public void updateFavorites(final Activity context, final List<String> favorites) {
    	CategoryInfo favoritesCategory = categories.get(CategoryInfoManager.Category.FAVORITES);
    	addFavoritesToCategory(apps, favoritesCategory, favorites);
    }

	/**
	 * Favorites appear in the order of the favorites list, not the app list. Only installed apps
	 * are added, and a package listed twice is added twice.
	 */
	private void addFavoritesToCategory(List<AppInfo> apps, CategoryInfo category, List<String> favorites) {
		if (apps == null) {
			Log.e(LOGTAG, "addFavoritesToCategory received apps as null");
		} else {
			category.clear();
	    	for (String packName : favorites) {
	    		for (AppInfo app : apps) {
	    			if (app.isInstalled() && app.getPackageName().equals(packName)) {
	    				category.addApp(app);
	    			}
	    		}
	    	}
		}
	}

	@SuppressLint("DefaultLocale")
    private List<CategoryInfoManager.Category> resolveCategory(AppInfo app) {
        ArrayList<CategoryInfoManager.Category> appCategories = new ArrayList<CategoryInfoManager.Category>();
        if (app.getCategories() != null) {
            for (String cat : app.getCategories()) {
                try {
                    CategoryInfoManager.Category category =CategoryInfoManager.Category.valueOf(cat);
                    if (category != null) {
                        appCategories.add(category);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error loading category", e);
                }
            }
        }
        
        if (appCategories.size() == 0) {
            appCategories.add(CategoryInfoManager.Category.MORE);
        }
        Log.d(LOGTAG, "Categories for "+app.getAppName()+" "+appCategories);
        return appCategories;
    }
    
	/**
	 * Returns a new list in enum order, so callers can change it without touching the shared map.
	 */
	public static List<CategoryInfo> getCategories() {
	    List<CategoryInfo> list = new ArrayList<CategoryInfo>();
	    list.addAll(categories.values());
	    return list;
	}
	
    /**
     * Gives 0 before any sortApps has filled the map.
     */
    private static int getFavoriteCount() {
        CategoryInfo favoritesCategory = categories.get(CategoryInfoManager.Category.FAVORITES);
        return favoritesCategory != null ? favoritesCategory.size() : 0;
    }

    public boolean hasFavorites() {
        return getFavoriteCount() > 0;
    }
    
    public CategoryInfo getCategoryInfo(CategoryInfoManager.Category c) {
    	return categories.get(c);
    }

    public List<AppInfo> getApps() {
		return apps;
	}

}
