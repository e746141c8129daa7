// Stand-in for the Velocity API, which no registry here serves: only what Reportadmin.java calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    void register(String alias, SimpleCommand command);
}
