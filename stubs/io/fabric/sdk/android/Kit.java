// Stand-in for the Fabric SDK (not served): the base type of the kits Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
