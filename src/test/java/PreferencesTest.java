/*
 * Checks that the general preferences are kept in the SlashDock defaults plist and come back after
 * a restart of the preferences window. startProgram writes a defaults file holding authName and
 * authPass before the program starts, so the first test can look for those credentials on the
 * version check request. The second test changes every general control, then checks the persistent
 * domain and the file on disk. It then loads the SlashPrefs nib again and checks that each control
 * shows the kept value. Finally, turning auto update back on must bring one new Slashdot fetch.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSUserDefaults;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The general preferences, kept in user defaults and restored at the next start. */
public class PreferencesTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        // The server runs before the program starts, so the program's first requests, the version
        // check among them, are recorded in Harness.requests.
        Harness.serve();
        File defaults = new File(System.getProperty("user.home"), "Library/Preferences/SlashDock.plist");
        defaults.getParentFile().mkdirs();
        // Written before startWithDefaultSites, so the credentials are already in the defaults
        // when the program reads them at start.
        Files.writeString(defaults.toPath(), "{ authName = user; authPass = secret; }");
        Harness.startWithDefaultSites();
    }

    @Test
    public void proxyCredentialsComeFromTheDefaults() {
        // The version file must be requested with a Basic authorization built from the credentials
        // in the defaults. Passing the recorded requests as the message shows all of them when the
        // check fails.
        assertTrue(Harness.requests.toString(), Harness.requests.contains("GET http://slashdock-updates.example/config/slashdock.version Basic dXNlcjpzZWNyZXQ= "));
    }

    @Test
    public void settingsAreKeptAndRestored() {
        Harness.perform("click autoUpdateCheckbox");
        // Waits for the logged change before the remaining controls are touched.
        Harness.runUntilLogged("Disabling Auto Update");
        for (String name : new String[] {"flashingIconCheckbox", "displayUpdateTimeCheckbox", "displayAuthorCheckbox", "headlineStatusIndicatorCheckbox"}) {
            Harness.perform("click " + name);
        }
        Harness.perform("type timeoutTextField 3");
        // The timeout takes effect in HTTPAvatar as soon as it is typed, without a save.
        assertEquals(3, HTTPAvatar.DEFAULT_TIMEOUT);
        Harness.perform("type maxTitleTextField 40");
        Harness.perform("type ebayIdTextField alice");
        Harness.perform("type versionTrackerTextField 2");
        // A VersionTracker count and an eBay id each add a site after the two default ones, and
        // the eBay site is named from the typed id.
        assertEquals("Slashdot;Apple Hot News;VersionTracker OS X;eBay: alice;", Harness.names());

        NSDictionary kept = NSUserDefaults.standardUserDefaults().persistentDomainForName("SlashDock");
        // The original credentials are kept, and one key is added per changed control. The keys
        // for auto update, the flashing icon and the headline markers are negated, so clearing
        // those boxes stores YES.
        assertEquals("{authName=user, authPass=secret, disableUpdates=YES, disableFlashIcon=YES, displayUpdateTime=YES, displayAuthor=YES, "
            + "disableHeadlineMarkers=YES, timeoutLength=3, maxTitleLength=40, ebayId=alice, versionTrackerCount=2}", kept.toString());
        assertTrue(new File(System.getProperty("user.home"), "Library/Preferences/SlashDock.plist").length() > 0);

        // Set to 8 here so that the later timeout check proves that reloading the preferences put
        // it back to the kept 3.
        HTTPAvatar.setDefaultTimeout(8);
        // The nib makes fresh controls, so the values checked below can only come from the kept
        // defaults.
        NSApplication.loadNibNamed("SlashPrefs", SlashDockPrefsController.getInstance());
        // disableUpdates=YES appears as an unchecked box (state 0), while displayUpdateTime=YES
        // appears checked.
        assertEquals("state 0, enabled", Harness.perform("show autoUpdateCheckbox"));
        assertEquals("state 0, enabled", Harness.perform("show flashingIconCheckbox"));
        assertEquals("state 1, enabled", Harness.perform("show displayUpdateTimeCheckbox"));
        assertEquals("state 1, enabled", Harness.perform("show displayAuthorCheckbox"));
        assertEquals("state 0, enabled", Harness.perform("show headlineStatusIndicatorCheckbox"));
        assertEquals("3", Harness.perform("show timeoutTextField"));
        assertEquals(3, HTTPAvatar.DEFAULT_TIMEOUT);
        assertEquals("40", Harness.perform("show maxTitleTextField"));
        assertEquals("alice", Harness.perform("show ebayIdTextField"));
        assertEquals("2", Harness.perform("show versionTrackerTextField"));

        // Counting first means the wait below ends only after a new fetch follows the re-enabling.
        int before = Harness.logged("Preparing to fetch headlines from Slashdot");
        Harness.perform("click autoUpdateCheckbox");
        Harness.runUntilLogged("Enabling Auto Update");
        Harness.runUntil(() -> Harness.logged("Preparing to fetch headlines from Slashdot") == before + 1);
    }
}
