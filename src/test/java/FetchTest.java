/*
 * Checks fetching against the local server: a declared encoding is decoded, an unchanged first
 * headline keeps the update time, repeated fetches of a large feed never change the site's menu
 * size, and failed or slow fetches are logged. Encoding and format detection, and the interval and
 * enabled rules of a site configuration, are tested without the network. Sites come from
 * FeedFormatsTest.site, so the program started here is stored there too.
 */
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSMutableDictionary;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Fetching, and the rules it rests on: encodings, formats, a site's interval and enabled flag. */
public class FetchTest {
    static SlashDockController controller;

    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.serve();
        // Assigning both lets FeedFormatsTest.site attach its sites to this program even when only
        // this class runs.
        FeedFormatsTest.controller = controller = Harness.start();
    }

    @Test
    public void fetchDecodesTheDeclaredEncodingAndLogsTheCount() {
        // The document is stored as ISO-8859-1 bytes, so é arrives as one byte and only decoding
        // by the declared encoding gives Café.
        Harness.docs.put("/latin.rss", ("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + Harness.rss("2.0", "Latin", "Caf\u00e9", "Two"))
            .getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(FeedFormatsTest.headlines(FeedFormatsTest.site("Latin", "/latin.rss")).startsWith("Caf\u00e9 @"));
        Harness.runUntilLogged("Latin fetched 2 headlines");
        // Waiting for busyCount to reach 0 keeps this fetch from running into the next test.
        Harness.runUntil(() -> controller.busyCount == 0);
    }

    @Test
    public void unchangedFirstHeadlineKeepsTheUpdateTime() {
        Harness.docs.put("/same.rss", Harness.rss("2.0", "Same", "A", "B"));
        SlashDockSite site = FeedFormatsTest.site("Same", "/same.rss");
        FeedFormatsTest.headlines(site);
        // Kept to compare by identity, not by value.
        NSGregorianDate first = site.lastUpdateTime();
        Harness.docs.put("/same.rss", Harness.rss("2.0", "Same", "A", "C"));
        site.updateNow(null);
        // The log counts 2 and 3 include the fetch that headlines() awaited.
        Harness.runUntil(() -> Harness.logged("Same fetched 2 headlines") == 2);
        // Only B changed to C while A stayed first, so lastUpdateTime is still the same object.
        assertSame(first, site.lastUpdateTime());
        Harness.docs.put("/same.rss", Harness.rss("2.0", "Same", "New", "A"));
        site.updateNow(null);
        Harness.runUntil(() -> Harness.logged("Same fetched 2 headlines") == 3);
        // Once New comes first, the update time is replaced.
        assertNotSame(first, site.lastUpdateTime());
    }

    @Test
    public void fetchesOfOneSiteNeitherMixNorShowAPartListToTheMenu() {
        String[] items = new String[5000];
        for (int i = 0; i < items.length; i++) {
            items[i] = "I" + i;
        }
        // 5000 items give each fetch enough work that the two updates asked for back to back can
        // overlap.
        Harness.docs.put("/big.rss", Harness.rss("2.0", "Big", items));
        SlashDockSite site = FeedFormatsTest.site("Big", "/big.rss");
        Harness.runUntilLogged("Big fetched 5000 headlines");
        int full = site.menu().numberOfItems();
        // Each round asks for two fetches and polls the menu size until the log reaches 3, 5, 7,
        // then 9 fetches; the size must equal the full list's throughout.
        for (int fetches = 3; fetches <= 9; fetches += 2) {
            site.updateNow(null);
            site.updateNow(null);
            while (Harness.logged("Big fetched") < fetches) {
                for (int i = 0; i < 20; i++) {
                    assertEquals(full, site.menu().numberOfItems());
                }
            }
            // After each round the list still holds exactly 5000 headlines, not a mix of two
            // fetches.
            assertEquals(5000, site.currentHeadlines().size());
        }
    }

    @Test
    public void failedFetchesAreLogged() {
        NSMutableDictionary d = new NSMutableDictionary();
        d.setObjectForKey("Broken", "name");
        // A value that is no URL must end in an error line in the log.
        d.setObjectForKey("no address", "headlineUrl");
        d.setObjectForKey(Integer.valueOf(600), "fetchIntervalInSeconds");
        // YES is accepted as the enabled flag here, since the fetch is attempted.
        d.setObjectForKey("YES", "enabled");
        new SlashDockSite(new SlashDockSiteConfiguration(d), controller, false, false);
        Harness.runUntilLogged("Broken error fetching headlines");
        // A 1 s timeout against a 2.5 s server delay gives a timeout line rather than an error
        // line.
        Harness.perform("type timeoutTextField 1");
        Harness.docs.put("/slow.rss", Harness.rss("2.0", "Slow", "S"));
        Harness.delayMillis = 2500;
        FeedFormatsTest.site("Slow", "/slow.rss");
        Harness.runUntilLogged("Slow timeout fetching headlines");
        Harness.delayMillis = 0;
    }

    @Test
    public void encodingForResponse() {
        // The encoding comes from an XML declaration in either quote style or from an HTML meta
        // charset; with neither, UTF-8 is assumed.
        assertEquals("iso-8859-1", AbstractSite.encodingForResponse("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"));
        assertEquals("windows-1252", AbstractSite.encodingForResponse("<?xml version='1.0' encoding='windows-1252'?>"));
        assertEquals("iso-8859-2", AbstractSite.encodingForResponse("<meta content=\"text/html; charset=iso-8859-2\">"));
        assertEquals("UTF-8", AbstractSite.encodingForResponse("<rss version=\"2.0\"></rss>"));
    }

    @Test
    public void siteFormatForDocument() {
        // RSS 0.9 is recognised by its RDF namespace, a 0.91 doctype, or an upper-case version
        // 0.92 attribute.
        assertEquals(SlashDockSite.RSS_09_FORMAT, SlashDockSite.siteFormatForDocument("<rdf:RDF xmlns=\"http://my.netscape.com/rdf/simple/0.9/\">"));
        assertEquals(SlashDockSite.RSS_09_FORMAT, SlashDockSite.siteFormatForDocument("<!DOCTYPE rss SYSTEM \"rss-0.91.dtd\">"));
        assertEquals(SlashDockSite.RSS_09_FORMAT, SlashDockSite.siteFormatForDocument("<RSS VERSION=\"0.92\">"));
        // RSS 1.0 is found by its namespace, 2.0 by a single-quoted version attribute, and the
        // slash format by its root element.
        assertEquals(SlashDockSite.RSS_10_FORMAT, SlashDockSite.siteFormatForDocument("<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\">"));
        assertEquals(SlashDockSite.RSS_20_FORMAT, SlashDockSite.siteFormatForDocument("<rss version='2.0'>"));
        assertEquals(SlashDockSite.SLASH_FORMAT, SlashDockSite.siteFormatForDocument("<backslash>"));
    }

    @Test
    public void intervalAndEnabledRules() {
        SlashDockSiteConfiguration c = new SlashDockSiteConfiguration();
        assertEquals(AbstractSiteConfiguration.DEFAULT_INTERVAL, c.fetchInterval().intValue());
        // updateValueForKey converts what it is given: 10 reads back as 600, and 2 reads back as
        // MINIMUM_INTERVAL.
        c.updateValueForKey(Integer.valueOf(10), AbstractSiteConfiguration.INTERVAL_KEY);
        assertEquals(600, c.fetchInterval().intValue());
        c.updateValueForKey(Integer.valueOf(2), AbstractSiteConfiguration.INTERVAL_KEY);
        assertEquals(AbstractSiteConfiguration.MINIMUM_INTERVAL, c.fetchInterval().intValue());
        // For the enabled key, 0 turns the configuration off and 1 turns it on.
        c.updateValueForKey(Integer.valueOf(0), AbstractSiteConfiguration.ENABLED_KEY);
        assertFalse(c.enabled());
        c.updateValueForKey(Integer.valueOf(1), AbstractSiteConfiguration.ENABLED_KEY);
        assertTrue(c.enabled());
        // A null interval also disables the configuration, and enabling it again restores
        // DEFAULT_INTERVAL, so the two settings stay tied.
        c.setFetchInterval(null);
        assertFalse(c.enabled());
        assertNull(c.fetchInterval());
        c.setEnabled(true);
        assertEquals(AbstractSiteConfiguration.DEFAULT_INTERVAL, c.fetchInterval().intValue());
        assertTrue(c.enabled());
    }
}
