/*
 * Supplies a grid of wallpaper thumbnails read from the app's assets and reports the full-size
 * asset path of a tapped cell. init must run first to fill the name list from the wallpapers asset
 * folder. getView then binds each cell, and setBitmapInView decodes and scales the thumbnail on a
 * background task through prepareBitmap. The ImageView's tag is what ties a finished task to the
 * cell that started it.
 */
package xtv.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import xtvapps.core.AndroidUtils;
import xtvapps.core.BitmapScaler;
import xtvapps.core.Callback;
import xtvapps.launcher.R;

public class WallpaperGridAdapter extends BaseAdapter {

	private static final String LOGTAG = WallpaperGridAdapter.class.getSimpleName();
	
	private static final String BASEDIR = "wallpapers";
	private static final String THUMBDIR = "thumbs";
	
	/**
	 * Bare file names such as "x.jpg", with no folder prefix; getView builds both asset paths from
	 * them.
	 */
	private List<String> wallpapers = new ArrayList<String>();
	private Context context;
	private Callback<String> callback;
	
	public WallpaperGridAdapter(final Context context, Callback<String> callback) {
		this.context = context; 
		this.callback = callback;
	}

	/**
	 * Appends to the existing list rather than replacing it, so a second call adds every file
	 * again. The suffix match is case-sensitive, so ".JPG" names are skipped. On an IOException
	 * the list keeps whatever it already held.
	 */
	public void init() {
        AssetManager assets = context.getAssets();
        try {
            String[] files = assets.list(BASEDIR);
            for (String file : files) {
                if (file.endsWith(".jpg")) {
                    wallpapers.add(file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	
	@Override
	public int getCount() {
		return wallpapers.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null, which getView treats as an empty cell.
		return position < wallpapers.size() ? wallpapers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id is not stable if the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
		    // Cells are only inflated when the grid has no recycled view to reuse.
		    view = LayoutInflater.from(context).inflate(R.layout.wallpaper_cell,  parent, false);
		    Log.d(LOGTAG, "view size "+view.getLayoutParams().width+"x"+view.getLayoutParams().height);
		}
		String wallpaperName = (String) getItem(position);
        final String thumbName = BASEDIR+"/"+THUMBDIR+"/"+ wallpaperName;
        final String realName = BASEDIR+"/"+ wallpaperName;

        ImageView imageView = (ImageView) view.findViewById(R.id.wallpaper_thumb);
        // The tag is set before loading starts, so a recycled cell's newer path overrides any
        // earlier request.
        imageView.setTag(thumbName);
	    if (wallpaperName != null) {
	        setBitmapInView(thumbName, imageView);
	    } else {
	        imageView.setImageBitmap(null);
	    }
	    
        Log.d("VIEW", view.getWidth()+"x"+view.getHeight()+" "+view.getMeasuredWidth()+"x"+view.getMeasuredHeight());
        AndroidUtils.relayoutChildren(view);
        Log.d("VIEW", view.getWidth()+"x"+view.getHeight()+" "+view.getMeasuredWidth()+"x"+view.getMeasuredHeight());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the full-size path, for example "wallpapers/x.jpg", not the thumbnail
                // path.
                callback.onResult(realName);
            }           
        });
	    
	    return view;
	}

    private void setBitmapInView(final String wallpaperName, final ImageView imageView) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... arg0) {
                return prepareBitmap(wallpaperName);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Drops results for a view that was rebound to another thumbnail while the task
                // ran. Otherwise a slow earlier load would overwrite the current image.
                if (wallpaperName.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }           
        };
        task.execute();
    }

    /**
     * Returns null if loading or scaling throws. The caller then sets a null bitmap, which leaves
     * the cell blank.
     */
    private Bitmap prepareBitmap(String bitmapName) {
        Bitmap b = null;
        try {
            Bitmap srcb = MainActivity.instance.getBitmapFromAssets(bitmapName);
            
            Resources r = context.getResources();
            int width = r.getDimensionPixelSize(R.dimen.wallpaper_icon_width);
            int height = r.getDimensionPixelSize(R.dimen.wallpaper_icon_height);
            BitmapScaler scaler = new BitmapScaler(width, height);
            b = scaler.scale(srcb);
            // Frees the full-size source once the scaled copy exists, since only the scaled bitmap
            // is kept.
            srcb.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }


    
	
}
