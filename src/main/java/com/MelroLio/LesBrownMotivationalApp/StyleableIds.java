package com.MelroLio.LesBrownMotivationalApp;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class StyleableIds {
    public static final class ScrimInsetsStyleable {
        /** Index 0: the drawable painted over the inset strips. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    }
}
