/*
 * Fetches each feed and page format from the local server and compares the headlines as one line
 * per item: title with author, address and any description. site() builds an enabled site straight
 * from a configuration dictionary, while named() looks up sites the program created from its
 * preferences. headlines() waits for the site's fetch line in the log before reading the current
 * list. Documents for the built-in sites' fixed addresses are put before startup, so their first
 * fetches, sent through the server as proxy, find them.
 */
import com.apple.cocoa.foundation.NSMutableDictionary;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Vector;

import static org.junit.Assert.assertEquals;

/** Each feed format, fetched from a server on 127.0.0.1, gives its headlines. */
public class FeedFormatsTest {
    /**
     * The program that the sites made by site() belong to.
     */
    static SlashDockController controller;

    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.serve();
        Harness.docs.put("/slashdot.xml", "<backslash><story><title>Story &amp; one</title><url>http://slashdot.org/1</url>"
            + "<author>timothy</author><image>topicapple.gif</image></story><story><title>Story two</title><url>http://slashdot.org/2</url></story></backslash>");
        Harness.docs.put("/groups", "<th>Most Recent Poster</th><tr><td nowrap><font face=arial,sans-serif>Ann</font></td>"
            + "<td><a href=/groups?th=abc >Thread title</a></td><td><font face=arial,sans-serif>Dec 17</font></td></tr>");
        Harness.docs.put("/mp/fsyndapp.m", "<td class=ttProdName><a href=\"http://www.versiontracker.com/w\">Widget</a></td>"
            + "<td class=ttVersion>1.2</td><td class=ttDesc>Bug fixes</td>");
        Harness.docs.put("/aw-cgi/eBayISAPI.dll", "Seller<tr><td><a href=\"x?item=123\">123</a></td><td align=\"center\"><img></td>"
            + "<td align=\"center\">outbid</td><td><b>$5.00</b></td><td>Jun-01</td><td><a href=\"s\">lamp</a></td></tr>");
        controller = Harness.start();
    }

    static SlashDockSite site(String name, String path) {
        // Only name, address, interval and enabled are set; constructing the site is enough for it
        // to fetch, as callers only wait on the log.
        NSMutableDictionary d = new NSMutableDictionary();
        d.setObjectForKey(name, "name");
        d.setObjectForKey(Harness.url(path), "headlineUrl");
        d.setObjectForKey(Integer.valueOf(1800), "fetchIntervalInSeconds");
        d.setObjectForKey("true", "enabled");
        return new SlashDockSite(new SlashDockSiteConfiguration(d), controller, false, false);
    }

    static String headlines(AbstractSite site) {
        // Returns at once if the site's fetch line is already logged, so each test uses a site
        // name not fetched before.
        Harness.runUntilLogged(site.currentConfiguration().name() + " fetched");
        StringBuilder s = new StringBuilder();
        Vector headlines = site.currentHeadlines();
        for (int i = 0; i < headlines.size(); i++) {
            SlashDockHeadline h = (SlashDockHeadline) headlines.get(i);
            // A limit of 999 leaves these short titles whole; the author appears in brackets only
            // when one was set.
            s.append(h.titleWithAuthor(999)).append(" @").append(h.url()).append(h.description() != null ? " - " + h.description() : "").append('\n');
        }
        return s.toString();
    }

    static AbstractSite named(String name) {
        // Searches the preferences' site list by configuration name and fails the test when none
        // matches.
        Vector sites = SlashDockPrefsController.getInstance().sites();
        for (int i = 0; i < sites.size(); i++) {
            if (((AbstractSite) sites.get(i)).currentConfiguration().name().equals(name)) {
                return (AbstractSite) sites.get(i);
            }
        }
        throw new AssertionError("no site " + name);
    }

    @Test
    public void rssFormats() {
        Harness.docs.put("/nine.rss", Harness.rss("0.91", "Nine", "N1", "N2"));
        Harness.docs.put("/two.rss", Harness.rss("2.0", "Two", "T1"));
        Harness.docs.put("/ten.rdf", "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\"><channel rdf:about=\"c\"><title>Ten</title>"
            + "<link>http://ten.example/</link></channel><item rdf:about=\"a\"><title>R1</title><link>http://ten.example/r1</link></item></rdf:RDF>");
        // RSS 0.91 and 2.0 items give title, link and description.
        assertEquals("N1 @http://Nine.example/N1 - On N1\nN2 @http://Nine.example/N2 - On N2\n", headlines(site("Nine", "/nine.rss")));
        assertEquals("T1 @http://Two.example/T1 - On T1\n", headlines(site("Two", "/two.rss")));
        // The RSS 1.0 item has no description, so its line ends at the address.
        assertEquals("R1 @http://ten.example/r1\n", headlines(site("Ten", "/ten.rdf")));
    }

    @Test
    public void slashbackWithAuthorAndImagePrefix() {
        AbstractSite slashdot = named("Slashdot");
        // The first story's author is appended in brackets; the second story has none.
        assertEquals("Story & one [timothy] @http://slashdot.org/1\nStory two @http://slashdot.org/2\n", headlines(slashdot));
        SlashDockHeadline first = (SlashDockHeadline) slashdot.currentHeadlines().get(0);
        // The image element held only the file name, and the topic image's name shows it joined to
        // the topics folder address.
        assertEquals("http://images.slashdot.org/topics/topicapple.gif", first.topicImage().name());
    }

    @Test
    public void googleGroup() {
        Harness.perform("tab prefTabs sites");
        // Adding a group entry through the sites tab creates a site named after the entry itself.
        Harness.perform("type newUrlTextField group:comp.sys.mac");
        Harness.perform("click addButton");
        Harness.perform("click saveButton");
        // The poster and date appear in brackets after the thread title, and the relative link is
        // made absolute.
        assertEquals("Thread title [Ann: Dec 17] @http://groups.google.com/groups?th=abc\n", headlines(named("group:comp.sys.mac")));
    }

    @Test
    public void versionTrackerAndEbaySites() {
        Harness.perform("type versionTrackerTextField 5");
        // Two comma-separated ids give one auction site per id, named after each.
        Harness.perform("type ebayIdTextField alice,bob");
        assertEquals("Widget 1.2, Bug fixes @http://www.versiontracker.com/w\n", headlines(named("VersionTracker OS X")));
        // Both auction sites fetch the same served page, so they give the same line: status and
        // date as title, price and item in brackets, and the address keeping its &amp;.
        String bid = "outbid Jun-01 [$5.00: lamp] @http://cgi.ebay.com/aw-cgi/eBayISAPI.dll?ViewItem&amp;item=123\n";
        assertEquals(bid, headlines(named("eBay: alice")));
        assertEquals(bid, headlines(named("eBay: bob")));
    }
}
