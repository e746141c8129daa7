// Stand-in for the Velocity API, which no registry here serves: only what Reportadmin.java calls.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(List.of());
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
