package com.bririzo.newdiamondmp3;

import android.content.Context;

/**
 * The app's label, the text that stands for the app where there is no track to name.
 */
final class AppLabel {
    private AppLabel() {
    }

    /**
     * The label's string resource id from the manifest, 0 when the label is a plain string.
     */
    static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getText(Context context, int labelRes) {
        // A plain-string label has labelRes 0, so the package manager supplies the label text
        // instead.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        // String.valueOf, since getApplicationLabel returns a CharSequence.
        return String.valueOf(context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo()));
    }
}
