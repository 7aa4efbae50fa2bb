package net.margaritov.preference.colorpicker;

import android.graphics.Color;

/**
 * Stand-in for the colour-picker preference library, which no registry here serves: only the one
 * member the app calls. Parses "#RRGGBB", "#AARRGGBB" (the '#' may be left out) or a colour name;
 * anything else throws IllegalArgumentException.
 */
public class ColorPickerPreference {

    public static int convertToColorInt(String argb) throws IllegalArgumentException {
        String text = argb.trim();
        return Color.parseColor(text.startsWith("#") || !text.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}") ? text : "#" + text);
    }
}
