package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit type (crash reporting SDK, not served by any registry). A kit is only
 * handed to {@link Fabric#with}; it reports nothing.
 */
public abstract class Kit {
}
