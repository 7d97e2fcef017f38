/*
 * Checks the printed Dock menu of one program started while the server offers a newer version. The
 * menu prints each item with its number path, indenting submenu items under their site. Preference
 * clicks change item text and state in place, so each test reverts its own changes at the end for
 * the tests after it. A second controller built directly shows that a file download address is
 * refused, leaving only the version number.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Dock menu, and the new version. */
public class DockMenuTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Harness.serve();
        // Put after serve(), which stores the 2.3.8 document, and before startup, so the program
        // sees 2.4.0 when it starts.
        Harness.docs.put("/config/slashdock.version",
            "{ version = 2.4.0; downloadUrl = \"http://www.slashdock.example/SlashDock-2.4.0.dmg\"; }");
        Harness.startWithDefaultSites();
    }

    @Test
    public void dockMenuListsTheSitesAndTheirHeadlines() {
        // Each site gets a submenu of its description, a separator, its headlines and an Update
        // item; item 2 is there because 2.4.0 was served.
        assertEquals("1 SlashDock Headlines 2.3.8\n2 New version (2.4.0)\n3 ---\n"
            + "4 Slashdot\n  4.1 Slashdot: News for nerds, stuff that matters\n  4.2 ---\n  4.3 Story & one [on]\n  4.4 Story two [on]\n  4.5 ---\n  4.6 Update\n"
            + "5 Apple Hot News\n  5.1 Apple Hot News\n  5.2 ---\n  5.3 H1 [on]\n  5.4 H2 [on]\n  5.5 ---\n  5.6 Update\n"
            + "6 ---\n7 Update All\n8 View Digest\n9 ---\n10 Preferences\n11 Activity Viewer", Harness.perform("dock"));

        Harness.perform("click displayUpdateTimeCheckbox");
        Harness.perform("click displayAuthorCheckbox");
        Harness.perform("click headlineStatusIndicatorCheckbox");
        // With a 16-character limit the title with its author is cut: Story & one [timothy]
        // becomes Story & one [tim, exactly 16 characters. The disabled update time follows the
        // description, and the state markers are gone.
        Harness.perform("type maxTitleTextField 16");
        String menu = Harness.perform("dock");
        assertTrue(menu, menu.matches("(?s).*\n  4.1 Slashdot: News for nerds, stuff that matters\n"
            + "  4.2 \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4} \\[disabled\\]\n  4.3 ---\n  4.4 Story & one \\[tim\n  4.5 Story two\n.*"));
        // Clicking each checkbox again and typing a large limit put the shared preferences back
        // for later tests.
        Harness.perform("click displayUpdateTimeCheckbox");
        Harness.perform("click displayAuthorCheckbox");
        Harness.perform("click headlineStatusIndicatorCheckbox");
        Harness.perform("type maxTitleTextField 999");
    }

    @Test
    public void specialSitesComeLastOrFirst() {
        // A positive count adds the version tracker site, listed after the ordinary sites; with
        // showSpecialFirst it comes right after the top separator, its count in the description
        // item.
        Harness.perform("type versionTrackerTextField 3");
        assertEquals("Slashdot;Apple Hot News;VersionTracker OS X;", Harness.names());
        SlashDockPrefsController.getInstance().setAppDefaultBooleanForKey(true, "showSpecialFirst");
        String menu = Harness.perform("dock");
        assertTrue(menu, menu.contains("\n3 ---\n4 VersionTracker OS X\n  4.1 Mac OS X Updates (3)\n"));
        SlashDockPrefsController.getInstance().setAppDefaultBooleanForKey(false, "showSpecialFirst");
        // Resets the count to 0 for later tests.
        Harness.perform("type versionTrackerTextField 0");
    }

    @Test
    public void newVersionItemOpensTheDownloadAndOtherSchemesAreRefused() {
        Harness.printed();
        // Item 2 is the New version item; choosing it prints the open of the served download
        // address.
        Harness.perform("dock 2");
        assertEquals("open http://www.slashdock.example/SlashDock-2.4.0.dmg\n", Harness.printed());

        Harness.docs.put("/config/slashdock.version", "{ version = 2.5.0; downloadUrl = \"file:///etc/passwd\"; }");
        // A fresh controller reads the changed version document: the number is kept but the file
        // address comes back null, so downloadNewVersion reports an unsupported URL null instead
        // of opening anything.
        SlashDockController other = new SlashDockController();
        other.checkForNewVersion();
        assertEquals("2.5.0", other.newVersionNumber());
        assertNull(other.newVersionDownloadUrl());
        other.downloadNewVersion(null);
        assertTrue(Harness.printed().contains("unsupported URL null"));
    }
}
