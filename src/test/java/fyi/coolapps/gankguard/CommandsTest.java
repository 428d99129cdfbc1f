/*
 * Drives the /gankguard command on a scripted server to check several things: staff-only state and
 * info output, the edits made by protect, pardon and unshield, kill-log order and its survival
 * across a restart, world-list edits written into config.yml, and tab completion. Each Run is
 * built on a temporary folder, with config overrides given as key/value pairs.
 */
package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @Test
    void staffSeeTheStateAndAPlayersRecordsOthersAreRefused(@TempDir Path dir) throws Exception {
        // With no ordinary protection, kills land at once; with harassment.kills at 2, the second
        // kill counts as harassment.
        try (Run run = new Run(dir, "protection.seconds", 0, "harassment.kills", 2)) {
            // Setting alice's protection to 0 clears what her respawn gave her, so the second kill
            // lands.
            run.lines("join mod op", "join bob", "join alice", "kill bob alice", "respawn alice",
                    "gankguard protect alice 0", "kill bob alice");
            assertTrue(run.lines("as bob gankguard").contains("[bob] You may not use this command."));
            String state = run.lines("as mod gankguard");
            // The two kills leave exactly one shield and one PvP block on the server.
            assertTrue(state.contains("[mod] GankGuard v0.1.1 - Free") && state.contains("Shields: 1. PvP blocks: 1."), state);
            // Asks for BOB in capitals to show that names are found regardless of case.
            String info = run.lines("gankguard info BOB");
            assertTrue(info.contains("bob: protection none, strikes 2 (last 60m), PvP block 10m."), info);
            assertTrue(info.contains("Kept away from: alice (15m)."), info);
            assertTrue(run.lines("gankguard info alice").contains("Shielded from: bob (15m)."));
            assertTrue(run.lines("gankguard info nobody").contains("No player named nobody has played here."));
            // With no name given, the subcommand answers with its usage.
            assertTrue(run.lines("gankguard info").contains("Usage: /gankguard"));
        }
    }

    @Test
    void protectPardonAndUnshieldChangeTheRecords(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir, "protection.seconds", 0, "harassment.kills", 2)) {
            run.lines("join bob", "join alice");
            // Seconds that are not a whole number are refused.
            assertTrue(run.lines("gankguard protect alice soon").contains("Give the seconds as a whole number"));
            assertTrue(run.lines("gankguard protect alice 30", "hit bob alice").contains("cancelled"));
            // Setting 0 ends protection, so the same hit now lands.
            assertTrue(run.lines("gankguard protect alice 0", "hit bob alice").contains("dealt"));
            // Two kills, with alice's protection cleared before each, reach the harassment
            // threshold and shield alice from bob.
            run.lines("kill bob alice", "respawn alice", "gankguard protect alice 0", "kill bob alice", "respawn alice",
                    "gankguard protect alice 0");
            assertEquals("bob can hurt alice again.\n", run.lines("gankguard unshield alice bob"));
            // Removing a shield that is already gone only reports that there is none.
            assertEquals("alice has no shield against bob.\n", run.lines("gankguard unshield alice bob"));
            run.lines("gankguard pardon bob");
            // A pardon zeroes the strikes and lifts the PvP block.
            assertTrue(run.lines("gankguard info bob").contains("strikes 0 (last 60m), PvP block none."));
            // With the shield and the block both gone, bob's hit lands.
            assertTrue(run.lines("hit bob alice").contains("dealt"));
        }
    }

    @Test
    void theLogShowsTheNewestKillsFirstAndFindsNamesAfterARestart(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir, "protection.seconds", 0)) {
            run.lines("join bob", "join alice", "join carol", "tp alice world 50 64 0", "kill bob alice", "kill carol bob");
            String log = run.lines("gankguard log");
            // The newest kill is listed first, and each line starts with the victim's world and
            // coordinates.
            assertTrue(log.indexOf("carol > bob") < log.indexOf("bob > alice") && log.contains("world 50 64 0 bob > alice"), log);
        }
        // A second Run on the same folder acts as a restart; the log still finds alice by name and
        // shows only her kills.
        try (Run run = new Run(dir)) {
            String log = run.lines("gankguard log alice");
            assertTrue(log.contains("bob > alice") && !log.contains("carol"), log);
        }
    }

    @Test
    void worldsAreWrittenIntoConfigWithItsCommentsAndTakeEffectAtOnce(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            run.lines("join alice", "join bob", "tp alice arena 0 64 0", "tp bob arena 0 64 0");
            // By default the arena is guarded, so the protection from joining cancels the hit.
            assertTrue(run.lines("hit bob alice").contains("cancelled"));
            assertTrue(run.lines("gankguard worlds add arena", "gankguard worlds").contains("Guarded: every world except arena."));
            String config = run.file("plugins/GankGuard/config.yml");
            // The list is written inline with quoted names, and the file's own comments are kept.
            assertTrue(config.contains("  list: [\"arena\"]\n") && config.contains("  # except or only\n"), config);
            // The change applies without a reload.
            assertTrue(run.lines("hit bob alice").contains("dealt"));
            // Removing Arena in different case still removes arena.
            run.lines("gankguard worlds remove Arena");
            assertTrue(run.file("plugins/GankGuard/config.yml").contains("  list: []\n"));
            Files.writeString(run.config(), "language: en\n");
            // Once config.yml has no worlds list, edits are refused instead of adding one.
            assertTrue(run.lines("gankguard worlds add arena").contains("config.yml has no worlds list to edit"));
        }
    }

    @Test
    void namesWorldsAndSubcommandsComplete(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            run.lines("join alice", "join bob");
            PluginCommand command = run.server.getPluginCommand("gankguard");
            var console = run.server.getConsoleSender();
            // The prefix p matches two subcommands, in this order.
            assertEquals(List.of("protect", "pardon"), command.tabComplete(console, "gankguard", new String[] {"p"}));
            // The name prefix matches alice regardless of case.
            assertEquals(List.of("alice"), command.tabComplete(console, "gankguard", new String[] {"unshield", "bob", "A"}));
            assertEquals(List.of("world_nether"), command.tabComplete(console, "gankguard", new String[] {"worlds", "add", "world_n"}));
            // A player without staff rights gets no completions at all.
            assertEquals(List.of(), command.tabComplete(run.server.getPlayerExact("bob"), "gankguard", new String[] {""}));
        }
    }
}
