/*
 * Maps integer style codes to START_STYLE values and holds the colour sets for the collection
 * dialog.
 */
package com.dalravel;

public class StartContants {
    public enum START_STYLE {
        STYLE_SIMPLE_FULL,
        STYLE_SIMPLE_DIALOG,
        STYLE_COLLECTION
    };

    // Colour sets picked at random for the collection dialog: {{background, btnBg, btnText}, ...}
    public static String colors[][] = {{"#2a5dc3","#F0F0F0", "#2a5dc3"}, {"#F0F0F0", "#2a5dc3", "#FFFFFF"}};

    /**
     * 0 gives STYLE_SIMPLE_FULL and every other value gives STYLE_SIMPLE_DIALOG, so
     * STYLE_COLLECTION never comes out of here.
     */
    public static String convertFromInt(int style) {
        return (style == 0) ? START_STYLE.STYLE_SIMPLE_FULL.toString() : START_STYLE.STYLE_SIMPLE_DIALOG.toString();
    }

    public static START_STYLE arrangeStyle(int start_style, int last_start_style) {
        START_STYLE style;
        if (start_style != last_start_style) {
            style = START_STYLE.valueOf(convertFromInt(start_style));
        } else { // same style as last time: switch to the other simple style
            // With start and last both 0, DIALOG's ordinal 1 differs from 0, giving
            // STYLE_SIMPLE_DIALOG. With both 1 the result is STYLE_SIMPLE_FULL.
            style = START_STYLE.valueOf(String.valueOf(
                    (START_STYLE.STYLE_SIMPLE_DIALOG.ordinal() != last_start_style)
                            ? START_STYLE.STYLE_SIMPLE_DIALOG.toString()
                            : START_STYLE.STYLE_SIMPLE_FULL.toString()));
        }
        return style;
    }

    public static int getStyle(String style) {
        // "1" maps to 0 and any other string maps to 1. A null style throws NullPointerException.
        return (style.equalsIgnoreCase("1")) ? 0 : 1;
    }
}
