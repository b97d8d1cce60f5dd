/*
 * Holds cached icon data for an app: a default drawable, a second drawable kept as iconXTV, a base
 * color that is 0 until set, and whether the entry came from the network.
 */
package xtv.launcher.content;

import android.graphics.drawable.Drawable;

public class IconCacheEntry {

	private Drawable icon = null;
	private Drawable iconXTV = null;
	private int baseColor = 0;
	boolean fromNetwork = false;

	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public Drawable getIconXTV() {
		return iconXTV;
	}
	public void setIconXTV(Drawable iconXTV) {
		this.iconXTV = iconXTV;
	}
	public int getBaseColor() {
		return baseColor;
	}
	public void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
	}
	public boolean isFromNetwork() {
	    return fromNetwork;
	}
    public void setFromNetwork(boolean fromNetwork) {
        this.fromNetwork = fromNetwork;
    }

}
