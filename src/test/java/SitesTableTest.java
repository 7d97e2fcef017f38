/*
 * Exercises the Sites tab of the preferences: adding sites by address, deleting, restoring
 * defaults, editing cells, dragging and dropping rows, and saving. The local server offers feeds
 * in RSS 0.91, 2.0 and 1.0, so that adding their addresses can name each site from its channel
 * title. Each test reads the table through the stub's show command, where "*" marks a selected row
 * and the columns are name, address, interval and enabled. Tests run in name order, so the saves
 * of one test decide the starting table of the next.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Sites table of the preferences, and Save; the tests run in the order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SitesTableTest {
    /**
     * Kept so that the last test can wait for the controller's busyCount to fall back to zero.
     */
    static SlashDockController controller;
    /**
     * A default site as the table prints it: name | address | interval | enabled.
     */
    static final String SLASHDOT = "Slashdot | http://slashdot.org/slashdot.xml | 30 | 1";
    static final String APPLE = "Apple Hot News | http://www.apple.com/main/rss/hotnews/hotnews.rss | 60 | 1";

    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.serve();
        // Feeds of three RSS versions, each with one item, so that add() can find a channel title
        // for each.
        Harness.docs.put("/nine.rss", Harness.rss("0.91", "Nine", "N1"));
        Harness.docs.put("/two.rss", Harness.rss("2.0", "Two", "T1"));
        Harness.docs.put("/one.rdf", "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\"><channel rdf:about=\"http://rdf.example/\"><title>RDF One</title>"
            + "<link>http://rdf.example/</link><description>About RDF One</description></channel><item rdf:about=\"a\"><title>R1</title>"
            + "<link>http://rdf.example/r1</link></item></rdf:RDF>");
        controller = Harness.startWithDefaultSites();
    }

    /** Switching tabs drops unsaved edits, so each test starts from the running sites. */
    @Before
    public void openTheSitesTab() {
        Harness.perform("tab prefTabs general");
        Harness.perform("tab prefTabs sites");
    }

    /**
     * Typing goes through the field's action before Add is clicked; the field is empty afterwards.
     */
    static void add(String address) {
        Harness.perform("type newUrlTextField " + address);
        Harness.perform("click addButton");
    }

    static String table() {
        return Harness.perform("show siteTable");
    }

    @Test
    public void addDeleteAndAddDefaults() {
        add(Harness.url("/nine.rss"));
        add("group:comp.sys.mac");
        add("nonsense");
        // A feed address takes its channel title as name. A "group:" entry is expanded to a Google
        // Groups address and keeps the typed text as its name. An address that gives no feed gets
        // the placeholder name "name of site". New rows start with interval 30 and enabled 1, and
        // the last added row stays selected.
        assertEquals("  0 | " + SLASHDOT + "\n  1 | " + APPLE + "\n  2 | Nine | " + Harness.url("/nine.rss") + " | 30 | 1\n"
            + "  3 | group:comp.sys.mac | http://groups.google.com/groups?hl=en&lr=&ie=UTF-8&oe=UTF-8&group=comp.sys.mac | 30 | 1\n"
            + "* 4 | name of site | nonsense | 30 | 1", table());
        assertEquals("", Harness.perform("show newUrlTextField"));

        // Selects rows 0 and 2; each row after the first extends the selection.
        Harness.perform("select siteTable 0 2");
        assertEquals("state 0, enabled", Harness.perform("show deleteButton"));
        Harness.perform("click deleteButton");
        // With the selected rows gone nothing is selected, so Delete turns disabled.
        assertEquals("state 0, disabled", Harness.perform("show deleteButton"));
        Harness.perform("click addDefaultButton");
        // Only the missing default, Slashdot, is appended at the end, because Apple Hot News is
        // still present; the log reports 1 site.
        assertEquals("  0 | " + APPLE + "\n  1 | group:comp.sys.mac | http://groups.google.com/groups?hl=en&lr=&ie=UTF-8&oe=UTF-8&group=comp.sys.mac | 30 | 1\n"
            + "  2 | name of site | nonsense | 30 | 1\n  3 | " + SLASHDOT, table());
        Harness.runUntilLogged("Adding 1 sites from default configuration");

        // Switching tabs again drops the unsaved rows, and the table returns to the two running
        // sites.
        openTheSitesTab();
        assertEquals("  0 | " + SLASHDOT + "\n  1 | " + APPLE, table());
    }

    @Test
    public void rss20AddressGivesItsChannel() {
        add(Harness.url("/two.rss"));
        // The RSS 2.0 channel title "Two" becomes the site name.
        assertTrue(table(), table().endsWith("* 2 | Two | " + Harness.url("/two.rss") + " | 30 | 1"));
    }

    @Test
    public void rss10AddressGivesItsChannel() {
        add(Harness.url("/one.rdf"));
        assertTrue(table(), table().endsWith("* 2 | RDF One | " + Harness.url("/one.rdf") + " | 30 | 1"));
        // Once saved, the site appears in the Dock menu, with its channel description as an item
        // that opens the channel link.
        Harness.perform("click saveButton");
        String menu = Harness.perform("dock");
        Harness.printed();
        Harness.perform("dock " + Harness.path(menu, "About RDF One"));
        assertEquals("open http://rdf.example/\n", Harness.printed());
        Harness.perform("select siteTable 2");
        Harness.perform("click deleteButton");
        Harness.perform("click saveButton");
        // Deleting the added row and saving again leaves the two default sites running.
        assertEquals("Slashdot;Apple Hot News;", Harness.names());
    }

    @Test
    public void editDragDropAndSave() throws Exception {
        Harness.perform("edit siteTable 0 fetchIntervalInSeconds 10");
        // An interval of 2 is shown as 5, so the interval is raised to a floor.
        Harness.perform("edit siteTable 1 fetchIntervalInSeconds 2");
        Harness.perform("edit siteTable 1 enabled 0");
        // Dropping an address on the table adds a site named from its feed as a new last row,
        // which is then selected.
        Harness.perform("drop siteTable 0 " + Harness.url("/nine.rss"));
        Harness.perform("drag siteTable 0 3");
        // Slashdot is still in row 0 after the drag.
        assertEquals("  0 | Slashdot | http://slashdot.org/slashdot.xml | 10 | 1\n  1 | Apple Hot News | http://www.apple.com/main/rss/hotnews/hotnews.rss | 5 | null\n"
            + "* 2 | Nine | " + Harness.url("/nine.rss") + " | 30 | 1", table());

        Object slashdot = SlashDockPrefsController.getInstance().slashSites().get(0);
        Harness.perform("click saveButton");
        // Saving keeps the same site object for the unchanged row instead of making a new one.
        assertSame(slashdot, SlashDockPrefsController.getInstance().slashSites().get(0));
        assertEquals("Slashdot;Apple Hot News;Nine;", Harness.names());
        // Saving applies the changes: Apple Hot News is disabled and Nine gets fetched.
        Harness.runUntilLogged("Disabling Apple Hot News");
        Harness.runUntilLogged("Nine fetched 1 headlines");
        String saved = Files.readString(new File(System.getProperty("user.home"), "Library/Preferences/SlashDock.config.plist").toPath());
        // The interval 10 shown in the table is saved as 600, that is 10 × 60 seconds.
        assertTrue(saved, saved.contains("<string>Nine</string>") && saved.contains("<integer>600</integer>"));

        Harness.perform("select siteTable 2");
        Harness.perform("click deleteButton");
        Harness.perform("click saveButton");
        // Removing a saved site and saving again removes its configuration.
        Harness.runUntilLogged("Removing configuration for Nine");
        assertEquals("Slashdot;Apple Hot News;", Harness.names());
    }

    @Test
    public void saveRefetchesAChangedAddressOnAThreadOfItsOwn() {
        // Served as a one-story document, so the fetch from the new address logs exactly 1
        // headline.
        Harness.docs.put("/moved.xml", "<backslash><story><title>Moved</title><url>http://slashdot.org/m</url></story></backslash>");
        Harness.perform("edit siteTable 0 headlineUrl " + Harness.url("/moved.xml"));
        Harness.perform("click saveButton");
        Harness.runUntilLogged("Slashdot fetched 1 headlines");
        // Waits for the controller to finish its work before the address is changed back, so that
        // the two saves do not overlap.
        Harness.runUntil(() -> controller.busyCount == 0);
        Harness.perform("edit siteTable 0 headlineUrl http://slashdot.org/slashdot.xml");
        Harness.perform("click saveButton");
    }
}
