/*
 * Static helpers that resolve theme attributes into colours or resource ids, and read a style's
 * primary text colour through a TypedArray. obtainStyle and getColor work as a pair: the array
 * from the first must go to the second, which recycles it, so each array is read only once.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the colour that the theme gives the attribute
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Following references yields the final value, so an attribute that points at a colour
        // resource gives the colour itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * @return the resource that the theme gives the attribute, or 0 when it gives none
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without following references, data holds the id of the referenced resource instead of
        // its value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * @return the style's text colour
     */
    static TypedArray obtainStyle(Context context, int style) {
        // The attribute array has a single entry, so index 0 in getColor is textColorPrimary.
        return context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary});
    }

    /**
     * @return the style's text colour; the array is recycled
     */
    static int getColor(TypedArray style) {
        return getColor(style, 0);
    }

    static int getColor(TypedArray style, int fallback) {
        // A style without that attribute gives the fallback, which is 0 in the one-argument form.
        int color = style.getColor(0, fallback);
        style.recycle();
        return color;
    }
}
