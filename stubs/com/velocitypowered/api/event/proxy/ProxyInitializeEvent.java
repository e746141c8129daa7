// Stand-in for the Velocity API, which no registry here serves: only what Reportadmin.java calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
