package com.MelroLio.LesBrownMotivationalApp;

/**
 * Holds the step that makes the time label blink. The screens build it but never start it, so it
 * schedules nothing.
 */
public class BlinkController {
    /**
     * Only stored: nothing in this class ever runs it.
     */
    private final Runnable blinkStep;

    public BlinkController(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }
}
