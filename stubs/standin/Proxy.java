// Stand-in for the Velocity proxy, a host program that is not rebuilt here: it does the host's part and no more.
// It loads the plug-in named by velocity-plugin.json through Guice, fires its @Subscribe methods on
// ProxyInitializeEvent, and lets typed lines act as players or the console:
//   NAME /command words...       runs the command as NAME ("console" is the proxy console)
//   NAME tab /command words...   prints the command's suggestions
// Players come from the arguments as NAME[:SERVER[:PERMISSION...]], e.g. Alice:lobby Mod:lobby:report.admin
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proxy implements ProxyServer, CommandManager {
    public final Map<String, SimpleCommand> commands = new HashMap<>();
    public final Map<String, User> players = new LinkedHashMap<>();
    public final Console console = new Console("console");

    public Proxy(String... specs) {
        for (String spec : specs) {
            User user = new User(spec.split(":"));
            players.put(user.name.toLowerCase(), user);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info"); // como Velocity, también bajo mvn -q
        Proxy proxy = new Proxy(args);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) proxy.type(line);
        }
    }

    // Lee "main" de velocity-plugin.json, crea el plug-in con Guice y lanza ProxyInitializeEvent
    public void start() throws Exception {
        String descriptor;
        try (var json = Proxy.class.getResourceAsStream("/velocity-plugin.json")) {
            descriptor = new String(json.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(descriptor);
        if (!main.find()) throw new IllegalStateException("velocity-plugin.json names no main class");
        Class<?> type = Class.forName(main.group(1));
        Logger logger = LoggerFactory.getLogger(type);
        // Only ProxyServer and Logger are bound here. Velocity also injects things such as the
        // plug-in's data directory and PluginContainer, so a plug-in that asks for those cannot be
        // created by this stub.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
        }).getInstance(type);
        // Only @Subscribe methods whose single parameter is ProxyInitializeEvent are called, once
        // each. Unlike Velocity's event manager, no other event is ever fired.
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && List.of(method.getParameterTypes()).equals(List.of(ProxyInitializeEvent.class))) {
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }
    }

    // Una línea escrita: "NAME /command words..." o "NAME tab /command words..."
    public void type(String line) {
        String[] words = line.split(" ", 2);
        Console source = words[0].equalsIgnoreCase("console") ? console : players.get(words[0].toLowerCase());
        String rest = words.length > 1 ? words[1] : "";
        boolean tab = rest.startsWith("tab ");
        String command = tab ? rest.substring(4) : rest;
        int space = command.indexOf(' ');
        String alias = (space < 0 ? command : command.substring(0, space)).replaceFirst("^/", "").toLowerCase();
        String[] arguments = space < 0 ? new String[0] : command.substring(space + 1).split(" ", -1);
        SimpleCommand handler = commands.get(alias);
        if (source == null) {
            System.out.println("Unknown player: " + words[0]);
        } else if (!command.startsWith("/") || handler == null) {
            System.out.println("Unknown command: " + command);
        } else if (tab) {
            source.print("tab: " + handler.suggestAsync(new Call(source, arguments)).join());
        } else {
            handler.execute(new Call(source, arguments));
        }
    }

    @Override
    public void register(String alias, SimpleCommand command) {
        commands.put(alias.toLowerCase(), command);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    record Connection(ServerInfo info) implements ServerConnection, RegisteredServer {
        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public RegisteredServer getServer() {
            // Returns itself, so one object serves as both the connection and the server. In
            // Velocity these are separate objects.
            return this;
        }
    }

    // La consola del proxy: todo permiso, y no es un Player
    public static class Console implements CommandSource {
        public final String name;
        public final List<String> received = new ArrayList<>();

        Console(String name) {
            this.name = name;
        }

        void print(String text) {
            String line = text.replace("\n", "<br>");
            received.add(line);
            System.out.println("[" + name + "] " + line);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(MiniMessage.miniMessage().serialize(message));
        }

        @Override
        public void showTitle(Title title) {
            print("title: " + MiniMessage.miniMessage().serialize(title.title())
                    + " / " + MiniMessage.miniMessage().serialize(title.subtitle()));
        }
    }

    public static class User extends Console implements Player {
        final UUID uuid = UUID.randomUUID();
        final Optional<ServerConnection> server;
        final List<String> permissions;

        User(String[] spec) {
            super(spec[0]);
            server = spec.length > 1 && !spec[1].isEmpty()
                    ? Optional.of(new Connection(new ServerInfo(spec[1]))) : Optional.empty();
            permissions = List.of(spec).subList(Math.min(2, spec.length), spec.length);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return server;
        }
    }
}
