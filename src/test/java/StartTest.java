/*
 * Checks the start sequence and the activity viewer. The log must open with a timestamped
 * "SlashDock Started" line, followed later by the loading of the bundled defaults. A custom sites
 * plist written afterwards then replaces those sites when initializeSites runs again. Other tests
 * check that a logged line reaches the activity table and the Dock menu's viewer item. They also
 * check that lines added on another thread while pushLogUpdates runs on this one all arrive.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start, and the activity viewer. */
public class StartTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.startWithDefaultSites();
    }

    @Test
    public void startLoadsTheBundledThenTheCustomSites() throws Exception {
        String log = Harness.perform("show activityTable");
        // Each log line starts with a date, a time and a zone offset, then three spaces and the
        // message.
        assertTrue(log, log.matches("(?s)\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}   SlashDock Started\n.*Loading default configuration\n.*"));
        assertEquals("Slashdot;Apple Hot News;", Harness.names());
        assertEquals("state 1, enabled", Harness.perform("show autoUpdateCheckbox"));
        // The first Dock menu item is the program's title with its version.
        assertTrue(Harness.perform("dock").startsWith("1 SlashDock Headlines 2.3.8\n"));

        File custom = new File(System.getProperty("user.home"), "Library/Preferences/SlashDock.config.plist");
        custom.getParentFile().mkdirs();
        // A one-site array in old-style plist syntax, enabled with YES.
        Files.writeString(custom.toPath(), "({ name = Mine; headlineUrl = \"" + Harness.url("/mine.rss") + "\"; enabled = YES; })");
        SlashDockPrefsController.getInstance().initializeSites();
        // The site list changes at once, while the log lines about it arrive later and are waited
        // for.
        assertEquals("Mine;", Harness.names());
        Harness.runUntilLogged("Loading custom configuration");
        Harness.runUntilLogged("Removing configuration for Slashdot");
    }

    @Test
    public void activityViewerShowsTheLog() {
        SlashDockActivityLog.getInstance().addActionToLog("a line of its own");
        Harness.runUntil(() -> Harness.perform("show activityTable").contains("   a line of its own"));
        String menu = Harness.perform("dock");
        Harness.printed();
        Harness.perform("dock " + Harness.path(menu, "Activity Viewer"));
        assertEquals("front: Activity Viewer\n", Harness.printed());
    }

    @Test
    public void linesAddedWhilePushesRunAllReachTheViewer() {
        SlashDockActivityLog log = SlashDockActivityLog.getInstance();
        // 3000 lines are added on a separate thread while this thread keeps pushing updates, so
        // that adding and pushing overlap.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 3000; i++) {
                log.addActionToLog("pushed " + i + ";");
            }
        });
        writer.start();
        while (writer.isAlive()) {
            log.pushLogUpdates(null);
        }
        String text = Harness.log();
        // Every line must appear once the writer has finished, none dropped by an overlapping
        // push.
        for (int i = 0; i < 3000; i++) {
            assertTrue("line " + i + " lost", text.contains("   pushed " + i + ";"));
        }
    }
}
