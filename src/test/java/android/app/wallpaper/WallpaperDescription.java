// Stand-in for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
// method signatures: android-all 35 lacks it, and WallpaperManager cannot load on the host without it.
package android.app.wallpaper;

/**
 * Needs no members, because only the class name has to resolve for the shadow's signatures.
 */
public final class WallpaperDescription {
}
