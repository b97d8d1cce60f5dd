/*
 * Center-crops a bitmap to the target aspect ratio and scales the crop into a new ARGB_8888 bitmap
 * of the fixed target size.
 */
package xtvapps.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {
    private final int width;
    private final int height;

    public BitmapScaler(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap scale(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Rect srcRect;
        // Cross-multiplying in long compares aspect ratios without division or overflow. Example,
        // target 100x50 and source 400x100: 20000 > 10000, so cropWidth = 100*100/50 = 200 and
        // left = 100.
        if ((long) srcWidth * height > (long) srcHeight * width) {
            int cropWidth = (int) ((long) srcHeight * width / height);
            int left = (srcWidth - cropWidth) / 2;
            srcRect = new Rect(left, 0, left + cropWidth, srcHeight);
        } else {
            int cropHeight = (int) ((long) srcWidth * height / width);
            int top = (srcHeight - cropHeight) / 2;
            srcRect = new Rect(0, top, srcWidth, top + cropHeight);
        }
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
