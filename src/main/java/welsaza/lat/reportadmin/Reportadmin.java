/*
 * Lets players on a Velocity proxy report another online player or ask for help. Each request is
 * forwarded to every online holder of the report.admin permission as chat lines with a
 * click-to-join button and an on-screen title, and to a Discord webhook as an embed. At proxy
 * startup the config file is read, or first created with a placeholder webhook, to set the webhook
 * URL and the language, and then the three commands are registered. All player-facing text comes
 * from the nested two-language message table, chosen by the shared lang field each time a message
 * is built, so a reload changes only later messages. /report and /ayuda share one 60-second
 * cooldown length but keep separate expiry maps, and /reportadmin reload re-reads the config in
 * place.
 */
package welsaza.lat.reportadmin;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.slf4j.Logger;

/**
 * Velocity builds this class and injects the proxy and logger through the constructor below. The
 * startup log line has its own copy of the version text, so the two must be changed together.
 */
@Plugin(
    id = "reportadmin",
    name = "Reportadmin",
    version = "3.3"
)
public class Reportadmin {

    private final ProxyServer server;
    private final Logger logger;
    /**
     * One parser is reused by getMessage and by the title builders to turn tag strings such as
     * "<red>" into styled components.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Stays empty until loadConfig finds a webhook line. sendToDiscord skips the request when this
     * is empty or holds the placeholder marker.
     */
    private String webhookUrl = "";
    /**
     * After loadConfig this holds only "es" or "en", because any other configured value is mapped
     * to "en". Messages.get picks the Spanish table only for exactly "es".
     */
    private String lang = "en"; // idioma por defecto
    /**
     * This is a relative path, so it is resolved against the proxy process's working directory.
     */
    private final Path configPath = Paths.get("plugins/Reportadmin/config.yml");

    /**
     * Maps a player's UUID to the epoch-millisecond time when their /report cooldown ends. Entries
     * are only added or overwritten here, and an entry whose time has passed counts as no
     * cooldown.
     */
    private final Map<UUID, Long> reportCooldown = new HashMap<>();
    /**
     * Uses the same scheme for /ayuda but is kept separate, so a recent report does not block a
     * help request and the reverse.
     */
    private final Map<UUID, Long> helpCooldown = new HashMap<>();
    /**
     * 60 × 1000 = 60,000 ms, which matches the "1 minute" promised in both success messages.
     */
    private static final long COOLDOWN_MILLIS = 60 * 1000;

    /**
     * The constructor only stores the injected references. The config is not read until the proxy
     * initialization event arrives.
     */
    @Inject
    public Reportadmin(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    /**
     * Runs once at proxy startup. The config is loaded before the log line reads lang, so the log
     * names the configured language rather than the default.
     */
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        loadConfig();
        registerCommands();
        logger.info("Reportadmin v3.3 iniciado correctamente! Idioma: " + (lang.equals("es") ? "Español" : "English"));
    }

    /**
     * The command objects hold no state of their own. They are inner classes that read the outer
     * cooldown maps, lang and webhookUrl, so one instance of each serves every invocation.
     */
    private void registerCommands() {
        server.getCommandManager().register("report", new ReportCommand());
        server.getCommandManager().register("ayuda", new HelpCommand());
        server.getCommandManager().register("reportadmin", new ReportAdminCommand());
    }

    private void loadConfig() {
        try {
            // On first run this creates the parent directories and writes a default file. Its
            // webhook value is the placeholder that sendToDiscord recognizes by its "PON_AQUI"
            // prefix, so nothing is posted until someone edits the file.
            if (!Files.exists(configPath)) {
                Files.createDirectories(configPath.getParent());
                String defaultConfig = "# Idioma: 'en' para inglés, 'es' para español\n" +
                                      "lang: \"en\"\n\n" +
                                      "# Webhook URL de Discord\n" +
                                      "webhook: \"PON_AQUI_TU_WEBHOOK\"\n\n" +
                                      "# Reportadmin - Plugin de reportes y ayuda\n" +
                                      "# https://community.example/reportadmin\n" +
                                      "# Plugin creado por DevEjemplo";
                // getBytes() without an argument uses the platform default charset, which then
                // encodes the accented characters in the default text.
                Files.write(configPath, defaultConfig.getBytes());
                logger.info("Configuración YAML creada en plugins/Reportadmin/config.yml");
            }

            // A line-by-line scan stands in for a YAML parser. Only lines whose trimmed text
            // begins with "webhook:" or "lang:" are used, and comments and other keys are ignored.
            // If a key appears twice, the later line wins. A key missing from the file leaves its
            // field unchanged, which on reload means the previously loaded value is kept.
            List<String> lines = Files.readAllLines(configPath);
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("webhook:")) {
                    String value = line.substring("webhook:".length()).trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    webhookUrl = value;
                } else if (line.startsWith("lang:")) {
                    String value = line.substring("lang:".length()).trim();
                    // For lang, a value with only one quote keeps that quote and so falls through
                    // to English below.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    // The match ignores case, so "ES" or "Es" selects Spanish. Anything else,
                    // including an empty value, selects English.
                    lang = value.equalsIgnoreCase("es") ? "es" : "en";
                }
            }
            
            // Only emptiness is tested here, so the placeholder text is logged as configured. The
            // URL itself is never written to the log.
            logger.info("Webhook: " + (webhookUrl.isEmpty() ? "NO CONFIGURADO" : "CONFIGURADO"));
            logger.info("Idioma: " + (lang.equals("es") ? "Español" : "Inglés"));
        } catch (Exception e) {
            logger.error("Error cargando config.yml", e);
        }
    }

    /**
     * Reload just reruns loadConfig on the calling thread. The cooldown maps are left untouched,
     * so pending cooldowns survive a reload.
     */
    private void reloadConfig() {
        loadConfig();
        logger.info("Configuración recargada!");
    }

    // ===== SISTEMA DE MENSAJES =====
    private static class Messages {
        /**
         * Two parallel key-to-template tables are filled once in the static initializer, and every
         * key below is put into both. Templates use MiniMessage tags plus positional placeholders
         * {0}, {1}. The plain staff.* entries carry no tags because the notify methods wrap them
         * in Component.text with explicit colors.
         */
        private static final Map<String, String> EN = new HashMap<>();
        private static final Map<String, String> ES = new HashMap<>();

        static {
            // Mensajes de reporte
            EN.put("report.cooldown", "<red>❌ <bold>Wait!</bold>\n<gray>You must wait <yellow>{0} <gray>second(s) before reporting again.");
            ES.put("report.cooldown", "<red>❌ <bold>¡Espera!</bold>\n<gray>Debes esperar <yellow>{0} <gray>segundo(s) antes de volver a reportar.");
            
            EN.put("report.usage", "<red>❌ Correct usage: <gold>/report <player> <reason>");
            ES.put("report.usage", "<red>❌ Uso correcto: <gold>/report <jugador> <motivo>");
            
            EN.put("report.notfound", "<red>❌ <bold>Player not found!</bold>\n<gray>The player <yellow>{0} <gray>is not currently online.");
            ES.put("report.notfound", "<red>❌ <bold>Jugador no encontrado!</bold>\n<gray>El jugador <yellow>{0} <gray>no está conectado actualmente.");
            
            EN.put("report.success", "<green>✅ <bold>Report sent successfully!</bold>\n<gray>• Reported player: <yellow>{0}\n<gray>• Reason: <yellow>{1}\n<gray>• You can report again in <yellow>1 minute</yellow>.");
            ES.put("report.success", "<green>✅ <bold>¡Reporte enviado correctamente!</bold>\n<gray>• Jugador reportado: <yellow>{0}\n<gray>• Motivo: <yellow>{1}\n<gray>• Puedes volver a reportar en <yellow>1 minuto</yellow>.");

            // Mensajes de ayuda
            EN.put("help.cooldown", "<red>❌ <bold>Wait!</bold>\n<gray>You must wait <yellow>{0} <gray>second(s) before asking for help again.");
            ES.put("help.cooldown", "<red>❌ <bold>¡Espera!</bold>\n<gray>Debes esperar <yellow>{0} <gray>segundo(s) antes de volver a pedir ayuda.");
            
            EN.put("help.usage", "<red>❌ Correct usage: <gold>/ayuda <reason>");
            ES.put("help.usage", "<red>❌ Uso correcto: <gold>/ayuda <motivo>");
            
            EN.put("help.success", "<green>✅ <bold>Request sent successfully!</bold>\n<gray>• Reason: <yellow>{0}\n<gray>• A staff member will attend you shortly.\n<gray>• You can ask for help again in <yellow>1 minute</yellow>.");
            ES.put("help.success", "<green>✅ <bold>¡Solicitud enviada correctamente!</bold>\n<gray>• Motivo: <yellow>{0}\n<gray>• Un miembro del staff te atenderá en breve.\n<gray>• Puedes volver a pedir ayuda en <yellow>1 minuto</yellow>.");

            // Mensajes de admin
            EN.put("admin.noperm", "<red>❌ You don't have permission to use this command.");
            ES.put("admin.noperm", "<red>❌ No tienes permiso para usar este comando.");
            
            EN.put("admin.usage", "<red>❌ Correct usage: <gold>/reportadmin reload");
            ES.put("admin.usage", "<red>❌ Uso correcto: <gold>/reportadmin reload");
            
            EN.put("admin.invalid", "<red>❌ Invalid subcommand.\n<gray>Use: <gold>/reportadmin reload");
            ES.put("admin.invalid", "<red>❌ Subcomando no válido.\n<gray>Usa: <gold>/reportadmin reload");
            
            EN.put("admin.reload.success", "<green>✅ <bold>Configuration reloaded successfully!</bold>\n<gray>• Webhook: {0}\n<gray>• Plugin ready.");
            ES.put("admin.reload.success", "<green>✅ <bold>Configuración recargada correctamente!</bold>\n<gray>• Webhook: {0}\n<gray>• Plugin listo para usar.");
            
            EN.put("admin.reload.notify", "<yellow>🔄 Administrator <gold>{0} <yellow>has reloaded Reportadmin.");
            ES.put("admin.reload.notify", "<yellow>🔄 El administrador <gold>{0} <yellow>ha recargado Reportadmin.");
            
            EN.put("webhook.configured", "<green>Configured");
            ES.put("webhook.configured", "<green>Configurado");
            
            EN.put("webhook.notconfigured", "<red>Not configured");
            ES.put("webhook.notconfigured", "<red>No configurado");

            // Mensajes de staff (reportes) - usando parámetros {0}, {1}
            EN.put("staff.report.header", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            ES.put("staff.report.header", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            
            EN.put("staff.report.title", "📋 NEW REPORT");
            ES.put("staff.report.title", "📋 NUEVO REPORTE");
            
            EN.put("staff.report.reporter", "• Reporter:");
            ES.put("staff.report.reporter", "• Reporta:");
            
            EN.put("staff.report.target", "• Player:");
            ES.put("staff.report.target", "• Jugador:");
            
            EN.put("staff.report.reason", "• Reason:");
            ES.put("staff.report.reason", "• Motivo:");
            
            EN.put("staff.report.server", "• Server:");
            ES.put("staff.report.server", "• Servidor:");
            
            EN.put("staff.report.button", "▶ [CLICK HERE TO GO TO THE SERVER] ◀");
            ES.put("staff.report.button", "▶ [CLICK AQUÍ PARA IR AL SERVIDOR] ◀");
            
            EN.put("staff.report.button.hover", "Click to go to the server where {0} is");
            ES.put("staff.report.button.hover", "Haz click para ir al servidor donde está {0}");
            
            EN.put("staff.report.offline", "⚠ The reported player is no longer online");
            ES.put("staff.report.offline", "⚠ El jugador reportado ya no está en línea");
            
            // Unlike most staff.* entries, the title and subtitle strings contain MiniMessage
            // tags. The notify methods pass them through the parser to build the on-screen title
            // rather than wrapping them as plain text.
            EN.put("staff.report.title.title", "<gold>📋 New Report");
            ES.put("staff.report.title.title", "<gold>📋 Nuevo Reporte");
            
            EN.put("staff.report.title.subtitle", "<yellow>{0} <gray>reported by <yellow>{1}");
            ES.put("staff.report.title.subtitle", "<yellow>{0} <gray>reportado por <yellow>{1}");

            // Mensajes de staff (ayuda)
            EN.put("staff.help.header", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            ES.put("staff.help.header", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            
            EN.put("staff.help.title", "🆘 HELP REQUEST");
            ES.put("staff.help.title", "🆘 SOLICITUD DE AYUDA");
            
            EN.put("staff.help.player", "• Player:");
            ES.put("staff.help.player", "• Jugador:");
            
            EN.put("staff.help.reason", "• Reason:");
            ES.put("staff.help.reason", "• Motivo:");
            
            EN.put("staff.help.server", "• Server:");
            ES.put("staff.help.server", "• Servidor:");
            
            EN.put("staff.help.button", "▶ [CLICK HERE TO GO TO THE SERVER] ◀");
            ES.put("staff.help.button", "▶ [CLICK AQUÍ PARA IR AL SERVIDOR] ◀");
            
            EN.put("staff.help.button.hover", "Click to go help {0}");
            ES.put("staff.help.button.hover", "Haz click para ir a ayudar a {0}");
            
            EN.put("staff.help.offline", "⚠ The player is no longer online");
            ES.put("staff.help.offline", "⚠ El jugador ya no está en línea");
            
            EN.put("staff.help.title.title", "<aqua>🆘 Help requested");
            ES.put("staff.help.title.title", "<aqua>🆘 Ayuda solicitada");
            
            EN.put("staff.help.title.subtitle", "<yellow>{0} <gray>needs help");
            ES.put("staff.help.title.subtitle", "<yellow>{0} <gray>necesita ayuda");

            // Mensajes para Discord
            EN.put("discord.report.title", "🚨 NEW REPORT");
            // Discord strings are read through getPlainMessage, which would strip any tags, so
            // these hold plain text for the embed title and field labels.
            ES.put("discord.report.title", "🚨 NUEVO REPORTE");
            
            EN.put("discord.help.title", "🆘 HELP REQUEST");
            ES.put("discord.help.title", "🆘 SOLICITUD DE AYUDA");
            
            EN.put("discord.report.field.reporter", "Reporter:");
            ES.put("discord.report.field.reporter", "Reporta:");
            
            EN.put("discord.report.field.target", "Player:");
            ES.put("discord.report.field.target", "Jugador:");
            
            EN.put("discord.report.field.reason", "Reason:");
            ES.put("discord.report.field.reason", "Motivo:");
            
            EN.put("discord.report.field.server", "Server:");
            ES.put("discord.report.field.server", "Servidor:");
            
            EN.put("discord.report.field.targetserver", "Target's server:");
            ES.put("discord.report.field.targetserver", "Servidor del reportado:");
            
            EN.put("discord.help.field.player", "Player:");
            ES.put("discord.help.field.player", "Jugador:");
            
            EN.put("discord.help.field.reason", "Reason:");
            ES.put("discord.help.field.reason", "Motivo:");
            
            EN.put("discord.help.field.server", "Server:");
            ES.put("discord.help.field.server", "Servidor:");
        }

        /**
         * Picks the table by lang and falls back to "Missing translation: <key>" instead of
         * throwing. It then replaces each {i} in turn with args[i].toString(). For example,
         * get("report.notfound", "en", "Steve") puts Steve where {0} was. A null argument throws
         * NullPointerException. Extra arguments with no placeholder are ignored, and a placeholder
         * with no argument stays in the text literally.
         */
        static String get(String key, String lang, Object... args) {
            Map<String, String> map = lang.equals("es") ? ES : EN;
            String template = map.getOrDefault(key, "Missing translation: " + key);
            for (int i = 0; i < args.length; i++) {
                template = template.replace("{" + i + "}", args[i].toString());
            }
            return template;
        }
    }

    /**
     * Localizes the key and then parses the tags, so chat shows colors and bold instead of raw tag
     * text.
     */
    private Component getMessage(String key, Object... args) {
        return miniMessage.deserialize(Messages.get(key, lang, args));
    }

    /**
     * Localizes the key and then removes every "<…>" span with a regex, so "<green>Configured"
     * becomes "Configured". It is used where the text goes to Discord or into another template.
     */
    private String getPlainMessage(String key, Object... args) {
        return Messages.get(key, lang, args).replaceAll("<[^>]*>", "");
    }

    // ===== /REPORT =====
    public class ReportCommand implements SimpleCommand {
        /**
         * Sources that are not players, such as the console, get no reply. The steps run in this
         * order: cooldown check, argument check, target lookup, then setting the cooldown,
         * logging, posting to Discord, notifying staff and confirming to the reporter. Only a
         * report that passes every check starts the cooldown.
         */
        @Override
        public void execute(SimpleCommand.Invocation invocation) {
            if (!(invocation.source() instanceof Player)) return;
            Player player = (Player) invocation.source();
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();

            // Cooldown para reportes
            if (reportCooldown.containsKey(uuid) && reportCooldown.get(uuid) > now) {
                // Integer division plus one rounds the remaining time up. With 59,500 ms left, 59
                // + 1 = 60 seconds is shown; with 400 ms left, 0 + 1 = 1, so the player never sees
                // 0.
                long secondsLeft = (reportCooldown.get(uuid) - now) / 1000 + 1;
                player.sendMessage(getMessage("report.cooldown", secondsLeft));
                return;
            }

            String[] args = invocation.arguments();
            // At least a target name and one reason word are required. "/report Steve" alone is
            // rejected here without starting a cooldown.
            if (args.length < 2) {
                player.sendMessage(getMessage("report.usage"));
                return;
            }

            String targetName = args[0];
            // The lookup covers players connected anywhere on the proxy, not only on the
            // reporter's backend.
            Optional<Player> targetPlayer = server.getPlayer(targetName);

            if (targetPlayer.isEmpty()) {
                player.sendMessage(getMessage("report.notfound", targetName));
                return;
            }

            Player target = targetPlayer.get();
            // Rebuilds the reason from the whole argument list and then cuts off the leading
            // target name. For "/report Steve uses fly", the args join to "Steve uses fly";
            // dropping the 5 characters of "Steve" leaves " uses fly", which trims to "uses fly".
            String motivo = String.join(" ", args).substring(targetName.length()).trim();
            // When a player is between backends, the literal "Desconocido" is used, whatever the
            // language setting.
            String serverName = player.getCurrentServer()
                    .map(s -> s.getServerInfo().getName())
                    .orElse("Desconocido");

            // Obtener el servidor donde está el jugador reportado
            String targetServerName = target.getCurrentServer()
                    .map(s -> s.getServerInfo().getName())
                    .orElse("Desconocido");

            // Guardar cooldown antes de enviar los avisos
            reportCooldown.put(uuid, now + COOLDOWN_MILLIS);
            
            // Labels pass through getPlainMessage while the values are appended raw. Lines are
            // joined with "\n", which sendToDiscord later escapes for JSON.
            String discordMessage = getPlainMessage("discord.report.field.reporter") + " " + player.getUsername() + "\n" +
                                   getPlainMessage("discord.report.field.target") + " " + target.getUsername() + "\n" +
                                   getPlainMessage("discord.report.field.reason") + " " + motivo + "\n" +
                                   getPlainMessage("discord.report.field.server") + " " + serverName + "\n" +
                                   getPlainMessage("discord.report.field.targetserver") + " " + targetServerName;
            
            // The same text goes to the proxy log, so reports are recorded even when no webhook is
            // set.
            logger.info("[REPORT] " + discordMessage);
            // Runs synchronously, so the HTTP exchange finishes or fails before staff are notified
            // and the reporter is answered. Failures are logged inside sendToDiscord and do not
            // stop the remaining steps.
            sendToDiscord(discordMessage, "REPORT");
            
            notifyStaff(player, target, motivo, serverName, targetServerName);
            // The confirmation repeats the target and reason through the localized template.
            player.sendMessage(getMessage("report.success", target.getUsername(), motivo));
        }

        /**
         * Tab completion depends on the argument position. The first completes online usernames by
         * case-insensitive prefix, the second offers fixed reasons, and later positions get
         * nothing. An empty first argument matches every online player.
         */
        @Override
        public CompletableFuture<List<String>> suggestAsync(SimpleCommand.Invocation invocation) {
            String[] args = invocation.arguments();
            if (args.length == 1) {
                String partial = args[0].toLowerCase();
                return CompletableFuture.completedFuture(
                    server.getAllPlayers().stream()
                        .map(Player::getUsername)
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList())
                );
            }
            if (args.length == 2) {
                String partial = args[1].toLowerCase();
                // These suggestions are in Spanish whatever lang is set to, and they complete only
                // the second position. For example, typing "fl" offers "Fly".
                List<String> sugerencias = List.of("Trampas/Cheats", "Hack de movimiento", "AimBot", "Fly", "X-Ray", 
                                                   "Chat ofensivo", "Insultos", "Spam", "Publicidad", "Griefing", 
                                                   "Robo", "Trampas en minijuegos", "Bug abuso", "Evadir ban", "Cuenta compartida");
                return CompletableFuture.completedFuture(
                    sugerencias.stream()
                        .filter(s -> s.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList())
                );
            }
            return CompletableFuture.completedFuture(List.of());
        }
    }

    // ===== /AYUDA =====
    public class HelpCommand implements SimpleCommand {
        /**
         * Follows the same order as /report but with no target: the whole argument list becomes
         * the reason. Console sources are ignored here too.
         */
        @Override
        public void execute(SimpleCommand.Invocation invocation) {
            if (!(invocation.source() instanceof Player)) return;
            Player player = (Player) invocation.source();
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();

            // Cooldown para ayuda
            if (helpCooldown.containsKey(uuid) && helpCooldown.get(uuid) > now) {
                // Rounds up the same way as /report, so 30,200 ms left shows as 31 seconds.
                long secondsLeft = (helpCooldown.get(uuid) - now) / 1000 + 1;
                player.sendMessage(getMessage("help.cooldown", secondsLeft));
                return;
            }

            String[] args = invocation.arguments();
            // Any single word is enough. Only an empty invocation shows the usage message, and it
            // does not start a cooldown.
            if (args.length < 1) {
                player.sendMessage(getMessage("help.usage"));
                return;
            }

            // Arguments are rejoined with single spaces, so "/ayuda my friend cannot join" gives
            // "my friend cannot join".
            String motivo = String.join(" ", args);
            String serverName = player.getCurrentServer()
                    .map(s -> s.getServerInfo().getName())
                    .orElse("Desconocido");

            // Guardar cooldown antes de enviar los avisos
            helpCooldown.put(uuid, now + COOLDOWN_MILLIS);
            
            String discordMessage = getPlainMessage("discord.help.field.player") + " " + player.getUsername() + "\n" +
                                   getPlainMessage("discord.help.field.reason") + " " + motivo + "\n" +
                                   getPlainMessage("discord.help.field.server") + " " + serverName;
            
            logger.info("[AYUDA] " + discordMessage);
            // "HELP" selects the help title and embed color in sendToDiscord.
            sendToDiscord(discordMessage, "HELP");
            
            notifyStaffHelp(player, motivo, serverName);
            player.sendMessage(getMessage("help.success", motivo));
        }

        @Override
        public CompletableFuture<List<String>> suggestAsync(SimpleCommand.Invocation invocation) {
            String[] args = invocation.arguments();
            // Only the first position gets suggestions, each a full sentence matched by prefix on
            // its lowercased text. Typing "nec" offers the three sentences that start with
            // "Necesito".
            if (args.length == 1) {
                String partial = args[0].toLowerCase();
                List<String> sugerencias = List.of(
                    "Necesito ayuda con un jugador que me está molestando",
                    "Hay un bug en el servidor, no puedo romper bloques",
                    "Mi amigo no puede entrar al servidor",
                    "Necesito un staff urgentemente",
                    "Tengo una duda sobre las reglas",
                    "Quiero reportar un error del servidor",
                    "Necesito ayuda con un comando",
                    "Hay un problema con mi rango/permisos"
                );
                return CompletableFuture.completedFuture(
                    sugerencias.stream()
                        .filter(s -> s.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList())
                );
            }
            return CompletableFuture.completedFuture(List.of());
        }
    }

    // ===== /REPORTADMIN =====
    public class ReportAdminCommand implements SimpleCommand {
        /**
         * Players need report.admin. Any other source, such as the console, is accepted without a
         * check and gets fixed English replies. The only subcommand is "reload", matched ignoring
         * case, and any further arguments are ignored.
         */
        @Override
        public void execute(SimpleCommand.Invocation invocation) {
            if (invocation.source() instanceof Player) {
                Player player = (Player) invocation.source();
                if (!player.hasPermission("report.admin")) {
                    player.sendMessage(getMessage("admin.noperm"));
                    return;
                }

                String[] args = invocation.arguments();
                if (args.length == 0) {
                    player.sendMessage(getMessage("admin.usage"));
                    return;
                }

                if (args[0].equalsIgnoreCase("reload")) {
                    reloadConfig();
                    
                    // The status is computed after reloadConfig, so it reflects the value just
                    // read. It checks only for the placeholder marker.
                    String webhookStatus = webhookUrl.contains("PON_AQUI") ? 
                        getPlainMessage("webhook.notconfigured") : 
                        getPlainMessage("webhook.configured");
                    
                    player.sendMessage(getMessage("admin.reload.success", webhookStatus));
                    
                    // Every other online admin is told who reloaded. The issuing player is skipped
                    // because they already got the success message.
                    for (Player p : server.getAllPlayers()) {
                        if (p.hasPermission("report.admin") && !p.equals(player)) {
                            p.sendMessage(getMessage("admin.reload.notify", player.getUsername()));
                        }
                    }
                    return;
                }

                player.sendMessage(getMessage("admin.invalid"));
            } else if (invocation.source() instanceof CommandSource) {
                // Replies here are built with Component.text from fixed strings that contain
                // section-sign color codes, not from the message table, so the lang setting does
                // not apply.
                CommandSource console = invocation.source();
                String[] args = invocation.arguments();
                
                if (args.length == 0) {
                    console.sendMessage(Component.text("§cUsage: /reportadmin reload"));
                    return;
                }
                
                if (args[0].equalsIgnoreCase("reload")) {
                    reloadConfig();
                    console.sendMessage(Component.text("§aConfiguration reloaded successfully!"));
                } else {
                    console.sendMessage(Component.text("§cInvalid subcommand. Use: reload"));
                }
            }
        }

        /**
         * Offers "reload" for any case-insensitive prefix of it, including an empty first
         * argument. Nothing is suggested after the first position.
         */
        @Override
        public CompletableFuture<List<String>> suggestAsync(SimpleCommand.Invocation invocation) {
            String[] args = invocation.arguments();
            if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
                return CompletableFuture.completedFuture(List.of("reload"));
            }
            return CompletableFuture.completedFuture(List.of());
        }
    }

    // ===== AVISO A STAFF - REPORTES =====
    private void notifyStaff(Player reporter, Player target, String motivo, String serverName, String targetServerName) {
        // For each online player with report.admin, sends a framed block of chat lines, then
        // either a clickable button or an offline notice, and finally an on-screen title. The
        // reporter also receives this if they hold the permission.
        for (Player staff : server.getAllPlayers()) {
            if (staff.hasPermission("report.admin")) {
                
                // The target's current server is looked up again for each staff member. If the
                // target has left since the report was filed, the offline notice replaces the
                // button.
                Optional<RegisteredServer> targetServer = target.getCurrentServer()
                        .map(s -> s.getServer());
                
                boolean canConnect = targetServer.isPresent();
                
                // The table strings used here have no tags, so they are wrapped with explicit
                // colors instead of being parsed.
                Component header = Component.text(Messages.get("staff.report.header", lang), NamedTextColor.DARK_GRAY);
                Component titlePart = Component.text(Messages.get("staff.report.title", lang), NamedTextColor.GOLD, TextDecoration.BOLD);
                Component reporterLine = Component.text(Messages.get("staff.report.reporter", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(reporter.getUsername(), NamedTextColor.YELLOW));
                Component targetLine = Component.text(Messages.get("staff.report.target", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(target.getUsername(), NamedTextColor.YELLOW));
                Component reasonLine = Component.text(Messages.get("staff.report.reason", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(motivo, NamedTextColor.YELLOW));
                Component serverLine = Component.text(Messages.get("staff.report.server", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(serverName, NamedTextColor.YELLOW));
                
                staff.sendMessage(header);
                staff.sendMessage(Component.text("📋 ", NamedTextColor.GOLD).append(titlePart));
                staff.sendMessage(Component.empty());
                staff.sendMessage(reporterLine);
                staff.sendMessage(targetLine);
                staff.sendMessage(reasonLine);
                staff.sendMessage(serverLine);
                staff.sendMessage(Component.empty());

                if (canConnect) {
                    // The click makes the staff client run "/server <name>", using the server name
                    // captured in execute rather than the server just looked up.
                    Component teleportButton = Component.text(Messages.get("staff.report.button", lang), NamedTextColor.GREEN, TextDecoration.BOLD)
                        .hoverEvent(HoverEvent.showText(
                            Component.text(Messages.get("staff.report.button.hover", lang, target.getUsername()), NamedTextColor.GRAY)
                        ))
                        .clickEvent(ClickEvent.runCommand("/server " + targetServerName));
                    
                    staff.sendMessage(teleportButton);
                } else {
                    staff.sendMessage(Component.text(Messages.get("staff.report.offline", lang), NamedTextColor.RED));
                }
                
                staff.sendMessage(header);
                
                // The title fades in over 500 ms, stays 3 s and fades out over 500 ms. The
                // subtitle gets the target as {0} and the reporter as {1}, matching "{0} reported
                // by {1}".
                staff.showTitle(Title.title(
                    miniMessage.deserialize(Messages.get("staff.report.title.title", lang)),
                    miniMessage.deserialize(Messages.get("staff.report.title.subtitle", lang, target.getUsername(), reporter.getUsername())),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))
                ));
            }
        }
    }

    // ===== AVISO A STAFF - AYUDA =====
    private void notifyStaffHelp(Player player, String motivo, String serverName) {
        // Uses the same layout and loop as notifyStaff, with the requester as both the subject and
        // the destination of the button.
        for (Player staff : server.getAllPlayers()) {
            if (staff.hasPermission("report.admin")) {
                
                // Whether the requester is currently on a backend decides between the button and
                // the offline notice.
                Optional<RegisteredServer> playerServer = player.getCurrentServer()
                        .map(s -> s.getServer());
                
                boolean canConnect = playerServer.isPresent();
                
                Component header = Component.text(Messages.get("staff.help.header", lang), NamedTextColor.DARK_GRAY);
                Component titlePart = Component.text(Messages.get("staff.help.title", lang), NamedTextColor.AQUA, TextDecoration.BOLD);
                Component playerLine = Component.text(Messages.get("staff.help.player", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(player.getUsername(), NamedTextColor.YELLOW));
                Component reasonLine = Component.text(Messages.get("staff.help.reason", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(motivo, NamedTextColor.YELLOW));
                Component serverLine = Component.text(Messages.get("staff.help.server", lang) + " ", NamedTextColor.GRAY)
                        .append(Component.text(serverName, NamedTextColor.YELLOW));
                
                staff.sendMessage(header);
                staff.sendMessage(Component.text("🆘 ", NamedTextColor.AQUA).append(titlePart));
                staff.sendMessage(Component.empty());
                staff.sendMessage(playerLine);
                staff.sendMessage(reasonLine);
                staff.sendMessage(serverLine);
                staff.sendMessage(Component.empty());

                if (canConnect) {
                    Component teleportButton = Component.text(Messages.get("staff.help.button", lang), NamedTextColor.GREEN, TextDecoration.BOLD)
                        .hoverEvent(HoverEvent.showText(
                            Component.text(Messages.get("staff.help.button.hover", lang, player.getUsername()), NamedTextColor.GRAY)
                        ))
                        .clickEvent(ClickEvent.runCommand("/server " + serverName));
                    
                    staff.sendMessage(teleportButton);
                } else {
                    staff.sendMessage(Component.text(Messages.get("staff.help.offline", lang), NamedTextColor.RED));
                }
                
                staff.sendMessage(header);
                
                // The only placeholder is {0}, filled with the requester's username.
                staff.showTitle(Title.title(
                    miniMessage.deserialize(Messages.get("staff.help.title.title", lang)),
                    miniMessage.deserialize(Messages.get("staff.help.title.subtitle", lang, player.getUsername())),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))
                ));
            }
        }
    }

    // ===== DISCORD =====
    private void sendToDiscord(String message, String type) {
        // Builds a single-embed webhook payload by string concatenation and sends it with a
        // blocking POST. Every exception, including a malformed URL or a network error, is caught
        // and logged, so callers never see a failure.
        try {
            // Both an unset URL and the default placeholder stop here, before any connection is
            // opened.
            if (webhookUrl.isEmpty() || webhookUrl.contains("PON_AQUI")) {
                logger.warn("Webhook not configured.");
                return;
            }

            URL url = new URL(webhookUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);

            // Backslashes are escaped first, so the backslashes added for quotes and newlines are
            // not doubled. For example, a\b"c becomes a\\b\"c, and each newline becomes the two
            // characters \n inside the JSON string.
            String safeMessage = message.replace("\\", "\\\\")
                                       .replace("\"", "\\\"")
                                       .replace("\n", "\\n");

            String title;
            // Discord takes the embed color as one decimal integer.
            int color;
            
            // The type match ignores case. The callers pass "REPORT" and "HELP", and any other
            // value gets a fixed English title and a third color.
            if (type.equalsIgnoreCase("REPORT")) {
                title = getPlainMessage("discord.report.title");
                color = 16711680; // Rojo
            } else if (type.equalsIgnoreCase("HELP")) {
                title = getPlainMessage("discord.help.title");
                color = 43775; // Azul
            } else {
                title = "📋 NOTIFICATION";
                color = 16776960; // Amarillo
            }
            
            // "content": null leaves the message body empty so only the embed is shown. An empty
            // attachments array completes the payload.
            String json = "{"
                    + "\"content\": null,"
                    + "\"embeds\": ["
                    + "{"
                    + "\"title\": \"" + title + "\","
                    + "\"description\": \"" + safeMessage + "\","
                    + "\"color\": " + color
                    + "}],"
                    + "\"attachments\": []"
                    + "}";

            // Writing the body and closing the stream sends the request, and the response is read
            // only afterwards.
            try (OutputStream os = con.getOutputStream()) {
                os.write(json.getBytes("utf-8"));
            }

            int responseCode = con.getResponseCode();
            // Only 204 No Content counts as success. Any other status, even 200, is logged as an
            // error together with the body read from the error stream.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                logger.info("Message sent to Discord.");
            } else {
                logger.error("Discord HTTP error: " + responseCode);
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getErrorStream()))) {
                    // The response lines are concatenated without separators into one log entry.
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    logger.error("Response: " + response);
                }
            }
        } catch (Exception e) {
            logger.error("Error sending to Discord", e);
        }
    }
}
