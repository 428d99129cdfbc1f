package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on: JSON answers, the worlds rule and version order. */
class RulesTest {

    @Test
    void jsonReadsEachKindOfValueAndRefusesWhatIsNotJson() {
        // Whole numbers come back as Long and -2.5e1 as the Double -25.0, and spaces around the
        // whole value are allowed.
        Map<?, ?> v = (Map<?, ?>) Json.parse(" {\"a\": [1, -2.5e1, \"x\\\"\\u00e9\\n\"], \"b\": {\"c\": true, \"d\": null}} ");
        assertEquals(List.of(1L, -25.0, "x\"\u00e9\n"), v.get("a"));
        Map<?, ?> b = (Map<?, ?>) v.get("b");
        assertEquals(true, b.get("c"));
        assertTrue(b.containsKey("d") && b.get("d") == null);
        // These cover empty text, unclosed containers, a missing colon, a trailing comma, a bare
        // word, text after the value, an unclosed string and a lone minus.
        for (String bad : new String[] {"", "{", "{\"a\" 1}", "[1,]", "nope", "{} x", "\"open", "-"}) {
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        }
    }

    @Test
    void theWorldsRuleGuardsAllButTheListedOrOnlyThemIgnoringCase() {
        assertEquals(WorldRule.Mode.ONLY, WorldRule.mode(" Only "));
        assertNull(WorldRule.mode("some"));
        WorldRule except = new WorldRule(WorldRule.Mode.EXCEPT, List.of("Arena"));
        assertFalse(except.guards("arena"));
        assertTrue(except.guards("world"));
        WorldRule only = new WorldRule(WorldRule.Mode.ONLY, List.of("Arena"));
        assertTrue(only.guards("ARENA"));
        assertFalse(only.guards("world"));
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // Parts compare as numbers, so 0.1.10 is newer than 0.1.9, while neither an equal version
        // nor 0.1 against 0.1.1 counts as newer.
        assertTrue(Updates.newer("0.1.10", "0.1.9"));
        assertTrue(Updates.newer("0.2", "0.1.1"));
        assertFalse(Updates.newer("0.1.1", "0.1.1"));
        assertFalse(Updates.newer("0.1", "0.1.1"));
    }
}
