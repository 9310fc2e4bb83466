/*
 * Stand-in for Crashlytics (not served by any registry here): a Fabric kit with nothing to report.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
