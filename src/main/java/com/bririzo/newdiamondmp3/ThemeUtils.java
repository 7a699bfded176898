package com.bririzo.newdiamondmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme holds, 0 when the theme does not set it.
     */
    static int getColorFromAttr(Context context, int attr) {
        // The array is recycled right after the read; it must not be used once recycled.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id an attribute of the context's theme points at, 0 when it points at none.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows attribute references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * colorPrimary as the style themeResId sets it, 0 when it does not.
     */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Light text on a dark primary colour, dark text on a light one (same alpha as the screen's
     * default colours).
     */
    static int getForegroundColor(int colorPrimary) {
        // Weighted brightness scaled to 0..1. Pure white (255,255,255) gives 1.0 and dark text;
        // pure red gives 0.299 and light text.
        double luma = (0.299 * Color.red(colorPrimary) + 0.587 * Color.green(colorPrimary)
                + 0.114 * Color.blue(colorPrimary)) / 255;
        // An alpha of 0xdf is 223/255, about 87% opaque.
        return luma > 0.5 ? 0xdf000000 : 0xdfffffff;
    }

    /**
     * The active colour half-way towards the primary colour: dimmed on the same background.
     */
    static int getInactiveColor(int colorPrimary, int activeColor) {
        // Averages each channel separately. White active on a black primary gives (127,127,127).
        // The alpha stays the active colour's.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(colorPrimary)) / 2,
                (Color.green(activeColor) + Color.green(colorPrimary)) / 2,
                (Color.blue(activeColor) + Color.blue(colorPrimary)) / 2);
    }
}
