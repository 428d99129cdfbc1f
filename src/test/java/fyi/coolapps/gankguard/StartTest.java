package fyi.coolapps.gankguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void enablesWritesItsConfigAnnouncesItselfAndAnswers(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir)) {
            assertTrue(Files.isRegularFile(run.config()));
            assertTrue(run.out().contains("v0.1.1 - Free - vendor.example"), run.out());
            assertTrue(run.lines("gankguard").contains("GankGuard v0.1.1 - Free"));
            // Closing inside the try stops the server early; the automatic close at the end then
            // finds the console stopped and sends no second stop.
            run.close();
            assertTrue(run.out().contains("Disabling GankGuard"));
            assertFalse(run.out().contains("SEVERE"), run.out());
        }
    }

    @Test
    void bannerFalsePrintsTheOneLineForm(@TempDir Path dir) throws Exception {
        try (Run run = new Run(dir, "banner", false)) {
            assertTrue(run.out().contains("GankGuard v0.1.1"), run.out());
            assertFalse(run.out().contains("/ __|"), run.out());
        }
    }
}
