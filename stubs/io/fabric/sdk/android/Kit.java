// Stand-in for Fabric's Kit (io.fabric.sdk.android): a part that Fabric is started with.
package io.fabric.sdk.android;

public abstract class Kit {
}
