/*
 * Drives the Dock icon through its states, reading the current image name with the icon command. A
 * new topic image alternates with the standard icon until the Dock menu is opened, does not appear
 * when the flashing checkbox is cleared, and busy frames show during a slowed fetch, with the
 * standard icon back at once on quit. stories numbers each served story, so every fetch brings a
 * first story whose topic image the icon has not shown before.
 */
import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSRunLoop;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Dock icon flashes new topic images, shows busy frames while fetching, and is restored at quit. */
public class DockIconTest {
    static SlashDockController controller;
    static int stories = 0;

    @BeforeClass
    public static void startProgram() throws Exception {
        controller = Harness.startWithDefaultSites();
    }

    /** Serves a new first story with the topic image topicN.gif, N being its number, and fetches it. */
    static String newStory() {
        // Counting before the click lets the wait succeed on exactly one more fetch, however many
        // earlier tests caused.
        int before = Harness.logged("Slashdot fetched");
        Harness.story("News " + ++stories, stories + "");
        Harness.perform("click updateAllItem");
        Harness.runUntil(() -> Harness.logged("Slashdot fetched") == before + 1);
        // The story's path begins with its number, so the second call serves News 2 with
        // topic2.gif.
        return "http://images.slashdot.org/topics/topic" + stories + ".gif";
    }

    static void assertStandardIconFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // Pumps the run loop in 0.1 s steps so any timer that would change the icon gets to
            // fire, asserting after each step.
            NSRunLoop.currentRunLoop().runUntilDate(NSDate.dateWithTimeIntervalSinceNow(0.1));
            assertEquals("SlashDock.tiff", Harness.perform("icon"));
        }
    }

    @Test
    public void newTopicImageFlashesUntilTheDockMenuOpens() {
        String topic = newStory();
        // Seeing topic, standard, then topic again proves the icon flashes rather than being set
        // once.
        Harness.runUntil(() -> Harness.perform("icon").equals(topic));
        Harness.runUntil(() -> Harness.perform("icon").equals("SlashDock.tiff"));
        Harness.runUntil(() -> Harness.perform("icon").equals(topic));
        Harness.perform("dock");
        Harness.runUntil(() -> Harness.perform("icon").equals("SlashDock.tiff"));
        // Three and a half seconds of the standard icon after the menu opened shows the flashing
        // stopped and did not resume.
        assertStandardIconFor(3.5);
    }

    @Test
    public void noFlashingWhenItIsOff() {
        Harness.perform("click flashingIconCheckbox");
        newStory();
        Harness.runUntil(() -> Harness.perform("icon").equals("SlashDock.tiff"));
        assertStandardIconFor(3.5);
        // Turns flashing back on and opens the menu so the shared program is left as the other
        // tests expect.
        Harness.perform("click flashingIconCheckbox");
        Harness.perform("dock");
    }

    @Test
    public void busyFramesWhileFetchingAndTheStandardIconAtQuit() {
        // Each response is held 1.5 s, so the fetch stays busy long enough for a busy frame to be
        // seen.
        Harness.delayMillis = 1500;
        Harness.perform("click updateAllItem");
        Harness.runUntil(() -> Harness.perform("icon").matches("SlashDock[123]\\.tiff"));
        // Quit must restore the standard icon while fetches are still running.
        assertEquals("bye", Harness.perform("quit"));
        assertEquals("SlashDock.tiff", Harness.perform("icon"));
        // The delay is cleared and busyCount awaited so the slow fetches end before another test
        // runs.
        Harness.delayMillis = 0;
        Harness.runUntil(() -> controller.busyCount == 0);
    }
}
