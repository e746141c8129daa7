// Stand-in for the Velocity API, which no registry here serves: only what Reportadmin.java calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    CommandManager getCommandManager();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(String username);
}
