/*
 * Stand-in for the Crashlytics kit (crash reporting, not to be had); see Fabric.
 */
package com.crashlytics.android;

public class Crashlytics {
}
