/*
 * Shrinks and fades pages by their distance from the centre: 85% scale and 50% alpha at one page
 * away, and hidden beyond that.
 */
package xtvapps.core.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.abs(position);
        if (distance > 1) {
            page.setAlpha(0);
            return;
        }
        // Linear in distance: at 0.5 the scale is 0.925 and the alpha 0.75.
        float scale = 1 - (1 - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - MIN_ALPHA) * distance);
    }
}
