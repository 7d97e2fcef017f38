/*
 * Checks the HTML digest written under the test home: the menu command writes and opens it, the
 * Dock menu item writes it anew after deletion, and a refetched title containing escaped markup
 * still shows as text in the page. It also checks that a failed write leaves no descriptor open,
 * and that the scripting command writes the digest and starts a refetch. All three tests share one
 * program started with the default sites, so they wait on log counts rather than fixed totals.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The digest, and the scripting command. */
public class DigestTest {
    /**
     * Built after startup, when serve() has already pointed user.home at a fresh temporary
     * directory.
     */
    static File digest;

    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.startWithDefaultSites();
        digest = new File(System.getProperty("user.home"), "Library/Application Support/SlashDock/digest.html");
    }

    @Test
    public void viewDigestWritesAndOpensTheDigest() throws Exception {
        // Drains earlier output so the comparison below sees only what the click printed.
        Harness.printed();
        Harness.perform("click viewDigestItem");
        assertEquals("open file:" + digest.getPath() + "\n", Harness.printed());
        String html = Files.readString(digest.toPath());
        assertTrue(html, html.contains("<a HREF=\"http://slashdot.org/\">Slashdot</a> (Updated: "));
        // The served XML held Story &amp; one and an address with &amp;, and the page must hold
        // exactly that, not a doubled escape.
        assertTrue(html, html.contains("<li><a HREF=\"http://slashdot.org/1?a=1&amp;b=2\">Story &amp; one</a><li><a HREF=\"http://slashdot.org/2\">Story two</a></ul>"));
        assertTrue(html, html.contains("<li><a HREF=\"http://Hot.example/H1\">H1</a><BR>On H1"));

        // Deleting first proves the Dock menu item writes the file itself; path() finds that
        // item's number in the printed menu.
        assertTrue(digest.delete());
        String menu = Harness.perform("dock");
        Harness.perform("dock " + Harness.path(menu, "View Digest"));
        assertTrue(digest.exists());

        // Text served as &lt;em&gt; must reach the page still escaped, so the tag shows as text.
        Harness.docs.put("/main/rss/hotnews/hotnews.rss", Harness.rss("2.0", "Hot", "The &lt;em&gt; tag"));
        Harness.perform("click updateAllItem");
        Harness.runUntilLogged("Apple Hot News fetched 1 headlines");
        Harness.perform("click viewDigestItem");
        html = Files.readString(digest.toPath());
        assertTrue(html, html.contains(">The &lt;em&gt; tag</a><BR>On The &lt;em&gt; tag</ul>"));
    }

    @Test
    public void aFailedWriteStillClosesTheFile() throws Exception {
        // Every write to the full device fails; the loop then reads this process's descriptor
        // links and checks that none still points at it.
        MiscUtil.writeToFile("digest", "/dev/full");
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals("/dev/full", Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException e) {
                // closed meanwhile by another thread
            }
        }
    }

    @Test
    public void updateHeadlinesScriptRefetchesAndWritesTheDigest() {
        digest.delete();
        // Counted before the script runs, so the wait below succeeds on exactly one more fetch,
        // whatever earlier tests fetched.
        int before = Harness.logged("Slashdot fetched");
        assertEquals("result: null", Harness.perform("script update headlines"));
        // The digest exists as soon as the command returns, while the fetch it starts finishes
        // later.
        assertTrue(digest.exists());
        Harness.runUntil(() -> Harness.logged("Slashdot fetched") == before + 1);
    }
}
