/*
 * Stand-in for the ad service's configuration: the kinds of ad it can load.
 */
package com.MelroLio.LesBrownMotivationalApp;

public class AdConfig {
    public enum AdType {
        CONTENT
    }
}
