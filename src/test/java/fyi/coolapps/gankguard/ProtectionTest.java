/*
 * Tests protection as players meet it: join and respawn protection with its action-bar countdown,
 * tracing each kind of damage back to its player with notices throttled, an attack ending the
 * attacker's protection, teleport and portal settings and how a fight overrides them, quitting
 * mid-fight, and the world rule.
 */
package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionTest {

    @Test
    void joinAndRespawnProtectWithACountdownThenHitsLand(@TempDir Path dir) throws Exception {
        // Two seconds is short enough to watch the protection run out.
        try (Run run = new Run(dir, "protection.seconds", 2)) {
            String joined = run.lines("join alice", "join bob");
            assertTrue(joined.contains("[alice] You are protected from PvP for 2s."), joined);
            String hit = run.lines("hit bob alice");
            assertTrue(hit.contains("[bob] alice is protected for 2s.") && hit.contains("cancelled"), hit);
            // Waiting past the two seconds shows the countdown and then the end message.
            String later = run.lines("wait 3.2");
            assertTrue(later.contains("[alice action bar] Protected from PvP: 1s"), later);
            assertTrue(later.contains("[alice] Your protection has ended."), later);
            assertTrue(run.lines("hit bob alice").contains("dealt"));
            // A lava death and respawn protect her again.
            String respawned = run.lines("hurt alice lava 20", "respawn alice", "hit bob alice");
            assertTrue(respawned.contains("[alice] You are protected from PvP for") && respawned.contains("cancelled"), respawned);
        }
    }

    @Test
    void everyKindOfHitIsTracedToItsPlayerAndNoticedOnceASecond(@TempDir Path dir) throws Exception {
        // Each kind must be traced back to bob, including indirect ones such as a wolf, a cloud or
        // a crystal.
        List<String> kinds = List.of("melee", "arrow", "tnt", "wolf", "cloud", "lightning", "crystal");
        try (Run run = new Run(dir)) {
            run.lines("join alice", "join bob");
            String cancelled = "";
            for (String kind : kinds) {
                cancelled += run.lines("hit bob alice " + kind + " 1");
                assertTrue(cancelled.contains("hit on alice by bob (" + kind + ") cancelled"), cancelled);
            }
            // Seven cancelled hits in quick succession still produce a single notice to bob.
            assertEquals(1, Run.count(cancelled, "[bob] alice is protected"), cancelled);
            run.lines("gankguard protect alice 0");
            for (String kind : kinds) {
                String dealt = run.lines("hit bob alice " + kind + " 1");
                assertTrue(dealt.contains("hit on alice by bob (" + kind + ") dealt"), dealt);
            }
        }
    }

    @Test
    void attackingEndsTheAttackersProtection(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            run.lines("join alice", "join bob");
            // Both players are protected from joining; alice's attack ends only her own
            // protection.
            assertTrue(run.lines("hit alice bob").contains("[alice] You attacked, so your protection has ended."));
            assertTrue(run.lines("hit bob alice").contains("dealt"));
            // With the setting off, carol keeps her protection after attacking, so dave's hit back
            // is cancelled.
            run.set("protection.ends-when-attacking", false);
            run.lines("join carol", "join dave");
            assertFalse(run.lines("hit carol dave").contains("protection has ended"));
            assertTrue(run.lines("hit dave carol").contains("cancelled"));
        }
    }

    @Test
    void teleportsAndPortalsProtectOnlyWhenSetAndNotRightAfterAFight(@TempDir Path dir) throws Exception {
        // Join protection is off, teleport protection is on, and portal protection is left at its
        // default.
        try (Run run = new Run(dir, "protection.on-join", false, "protection.on-teleport", true)) {
            assertFalse(run.lines("join alice", "join bob").contains("You are protected"));
            assertTrue(run.lines("tp alice world 5 64 5").contains("[alice] You are protected"));
            // Portals do not protect until on-portal is set.
            assertFalse(run.lines("tp bob world_nether 5 64 5 portal").contains("You are protected"));
            run.set("protection.on-portal", true);
            assertTrue(run.lines("tp bob world 0 64 0 portal").contains("[bob] You are protected"));
            // Protection is cleared so the hit lands; a landed hit puts both players in combat, so
            // neither later move protects.
            run.lines("gankguard protect alice 0", "gankguard protect bob 0", "hit bob alice 1");
            String after = run.lines("tp alice world 9 64 9", "tp bob world_nether 1 64 1 portal");
            assertFalse(after.contains("You are protected"), after);
        }
    }

    @Test
    void noProtectionOnJoiningAfterLeavingAFight(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            // Only alice is hit, so she alone is in combat when she quits.
            run.lines("join alice", "join bob", "join carol", "gankguard protect alice 0", "hit bob alice 1");
            assertFalse(run.lines("quit alice", "join alice").contains("[alice] You are protected"));
            assertTrue(run.lines("quit carol", "join carol").contains("[carol] You are protected"));
        }
    }

    @Test
    void worldsOutsideTheRuleAreLeftAlone(@TempDir Path dir) throws Exception {
        // The listed world is written Arena, but the match ignores case, so arena is unguarded and
        // the hit lands despite join protection.
        try (Run run = new Run(dir, "worlds.list", List.of("Arena"))) {
            run.lines("join alice", "join bob", "tp alice arena 0 64 0", "tp bob arena 1 64 0");
            assertTrue(run.lines("hit bob alice arrow").contains("dealt"));
            // In only mode, just arena is guarded, so joining in the default world gives no
            // protection.
            run.set("worlds.mode", "only");
            assertFalse(run.lines("join carol").contains("[carol] You are protected"));
            run.lines("tp carol arena 0 64 0", "respawn alice");
            // Now that arena is guarded, a hit there is cancelled.
            assertTrue(run.lines("hit carol alice").contains("cancelled"));
        }
    }
}
