/*
 * Runs the plug-in end to end through ServerConsole. Each test deletes config.yml and groups.yml,
 * sends standard output into a buffer, starts a server with the chosen outside plug-ins, feeds it
 * console lines and compares everything printed since the previous call. Messages sent to a player
 * print with the player's name in brackets, and chat lines print bare, both into the same buffer.
 * So each expected string gives them in the order they happen.
 */
package de.zaltevia.chatmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.ServerConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the plug-in does, run through the stand-in server console as a server owner would. */
class ChatManagerTest {

    /**
     * Relative to the working directory; the tests read the plug-in's config.yml and groups.yml
     * from here after start.
     */
    private static final Path FOLDER = Path.of("plugins", "ChatManager");
    /**
     * Start of every plug-in message to a player or the console, as it appears in the printed
     * output.
     */
    private static final String PREFIX = "§8[§6ChatManager§8] ";
    /**
     * Kept so restoreOut can put the real standard output back after each test.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ServerConsole console;

    @BeforeEach
    void clearDataFolder() throws IOException {
        // Created first so write can place files before the plug-in has ever run.
        Files.createDirectories(FOLDER);
        Files.deleteIfExists(FOLDER.resolve("config.yml"));
        Files.deleteIfExists(FOLDER.resolve("groups.yml"));
        // Autoflush and UTF-8 on both sides, so the section signs and arrow characters come back
        // unchanged from out.toString.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(stdout);
    }

    /** Starts a server with these outside plug-ins and gives what it printed. */
    private String start(String... plugins) throws ReflectiveOperationException {
        // Each call builds a whole new server, so a second start within one test begins with fresh
        // players and plug-ins but reuses the files the first one wrote.
        console = new ServerConsole(plugins);
        return run();
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) {
        for(String line : lines) {
            console.run(line);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // Clearing the buffer makes the next run return only its own output.
        out.reset();
        return printed;
    }

    private static void write(String file, String text) throws IOException {
        Files.writeString(FOLDER.resolve(file), text);
    }

    /** Writes the shipped config.yml with one setting changed, before the server starts. */
    private void config(String setting, String changed) throws IOException {
        // Reads the config.yml packaged on the class path. If the setting text does not appear
        // verbatim, replace changes nothing and the shipped file is written as is.
        String shipped = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        write("config.yml", shipped.replace(setting, changed));
    }

    @Test
    void enableSavesConfigAndDefaultPrefix() throws Exception {
        assertTrue(start("LuckPerms").contains("§bVersion 1.0 von Zaltevia wurde geladen."));
        assertTrue(Files.exists(FOLDER.resolve("config.yml")));
        // A missing groups.yml gets the default group with prefix '&7' + group name + ' %player%:
        // '; the vip test shows the same pattern for a group created later.
        assertEquals("default:\n  prefix: '&7default %player%: '\n  suffix: ''\n", Files.readString(FOLDER.resolve("groups.yml")));
    }

    @Test
    void withoutLuckPermsOneRetryThenDisabledOrEnabled() throws Exception {
        start();
        // Nineteen ticks after enabling print nothing, and the twentieth gives the deactivation
        // message, so the single retry falls 20 ticks after startup.
        assertEquals("", run("tick 19"));
        assertEquals("§8[§6ChatManager§8] §cThe plugin \"LuckPerms\" was not found. ChatManager has been deactivated.\n"
                + "[ChatManager] Disabling ChatManager\n", run("tick"));
        start();
        // Loading LuckPerms before the twentieth tick lets that retry succeed instead.
        assertTrue(run("load LuckPerms", "tick 20").contains("wurde geladen."));
    }

    @Test
    void chatLineHasPrefixAndSuffixFilledIn() throws Exception {
        write("groups.yml", "default:\n  prefix: '&c%player% >> '\n  suffix: ' << -> <-%n'\n");
        start("LuckPerms");
        // Worked example: '&c%player% >> ' becomes §cSteve », and the suffix turns into « ➡ ⬅ plus
        // a line break from %n, hence the doubled newline. The 100% in the message survives the
        // String.format in ServerConsole.
        assertEquals("§cSteve » 100% sure « ➡ ⬅\n\n", run("player Steve", "chat Steve 100% sure"));
    }

    @Test
    void secondMessageInsideCooldownIsCancelledUnlessBypassed() throws Exception {
        start("LuckPerms");
        // The second line inside the cooldown is cancelled: only Steve gets the warning and no
        // chat line is printed for two.
        assertEquals("§7default Steve: one\n[Steve] " + PREFIX + "§cPlease wait a moment before you write again.\n",
                run("player Steve", "chat Steve one", "chat Steve two"));
        assertEquals("§7default Alex: one\n§7default Alex: two\n",
                run("player Alex default chatmanager.bypass", "chat Alex one", "chat Alex two"));
    }

    @Test
    void capitalsAreCancelledButShortMessagesPass() throws Exception {
        start("LuckPerms");
        // Alex holds chatmanager.bypass yet HELLO YOU is still cancelled, so the bypass does not
        // skip the capital check; OK then passes.
        assertEquals("[Alex] " + PREFIX + "§cPlease do not write so many capital letters.\n§7default Alex: OK\n",
                run("player Alex default chatmanager.bypass", "chat Alex HELLO YOU", "chat Alex OK"));
    }

    @Test
    void onlinePlayerNameIsHighlighted() throws Exception {
        start("LuckPerms");
        // Alex is online and gets §b, and the text goes back to the prefix colour §7 before the
        // comma. Bob is not online and stays plain, and Steve needs highlight.player for any of
        // this.
        assertEquals("§7default Steve: hi §bAlex§7, Bob?!\n",
                run("player Alex", "player Steve default highlight.player", "chat Steve hi Alex, Bob?!"));
    }

    @Test
    void messageEndIsAddedUnlessLastCharacterIsBlacklisted() throws Exception {
        config("message-end-allow: false", "message-end-allow: true");
        start("LuckPerms");
        // With message-end-allow on, hello gets a full stop, while hello! keeps its own last
        // character.
        assertEquals("§7default Alex: hello.\n§7default Alex: hello!\n",
                run("player Alex default chatmanager.bypass", "chat Alex hello", "chat Alex hello!"));
    }

    @Test
    void colourCodesNeedTheirPermission() throws Exception {
        start("LuckPerms");
        // chat.color.* translates every code, while chat.color.a translates only &a and leaves &l
        // as typed.
        assertEquals("§7default Steve: §aHi §lyou\n§7default Alex: §aHi &lyou\n",
                run("player Steve default chat.color.*", "player Alex default chat.color.a", "chat Steve &aHi &lyou", "chat Alex &aHi &lyou"));
    }

    @Test
    void newLuckPermsGroupGetsDefaultPrefixAtOnce() throws Exception {
        start("LuckPerms");
        // The group is created as VIP but stored lower-case, and groups.yml gets its entry at once
        // without a reload.
        run("group VIP");
        assertTrue(Files.readString(FOLDER.resolve("groups.yml")).contains("vip:\n  prefix: '&7vip %player%: '\n"));
        assertEquals("§7vip Steve: hi\n", run("player Steve vip", "chat Steve hi"));
    }

    @Test
    void reloadReadsBothFilesAgainAndNeedsPermission() throws Exception {
        start("LuckPerms");
        // Steve has no permissions and Alex has only chatmanager.reload.
        run("player Steve", "player Alex default chatmanager.reload");
        write("groups.yml", "default:\n  prefix: '&e%player% > '\n  suffix: ''\n");
        Path config = FOLDER.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("language: en", "language: de"));
        assertEquals("[Steve] " + PREFIX + "§cYou do not have permission to do this.\n", run("command Steve chatmanager reload"));
        assertEquals("[Alex] " + PREFIX + "§cUsage: /chatmanager reload\n", run("command Alex chatmanager help"));
        // The German reply shows that the language switched in config.yml before the reload
        // already applies to it.
        assertEquals("[Alex] " + PREFIX + "§aconfig.yml und groups.yml wurden neu geladen.\n", run("command Alex chatmanager reload"));
        assertEquals("§eSteve > hi\n", run("chat Steve hi"));
        // Tab results print as Java lists: re completes to reload, and x gives an empty list.
        assertEquals("[reload]\n[]\n", run("tab Alex chatmanager re", "tab Alex chatmanager x"));
    }

    @Test
    void placeholdersAreFilledInOncePlaceholderApiIsFound() throws Exception {
        write("groups.yml", "default:\n  prefix: '%player_name%: '\n  suffix: ''\n");
        start("LuckPerms");
        // Without PlaceholderAPI the placeholder stays literal; bypass keeps the cooldown from
        // cancelling the second hi below.
        assertEquals("%player_name%: hi\n", run("player Steve default chatmanager.bypass", "chat Steve hi"));
        assertEquals("Steve: hi\n", run("load PlaceholderAPI", "tick 20", "chat Steve hi"));
        // Present from startup, PlaceholderAPI fills the placeholder without waiting for ticks.
        start("LuckPerms", "PlaceholderAPI");
        assertEquals("Steve: hi\n", run("player Steve", "chat Steve hi"));
    }

    @Test
    void messagesComeInTheChosenLanguage() throws Exception {
        config("language: en", "language: de");
        start("LuckPerms");
        // The console sender sends the bare command with no arguments, so it gets the usage text
        // in German.
        assertEquals(PREFIX + "§cBenutzung: /chatmanager reload\n", run("command console chatmanager"));
    }

    @Test
    void updateCheckAsksTheUpdateAddressAndGoesOnWhenItFails() throws Exception {
        // Port 0 picks a free local port, and this socket takes the place of the HTTPS proxy.
        try(ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try(Socket socket = proxy.accept()) {
                    // Only the first request line is read before the socket closes, so the update
                    // check fails and startup still has to finish.
                    return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertTrue(start("LuckPerms").contains("wurde geladen."));
            // The update check's request arrives as a proxy CONNECT line to the update host; the
            // test waits at most ten seconds for it.
            assertEquals("CONNECT api.spigotmc.org:443 HTTP/1.1", request.get(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit this test's proxy
            // port.
            System.setProperty("https.proxyPort", "9");
        }
    }
}
