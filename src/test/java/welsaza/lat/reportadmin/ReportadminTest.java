/*
 * Starts the Reportadmin plug-in inside the standin Proxy, with a loopback HTTP server standing in
 * for Discord, then types commands as players or the console. Each test checks three things: what
 * each source received, the JSON bodies POSTed to the fake webhook, and the log text printed to
 * System.err. Before each test the config file is deleted, and start writes the language and
 * webhook before the proxy starts. The Discord server lives for the whole class, so its list of
 * bodies is cleared before each test.
 */
package welsaza.lat.reportadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.DiscordWebhook;
import standin.Proxy;

// Arranca el plug-in como lo hace el proxy (Guice, ProxyInitializeEvent) y lee lo que reciben jugadores y Discord
class ReportadminTest {
    private static final Path CONFIG = Path.of("plugins/Reportadmin/config.yml");
    /**
     * Each entry is NAME[:SERVER[:PERMISSION...]]. Carl has no server. "Mod2::report.admin" splits
     * into ["Mod2", "", "report.admin"], so Mod2 has an empty server and still holds report.admin.
     */
    private static final String[] PLAYERS = {"Alice:lobby", "Bob:survival", "Carl", "Mod:lobby:report.admin", "Mod2::report.admin"};
    /**
     * Static so that one server is shared by every test. Only paths under /api/webhooks/ are
     * answered with 204 and recorded.
     */
    private static DiscordWebhook discord;
    private static String webhook;
    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
     * empty log buffer.
     */
    private final ByteArrayOutputStream logs = new ByteArrayOutputStream();
    /**
     * Saved when the instance is built, so restoreLogs can put back the real stream that was
     * replaced in captureLogs.
     */
    private final PrintStream stderr = System.err;

    @BeforeAll
    static void startDiscord() throws Exception {
        // Port 0 lets the system pick a free port. The actual port is read back when building the
        // webhook URL.
        discord = new DiscordWebhook(0);
        webhook = "http://127.0.0.1:" + discord.http.getAddress().getPort() + "/api/webhooks/1/test";
    }

    @AfterAll
    static void stopDiscord() {
        // A delay of 0 stops the server without waiting for open exchanges.
        discord.http.stop(0);
    }

    @BeforeEach
    void captureLogs() throws Exception {
        // The default-config test needs the file to be absent. The other tests need it to hold
        // only what start writes.
        Files.deleteIfExists(CONFIG);
        discord.bodies.clear();
        // Autoflush makes printed log text visible in the buffer by the time the assertions read
        // it.
        System.setErr(new PrintStream(logs, true));
    }

    @AfterEach
    void restoreLogs() {
        System.setErr(stderr);
    }

    private Proxy start(String lang, String url) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "lang: \"" + lang + "\"\nwebhook: \"" + url + "\"\n");
        // A new Proxy per test gives an empty command map, empty player inboxes and a freshly
        // injected plug-in.
        Proxy proxy = new Proxy(PLAYERS);
        proxy.start();
        return proxy;
    }

    private static String said(Proxy proxy, String name) {
        // Joins every line received so that contains checks can span several messages. Player keys
        // are lowercase, and a name not in PLAYERS gets null from the map and throws.
        return String.join("\n", name.equals("console") ? proxy.console.received : proxy.players.get(name.toLowerCase()).received);
    }

    @Test
    void startWritesDefaultConfigAndRegistersCommands() throws Exception {
        Proxy proxy = new Proxy(PLAYERS);
        proxy.start();
        String config = Files.readString(CONFIG);
        // With no config present, start writes English and the placeholder webhook.
        assertTrue(config.contains("lang: \"en\"") && config.contains("webhook: \"PON_AQUI_TU_WEBHOOK\""), config);
        assertEquals(Set.of("report", "ayuda", "reportadmin"), proxy.commands.keySet());
        assertTrue(logs.toString().contains("Reportadmin v3.3 iniciado correctamente! Idioma: English"), logs.toString());
    }

    @Test
    void reportAlertsEveryAdminOnlyAndDiscord() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Alice /report Bob hacking with fly");
        // Mod2 gets the alert even though it is on no server, so delivery depends on report.admin
        // alone.
        for (String admin : List.of("Mod", "Mod2")) {
            String staff = said(proxy, admin);
            // The click target is Bob's server (survival), not the reporter's lobby.
            assertTrue(staff.contains("NEW REPORT") && staff.contains("Reporter: <yellow>Alice")
                    && staff.contains("Player: <yellow>Bob") && staff.contains("Reason: <yellow>hacking with fly")
                    && staff.contains("Server: <yellow>lobby") && staff.contains("<click:run_command:'/server survival'>")
                    && staff.contains("title: <gold>📋 New Report / <yellow>Bob <gray>reported by <yellow>Alice"), staff);
        }
        assertTrue(said(proxy, "Alice").contains("Report sent successfully!"));
        // Alice and Carl lack report.admin, so neither the reporter nor a bystander sees the staff
        // alert.
        assertFalse(said(proxy, "Alice").contains("NEW REPORT") || said(proxy, "Carl").contains("NEW REPORT"));
        assertEquals(1, discord.bodies.size());
        String body = discord.bodies.get(0);
        // The \\n in the Java string is a JSON-escaped newline between the embed's lines.
        assertTrue(body.contains("\"color\": 16711680") && body.contains("🚨 NEW REPORT")
                && body.contains("Reporter: Alice\\nPlayer: Bob\\nReason: hacking with fly\\nServer: lobby\\nTarget's server: survival"), body);
        assertTrue(logs.toString().contains("Message sent to Discord."), logs.toString());
    }

    @Test
    void helpAlertsAdminsAndDiscord() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Bob /ayuda a bug in my base");
        String staff = said(proxy, "Mod");
        assertTrue(staff.contains("HELP REQUEST") && staff.contains("Player: <yellow>Bob")
                && staff.contains("Reason: <yellow>a bug in my base") && staff.contains("<click:run_command:'/server survival'>")
                && staff.contains("title: <aqua>🆘 Help requested / <yellow>Bob <gray>needs help"), staff);
        assertFalse(said(proxy, "Alice").contains("HELP REQUEST"));
        assertTrue(said(proxy, "Bob").contains("Request sent successfully!"));
        String body = discord.bodies.get(0);
        // A help request uses a different embed colour from a report, and its server is Bob's own.
        assertTrue(body.contains("\"color\": 43775") && body.contains("Player: Bob\\nReason: a bug in my base\\nServer: survival"), body);
    }

    @Test
    void reloadReadsEditedConfigAndTellsOtherAdmins() throws Exception {
        // The placeholder counts as no webhook, so the first reload reports it as not configured.
        Proxy proxy = start("en", "PON_AQUI_TU_WEBHOOK");
        proxy.type("Mod /reportadmin reload");
        assertTrue(said(proxy, "Mod").contains("Webhook: Not configured"), said(proxy, "Mod"));
        // Rewrites the file between reloads. The second reload must pick up both the Spanish
        // language and the real webhook.
        Files.writeString(CONFIG, "lang: \"es\"\nwebhook: \"" + webhook + "\"\n");
        // Upper-case RELOAD is still accepted as the subcommand.
        proxy.type("Mod /reportadmin RELOAD");
        assertTrue(said(proxy, "Mod").contains("Configuración recargada correctamente!</bold><br><gray>• Webhook: Configurado"), said(proxy, "Mod"));
        assertTrue(said(proxy, "Mod2").contains("El administrador <gold>Mod <yellow>ha recargado Reportadmin."), said(proxy, "Mod2"));
        // The admin who reloads is not told their own reload, and players without the permission
        // get nothing.
        assertFalse(said(proxy, "Mod").contains("recargado Reportadmin") || said(proxy, "Alice").contains("Reportadmin"));
        proxy.type("Bob /ayuda lag");
        // No report reached Discord before the reload, so this single body proves the reloaded
        // webhook is used.
        assertEquals(1, discord.bodies.size());
    }

    @Test
    void tabCompletesNamesReasonsAndReload() throws Exception {
        Proxy proxy = start("en", webhook);
        // The prefix "m" matches Mod and Mod2 regardless of case. Each suggestion list lands in
        // Alice's inbox as one "tab: [...]" line.
        proxy.type("Alice tab /report m");
        proxy.type("Alice tab /report Bob ai");
        proxy.type("Alice tab /report Bob AimBot x");
        proxy.type("Alice tab /ayuda hay");
        proxy.type("Alice tab /ayuda Hay un");
        proxy.type("Alice tab /reportadmin R");
        proxy.type("Alice tab /reportadmin x");
        // The whole inbox is compared, so both the order and the count of the seven lines matter.
        assertEquals(List.of("tab: [Mod, Mod2]", "tab: [AimBot]", "tab: []", "tab: [Hay un bug en el servidor, no puedo romper bloques, Hay un problema con mi rango/permisos]",
                "tab: []", "tab: [reload]", "tab: []"), proxy.players.get("alice").received);
    }

    @Test
    void spanishTurnsMessagesAndDiscordSpanish() throws Exception {
        Proxy proxy = start("es", webhook);
        proxy.type("Alice /report Bob spam");
        // Carl has no server, so the help alert says he is offline and Discord shows the server as
        // Desconocido.
        proxy.type("Carl /ayuda hola");
        String staff = said(proxy, "Mod");
        assertTrue(staff.contains("NUEVO REPORTE") && staff.contains("Reporta: <yellow>Alice") && staff.contains("CLICK AQUÍ PARA IR AL SERVIDOR")
                && staff.contains("reportado por") && staff.contains("SOLICITUD DE AYUDA") && staff.contains("El jugador ya no está en línea"), staff);
        assertTrue(said(proxy, "Alice").contains("¡Reporte enviado correctamente!"));
        assertTrue(said(proxy, "Carl").contains("¡Solicitud enviada correctamente!"));
        assertTrue(discord.bodies.get(0).contains("🚨 NUEVO REPORTE") && discord.bodies.get(0).contains("Servidor del reportado: survival"));
        assertTrue(discord.bodies.get(1).contains("🆘 SOLICITUD DE AYUDA") && discord.bodies.get(1).contains("Jugador: Carl\\nMotivo: hola\\nServidor: Desconocido"));
        assertTrue(logs.toString().contains("Idioma: Español"));
    }

    @Test
    void discordErrorIsLoggedWithBodyAndPlayerStillAnswered() throws Exception {
        // Changing the path makes the fake server answer 404 with a JSON message. The plug-in must
        // log both the status and the response body.
        Proxy proxy = start("en", webhook.replace("/api/webhooks/", "/api/other/"));
        proxy.type("Alice /report Bob x-ray");
        assertTrue(logs.toString().contains("Discord HTTP error: 404")
                && logs.toString().contains("Response: {\"message\": \"No webhook at this path\"}"), logs.toString());
        assertTrue(said(proxy, "Alice").contains("Report sent successfully!"));
        // The 404 branch never records a body.
        assertTrue(discord.bodies.isEmpty());
    }

    @Test
    void cooldownRefusesSecondRequestOfSamePlayerOnly() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Alice /report Bob fly");
        proxy.type("Alice /report Bob fly again");
        proxy.type("Alice /ayuda help");
        proxy.type("Alice /ayuda help again");
        // Bob's report goes through even though Alice is in cooldown, so cooldowns are kept per
        // player.
        proxy.type("Bob /report Alice spam");
        assertTrue(said(proxy, "Alice").contains("You must wait <yellow>60 <gray>second(s) before reporting again."), said(proxy, "Alice"));
        assertTrue(said(proxy, "Alice").contains("You must wait <yellow>60 <gray>second(s) before asking for help again."), said(proxy, "Alice"));
        assertTrue(said(proxy, "Bob").contains("Report sent successfully!"));
        // Three bodies: Alice's first report, Alice's first help request and Bob's report. Both
        // repeats were refused.
        assertEquals(3, discord.bodies.size());
    }

    @Test
    void wrongReportsAreRefused() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Alice /report Bob");
        proxy.type("Alice /ayuda");
        proxy.type("Alice /report Zed cheating");
        // A report from the console is dropped with no reply, no alert and no Discord post.
        proxy.type("console /report Bob cheating");
        // MiniMessage serialisation escapes literal angle brackets as \<, which the Java string
        // writes as \\<.
        assertEquals(List.of("<red>❌ Correct usage: <gold>/report \\<player> \\<reason>", "<red>❌ Correct usage: <gold>/ayuda \\<reason>",
                "<red>❌ <bold>Player not found!</bold><br><gray>The player <yellow>Zed <gray>is not currently online."),
                proxy.players.get("alice").received);
        assertTrue(proxy.console.received.isEmpty() && said(proxy, "Mod").isEmpty() && discord.bodies.isEmpty());
    }

    @Test
    void targetWithNoServerGetsOfflineLineAndNoClick() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Alice /report Carl griefing");
        assertTrue(said(proxy, "Mod").contains("The reported player is no longer online"));
        assertFalse(said(proxy, "Mod").contains("click:"));
        // The unknown-server text is Desconocido even with lang set to en.
        assertTrue(discord.bodies.get(0).contains("Target's server: Desconocido"));
    }

    @Test
    void reportadminRefusesAndExplains() throws Exception {
        Proxy proxy = start("en", webhook);
        proxy.type("Alice /reportadmin reload");
        proxy.type("Mod /reportadmin");
        proxy.type("Mod /reportadmin foo");
        proxy.type("console /reportadmin");
        proxy.type("console /reportadmin reload");
        proxy.type("console /reportadmin foo");
        assertEquals(List.of("<red>❌ You don't have permission to use this command."), proxy.players.get("alice").received);
        assertEquals(List.of("<red>❌ Correct usage: <gold>/reportadmin reload", "<red>❌ Invalid subcommand.<br><gray>Use: <gold>/reportadmin reload"),
                proxy.players.get("mod").received);
        // The console gets plain § colour-coded text instead of MiniMessage markup.
        assertEquals(List.of("§cUsage: /reportadmin reload", "§aConfiguration reloaded successfully!", "§cInvalid subcommand. Use: reload"),
                proxy.console.received);
        // The reload log line is in Spanish even though lang is en.
        assertTrue(logs.toString().contains("Configuración recargada!"));
        // Mod2 hears nothing, including about the console's reload.
        assertTrue(said(proxy, "Mod2").isEmpty());
    }

    @Test
    void placeholderWebhookSendsNothing() throws Exception {
        Proxy proxy = start("en", "PON_AQUI_TU_WEBHOOK");
        proxy.type("Alice /report Bob spam");
        // With the placeholder, the plug-in logs that the webhook is missing and skips the HTTP
        // call, but the reporter is still told the report was sent.
        assertTrue(logs.toString().contains("Webhook not configured."), logs.toString());
        assertTrue(discord.bodies.isEmpty());
        assertTrue(said(proxy, "Alice").contains("Report sent successfully!"));
    }
}
