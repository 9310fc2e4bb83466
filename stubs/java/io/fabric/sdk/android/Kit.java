/*
 * Stand-in for Fabric's Kit (Fabric is not served by any registry here): a kit that Fabric.with
 * starts. Only what the app calls.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
