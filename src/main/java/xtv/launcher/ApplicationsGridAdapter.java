/*
 * Feeds one page of the shared app list into a grid of cells, building each app's icon set once
 * and caching it by package name. getCount and getItem read the page from
 * MainActivity.appInfoPageAdapter on every call, so the grid follows that list's current contents.
 * For each cell, getView picks an icon in this order: a banner, a custom icon from the icon cache,
 * or a tinted default background with the app's own icon. It may also start an asynchronous
 * network load. The cell's tag records which AppInfo it shows, so a late network result can tell
 * whether the cell was reused. Clicks and long clicks go to MainActivity.
 */
package xtv.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import xtv.launcher.content.AppInfo;
import xtv.launcher.content.IconCacheEntry;
import xtv.launcher.utils.IconCache;

import xtvapps.core.AndroidUtils;
import xtvapps.core.Callback;
import xtvapps.launcher.R;

public class ApplicationsGridAdapter extends BaseAdapter {
	private static final String LOGTAG = ApplicationsGridAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Each adapter builds its own cache, keyed by package name, so entries live as long as this
	 * adapter does.
	 */
	private IconCache iconCache;
	/**
	 * Index of the page this adapter shows; it also offsets item ids so that ids differ between
	 * pages.
	 */
	private int page;

	public ApplicationsGridAdapter(Context context, int page) {
		this.context = context;
		this.iconCache = new IconCache(context);
		this.page = page;
	}

	@Override
	public int getCount() {
		return MainActivity.appInfoPageAdapter.getPage(page).size();
	}

	@Override
	public Object getItem(int position) {
		List<AppInfo> appInfoList = MainActivity.appInfoPageAdapter.getPage(page);
		// A position past the end of the page gives null instead of throwing, and getView then
		// skips filling the cell.
		return position < appInfoList.size() ? appInfoList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// 12 applications per page
		return page * MainActivity.GRID_SIZE + position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater layout = LayoutInflater.from(context);
			// The view is inflated against the parent so the grid's layout params apply, but it is
			// not attached, because the adapter returns it.
			view = layout.inflate(R.layout.applauncher_cell, parent, false);
			Log.d(LOGTAG, "view size " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
		}

		final AppInfo appInfo = (AppInfo) getItem(position);
		// Setting the tag before the async load starts lets the network callback compare
		// identities later and ignore a cell that now shows another app.
		view.setTag(R.string.tag_game, appInfo);

		if (appInfo != null) {

			String packageName = appInfo.getPackageName();
			final String appName = appInfo.getAppName();

			Log.d(LOGTAG, "Looking for cached icon of " + packageName);

			IconCacheEntry appIcon = iconCache.get(packageName);
			// On a cache miss the entry is stored even if every source gives null, so the lookups
			// are not repeated for this package.
			if (appIcon == null) {

				Log.d(LOGTAG, "Creating icons for " + appName);
				appIcon = new IconCacheEntry();

				Drawable bannerIcon = iconCache.getBannerIcon(appInfo.getActivityInfo());
				if (bannerIcon != null) {
					appIcon.setIconXTV(bannerIcon);
				} else {
					appIcon.setIconXTV(iconCache.getXTVIcon(appInfo, appIcon));
					if (appIcon.getIconXTV() == null && appInfo.getActivityInfo() != null) {
						Log.d(LOGTAG, "Creating default icons for " + appName);
						appIcon.setIcon(iconCache.getFullResIcon(appInfo.getActivityInfo()));
						appIcon.setBaseColor(iconCache.getBaseColor(appIcon.getIcon()));
					}
				}

				iconCache.put(packageName, appIcon);
			}

			Log.d(LOGTAG, "Filling up View for " + appName);

			final View iconAutoView = view.findViewById(R.id.applauncherrow_icon_default);
			final ImageView iconCustomView = (ImageView) view.findViewById(R.id.applauncherrow_icon_background);

			// Both layers are hidden first because a recycled cell may still show the previous
			// app's icon.
			iconCustomView.setVisibility(View.INVISIBLE);
			iconAutoView.setVisibility(View.INVISIBLE);

			if (appIcon.getIconXTV() != null) {
				Log.d(LOGTAG, "getIconXTV " + appName);

				// This clears any tint left by the default-icon path when the cell was used for
				// another app.
				iconCustomView.setColorFilter(null);
				iconCustomView.setImageDrawable(appIcon.getIconXTV());
				iconCustomView.setVisibility(View.VISIBLE);

			} else {
				Log.d(LOGTAG, "enable default icon " + appName);
				TextView appNameView = (TextView) view.findViewById(R.id.applauncherrow_appname);
				ImageView appIconView = (ImageView) view.findViewById(R.id.applauncherrow_icon);

				if (appNameView != null)
					appNameView.setText(appName);

				if (appIconView != null)
					appIconView.setImageDrawable(appIcon.getIcon());

				// The cached entry is updated whether or not the cell was reused, so the next
				// getView for this package takes the custom-icon branch.
				if (appIcon.isFromNetwork()) {
					final IconCacheEntry iconCacheEntry = appIcon;
					final View cell = view;
					iconCache.loadFromNetwork(appInfo, new Callback<BitmapDrawable>() {
						@Override
						public void onResult(BitmapDrawable result) {
							iconCacheEntry.setIconXTV(result);
							iconCacheEntry.setFromNetwork(false);
							if (cell.getTag(R.string.tag_game) != appInfo)
								return;
							iconCustomView.setColorFilter(null);
							iconCustomView.setImageDrawable(result);
							iconCustomView.setVisibility(View.VISIBLE);
						}
					});
				} else {
					// The default look multiplies the base background by the color taken from the
					// app icon, with the default icon view shown on top.
					iconCustomView.setColorFilter(new PorterDuffColorFilter(appIcon.getBaseColor(), PorterDuff.Mode.MULTIPLY));
					iconCustomView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.application_background_base, null));
					iconCustomView.setVisibility(View.VISIBLE);
					iconAutoView.setVisibility(View.VISIBLE);
				}
			}
		}


		Log.d("VIEW", view.getWidth() + "x" + view.getHeight() +  " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
		AndroidUtils.relayoutChildren(view);
		Log.d("VIEW", view.getWidth() + "x" + view.getHeight() +  " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is read again at click time rather than captured, so it follows the
				// page's contents at that moment.
				final AppInfo application = (AppInfo) getItem(position);
				MainActivity.launchApplication(application);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AppInfo application = (AppInfo) getItem(position);
				return MainActivity.openContextMenu(ApplicationsGridAdapter.this, application);
			}
		});

		return view;
	}
}
