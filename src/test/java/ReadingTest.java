/*
 * Drives the Dock menu through the stub's dock command. Choosing a headline opens its link and
 * drops its [on] mark, and the mark must stay off after the site is fetched again. The site header
 * and the SlashDock Headlines items open their pages, and Update All is tried both from the Dock
 * menu and from the updateAllItem control.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Choosing headlines and the other items of the Dock menu. */
public class ReadingTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.startWithDefaultSites();
    }

    @Test
    public void choosingAHeadlineOpensItAndMarksItReadAcrossRefetches() {
        String menu = Harness.perform("dock");
        // "[on]" is printed for an item in state 1; here it marks a headline not yet chosen.
        assertTrue(menu, menu.contains("Story & one [on]"));
        // Drains earlier output, so the next printed() holds only what the click prints.
        Harness.printed();
        // Harness.path turns the title into the dotted position that the dock command takes.
        assertEquals("ok", Harness.perform("dock " + Harness.path(menu, "Story & one")));
        assertEquals("open http://slashdot.org/1?a=1&b=2\n", Harness.printed());
        menu = Harness.perform("dock");
        assertFalse(menu, menu.contains("Story & one [on]"));
        assertTrue(menu, menu.contains("Story two [on]"));

        // Counting fetch lines first makes the wait end only after the fetch started by Update.
        int before = Harness.logged("Slashdot fetched");
        Harness.perform("dock " + Harness.path(menu, "Update"));
        Harness.runUntil(() -> Harness.logged("Slashdot fetched") == before + 1);
        menu = Harness.perform("dock");
        // The title directly followed by a newline means no mark, so the read state outlived the
        // refetch.
        assertTrue(menu, menu.contains("Story & one\n"));
    }

    @Test
    public void siteHeaderAndUpdateAllItems() {
        String menu = Harness.perform("dock");
        Harness.printed();
        Harness.perform("dock " + Harness.path(menu, "Slashdot: News for nerds"));
        Harness.perform("dock " + Harness.path(menu, "SlashDock Headlines"));
        assertEquals("open http://slashdot.org/\nopen http://www.slashdock.example/slashdock.html\n", Harness.printed());
        int before = Harness.logged("Apple Hot News fetched");
        Harness.perform("dock " + Harness.path(menu, "Update All"));
        Harness.runUntil(() -> Harness.logged("Apple Hot News fetched") == before + 1);
        Harness.perform("click updateAllItem");
        // The second trigger must bring a second fetch, counted from the same starting value.
        Harness.runUntil(() -> Harness.logged("Apple Hot News fetched") == before + 2);
    }
}
