// Stand-in for the Android support library v4 ResourcesCompat: the platform Resources calls
// (API 21+), which throw Resources.NotFoundException for unknown ids.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme)
            throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }

    public static Drawable getDrawableForDensity(Resources res, int id, int density, Resources.Theme theme)
            throws Resources.NotFoundException {
        return res.getDrawableForDensity(id, density, theme);
    }
}
