/*
 * Shows a fullscreen grid of wallpapers. When the user picks one, the activity closes and passes
 * the chosen name to the running MainActivity, which applies the wallpaper from assets.
 */
package xtv.launcher;

import android.app.Activity;
import android.os.Bundle;

import xtv.launcher.widgets.WallpaperGridView;

import xtvapps.core.AndroidUtils;
import xtvapps.core.Callback;
import xtvapps.launcher.R;

public class WallpaperActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.configureAsFullscreen(this, false);
		setContentView(R.layout.wallpaper_activity);
		
		WallpaperGridAdapter adapter = new WallpaperGridAdapter(this, new Callback<String>() {
			@Override
			public void onResult(String wallpaperName) {
				// finish() only schedules the close, so the wallpaper call on the next line still
				// runs.
				finish();
				MainActivity.instance.setWallpaperFromAssets(wallpaperName);
			}
		});
		
		// The adapter is initialised before it is handed to the grid.
		adapter.init();
		WallpaperGridView gridView = (WallpaperGridView) findViewById(R.id.wallpaperGridView);
		gridView.setAdapter(adapter);
	    
	}
}
