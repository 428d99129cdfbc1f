/*
 * Checks how a player death is judged: spawn kills, harassment, the strike ladder, provoked and
 * bypass kills, and deaths credited to the last player who hit. Each test checks what victims,
 * killers and staff are told and what kills.log records. run() puts shared settings before each
 * test's own.
 */
package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathsTest {

    /** No protection but the one after a gank, so that kills land. */
    private static Run run(Path dir, Object... more) throws Exception {
        // Ordinary protection is off so kills land; 5s after a gank makes respawn protection
        // visible; strikes.steps is null so a test supplies its own ladder.
        Object[] base = {"protection.seconds", 0, "protection.seconds-after-gank", 5, "strikes.steps", null};
        // The base pairs come first and the caller's overrides follow them.
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return new Run(dir, all);
    }

    @Test
    void aKillRightAfterSpawningNearItIsASpawnKill(@TempDir Path dir) throws Exception {
        try (Run run = run(dir)) {
            // Alice is killed where she joined, with an arrow, right after joining.
            String out = run.lines("join bob", "join alice", "kill bob alice arrow");
            assertTrue(out.contains("[alice] bob killed you: that was a spawn kill. You keep your items and levels."
                    + " Your respawn is protected for 5s."), out);
            assertTrue(out.contains("alice died: items kept, levels kept"), out);
            assertTrue(out.contains("[bob] That was a spawn kill on alice: strike 1."), out);
            // The log line is tab-separated: a number, the world, the coordinates, a field before
            // each name, and then the comma-joined flags.
            assertTrue(run.file("plugins/GankGuard/kills.log").matches("\\d+\tworld\t0\t64\t0\t\\S+\tbob\t\\S+\talice\tspawn-kill,kept-items\n"));
            // The respawn after a gank uses the 5s set aside for it.
            assertTrue(run.lines("respawn alice").contains("[alice] You are protected from PvP for 5s."));
        }
    }

    @Test
    void farFromSpawnOrAfterTheWindowItIsNot(@TempDir Path dir) throws Exception {
        // A one-second spawn-kill window makes lateness easy to test.
        try (Run run = run(dir, "spawn-kill.seconds", 1)) {
            // After a move to 30 blocks from the spawn point, the kill is too far to count as a
            // spawn kill.
            String far = run.lines("join bob", "join alice", "tp alice world 30 64 0", "kill bob alice");
            assertTrue(far.contains("alice died: items dropped"), far);
            // Waiting 1.2s runs past the one-second window.
            String late = run.lines("respawn alice", "wait 1.2", "kill bob alice");
            assertTrue(late.contains("alice died: items dropped"), late);
            assertFalse(run.file("plugins/GankGuard/kills.log").contains("spawn-kill"));
        }
    }

    @Test
    void theThirdKillInTheWindowIsHarassmentAndShieldsTheVictimAcrossARestart(@TempDir Path dir) throws Exception {
        // With spawn kills off, only harassment can be judged.
        Object[] settings = {"spawn-kill.enabled", false};
        try (Run run = run(dir, settings)) {
            String out = run.lines("join bob", "join alice", "kill bob alice", "respawn alice", "kill bob alice",
                    "respawn alice");
            // The first two kills are not yet harassment; the third one is.
            assertFalse(out.contains("harassment"), out);
            out = run.lines("kill bob alice");
            assertTrue(out.contains("[alice] bob killed you: that was harassment. You keep your items and levels."
                    + " bob cannot hurt you for 15m."), out);
            assertTrue(run.file("plugins/GankGuard/kills.log").contains("\tharassment,kept-items\n"));
        }
        // After a restart, the shield still cancels bob's hit, and only one strike is on record.
        try (Run run = run(dir, settings)) {
            String out = run.lines("join bob", "join alice", "hit bob alice");
            assertTrue(out.contains("[bob] alice is shielded from you for 15m.") && out.contains("cancelled"), out);
            assertTrue(run.lines("gankguard info bob").contains("strikes 1"));
        }
    }

    @Test
    void theStrikeLadderAlertsRunsCommandsAndBlocksAcrossARestart(@TempDir Path dir) throws Exception {
        // Harassment is off, so each spawn kill is one strike. Step 1 alerts staff, step 2 runs a
        // command with placeholders, and step 3 blocks PvP for 5 minutes.
        Object[] settings = {"harassment.enabled", false, "strikes.steps.1.alert-staff", true,
            "strikes.steps.2.commands", List.of("/say {player} killed {victim}: {strikes}"),
            "strikes.steps.3.pvp-block-minutes", 5};
        try (Run run = run(dir, settings)) {
            String out = run.lines("join mod op", "join bob", "join alice", "kill bob alice");
            assertTrue(out.contains("[mod] bob killed alice: a spawn kill, strike 1."), out);
            // Only staff see the alert, not the victim.
            assertFalse(out.contains("[alice] bob killed alice"), out);
            out = run.lines("respawn alice", "gankguard protect alice 0", "kill bob alice");
            // The command runs as the console, with its leading slash dropped and the placeholders
            // filled in.
            assertTrue(out.contains("[dispatched by CONSOLE] say bob killed alice: 2"), out);
            assertFalse(out.contains("[mod]"), out);
            out = run.lines("respawn alice", "gankguard protect alice 0", "kill bob alice");
            assertTrue(out.contains("[bob] That was a spawn kill on alice: strike 3. You may not attack players for 5m."), out);
        }
        // After a restart, the PvP block still cancels bob's hit.
        try (Run run = run(dir, settings)) {
            String out = run.lines("join bob", "join alice", "hit bob alice");
            assertTrue(out.contains("[bob] You may not attack players for 5m.") && out.contains("cancelled"), out);
        }
    }

    @Test
    void provokedAndBypassKillsAreLoggedButNotPunished(@TempDir Path dir) throws Exception {
        try (Run run = run(dir)) {
            // Alice hit bob first, so his kill is provoked: her items drop and no strike is given.
            String out = run.lines("join bob", "join alice", "hit alice bob 1", "kill bob alice");
            assertTrue(out.contains("alice died: items dropped"), out);
            out = run.lines("respawn alice", "perm bob gankguard.bypass", "kill bob alice");
            assertTrue(out.contains("alice died: items dropped"), out);
            // Searches the whole output so far, not just the last lines.
            assertFalse(run.out().contains("strike"));
            String log = run.file("plugins/GankGuard/kills.log");
            assertTrue(log.contains("\tspawn-kill,provoked\n") && log.contains("\tspawn-kill,bypass\n"), log);
        }
    }

    @Test
    void aDeathWithNoPlayerDamagerGoesToTheLastHitter(@TempDir Path dir) throws Exception {
        try (Run run = run(dir, "spawn-kill.enabled", false)) {
            // Bob's earlier hit gets the credit for alice's lava death; carol's fall, with no
            // hitter, is not logged.
            run.lines("join bob", "join alice", "join carol", "hit bob alice 1", "hurt alice lava 20", "hurt carol fall 20");
            String log = run.file("plugins/GankGuard/kills.log");
            assertTrue(log.contains("\tbob\t") && log.contains("\talice\t") && !log.contains("carol"), log);
        }
    }
}
