/*
 * Central application controller. On nib load it wires up the preferences, activity log and dock
 * menu singletons, checks a remote property list for a newer release, loads the dock icon images
 * and starts two repeating run-loop timers. Site fetches bracket their work with the
 * register...Started and Finished calls, which keep busyCount. While busyCount is positive, the
 * half-second timer animates the busy icons; otherwise the three-second timer shows the standard
 * icon or alternates it with the last site image. It is also the application delegate, supplying
 * the dock menu and resetting the icon on quit, and it appends batched text to the activity view.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

import java.net.MalformedURLException;
import java.net.URL;

 /**
 * The main Application Controller
 * This class controls access to the image, main app menu (including updating
 * the digest options), and provides control access to the other main
 * components of the SlashDock application.
 */
public class SlashDockController extends NSObject {
	public static final String VERSION = "2.3.8";

    boolean debug = false;

	/**
	 * shouldFlash is set when a site finishes with an image, and cleared when the dock menu opens
	 * or the app quits; dockIconIsStandard records which image was shown last so the flash timer
	 * can alternate.
	 */
	boolean shouldFlash = false;
	boolean dockIconIsStandard = true;

	boolean timersReleased = false;

	/** when checking for new versions, this holds the downloadable URL */
	protected String newVersionDownloadUrl = null;

	/** when checking for new versions, this holds the remote version number */
	protected String newVersionNumber = null;
	
	protected NSImage customImage = null;
	protected NSImage standardImage = null;
    protected NSImage busy1 = null;
    protected NSImage busy2 = null;
    protected NSImage busy3 = null;

    /**
     * Frame counter for the busy animation; flashBusyDockIcon wraps it to 0..3 before use, so
     * starting at 1 the first frame shown is busy2.
     */
    protected int busyImageInt = 1;
    /**
     * Number of site fetches in progress; each Started call needs a matching Finished call, or the
     * busy animation never stops and the flash timer stays idle.
     */
    protected int busyCount = 0;

	protected NSTimer flashTimer = null;
	protected NSTimer busyTimer = null;

	protected NSMenu slashMenu;

	protected NSPanel activityViewer;

        public NSTextView activityTable;

	public void awakeFromNib() {
        DockMenuManager.getInstance().setController(this);

		SlashDockPrefsController prefs = SlashDockPrefsController.getInstance();
		prefs.setParent(this);
		NSApplication.loadNibNamed("SlashPrefs", prefs);

		debug = prefs.debugEnabled();

		if (debug) {
			System.out.println("slashdock initializing");
		}

        // Proxy credentials are set before checkForNewVersion so that its HTTP fetch already uses
        // them.
        HTTPAvatar.setProxyAuthentication(prefs.proxyUsername(), prefs.proxyPassword());
		
        checkForNewVersion();

		// The log singleton must exist before addActionToLog, since getInstance returns null until
		// initWithController creates it.
		SlashDockActivityLog.initWithController(this);
		SlashDockActivityLog.getInstance().addActionToLog("SlashDock Started");

        prefs.initializeSites();

		String iconPath = NSBundle.mainBundle().pathForResource("SlashDock", "tiff");
		standardImage = new NSImage(iconPath, false);
		busy1 = new NSImage(NSBundle.mainBundle().pathForResource("SlashDock1", "tiff"), false);
		busy2 = new NSImage(NSBundle.mainBundle().pathForResource("SlashDock2", "tiff"), false);
		busy3 = new NSImage(NSBundle.mainBundle().pathForResource("SlashDock3", "tiff"), false);
		updateDockIcon(standardImage);
		
		// Both timers check busyCount in opposite ways, so only one of them changes the icon on
		// any tick.
		flashTimer = new NSTimer(3.0, this, new NSSelector("flashDockIcon", new Class[] {NSTimer.class}), null, true);
		NSRunLoop.currentRunLoop().addTimerForMode(flashTimer, "NSDefaultRunLoopMode");
		
		busyTimer = new NSTimer(.5, this, new NSSelector("flashBusyDockIcon", new Class[] {NSTimer.class}), null, true);
		NSRunLoop.currentRunLoop().addTimerForMode(busyTimer, "NSDefaultRunLoopMode");

		// Registered as delegate last, after standardImage is loaded, which
		// applicationShouldTerminate uses.
		NSApplication.sharedApplication().setDelegate(this);
	}

	public String newVersionDownloadUrl() {
		return newVersionDownloadUrl;
	}
	
	public String newVersionNumber() {
		return newVersionNumber;
	}

	/**
	 * fetches the remote version file
	 * and compares the remote version number with the bundled one
	 */
	public void checkForNewVersion() {
		// The response is read as a property list. newVersionNumber is kept even when it equals
		// VERSION, but a download URL is stored only when the versions differ (a missing version
		// key also counts as different) and the URL passes isWebUrl; any exception is only logged.
		try {
			HTTPAvatar ha = HTTPAvatar.createWithURL("http://slashdock-updates.example/config/slashdock.version");
			ha.get();
			String remoteVersionText = ha.response();

			if (remoteVersionText != null) {
				NSDictionary versionDict = (NSDictionary) NSPropertyListSerialization.propertyListFromString(remoteVersionText);

				if (versionDict != null) {
					newVersionNumber = (String) versionDict.objectForKey("version");
					
					if (!VERSION.equals(newVersionNumber)) {
						String downloadUrl = (String) versionDict.objectForKey("downloadUrl");
						if (isWebUrl(downloadUrl)) {
							newVersionDownloadUrl = downloadUrl;
						}
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println("Exception checking for update: " + e.getMessage());
            e.printStackTrace();
        }	
	}

	/**
	 * Accepts only strings that java.net.URL can parse with an http or https scheme; null,
	 * malformed input or other schemes such as file give false.
	 */
	private static boolean isWebUrl(String s) {
		if (s == null) {
			return false;
		}
		try {
			String protocol = new URL(s).getProtocol();
			return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
		}
		catch (MalformedURLException e) {
			return false;
		}
	}

	/** opens the download URL of the new version found earlier */
	public void downloadNewVersion(Object sender) {
		try {
			// newVersionDownloadUrl is still null when no newer version was found, so this check
			// also covers a click before or without an update.
			if (!isWebUrl(newVersionDownloadUrl)) {
				System.out.println("SlashDock: exception downloading new version: unsupported URL " + newVersionDownloadUrl);
				return;
			}
			NSWorkspace.sharedWorkspace().openURL(new URL(newVersionDownloadUrl));
		}
		catch (Exception e) {
			System.out.println("SlashDock: exception downloading new version: " + e.getMessage());
		}
	}

	public synchronized void appendToActivityLog(String newText) {
		// Rebuilds the whole text rather than appending, then scrolls to a zero-length range at
		// the new end so the latest lines are visible; the activity log's timer calls this with
		// batched lines.
		String existingText = activityTable.string();
		
		newText = existingText + newText;
		activityTable.setString(newText);
		
		NSRange r = new NSRange(newText.length(), 0);
		
		activityTable.scrollRangeToVisible(r);
		
		activityTable.didChangeText();
	}

    public void flashBusyDockIcon(NSTimer t) {
        if (busyCount > 0) {
			// Frames map 0 to busy1, 1 to busy2, 2 to busy3 and 3 to busy2 again, giving a
			// back-and-forth animation; after the increment below the value can reach 4, which
			// this modulo folds back to 0 on the next tick.
			busyImageInt = busyImageInt % 4;
			
			if (busyImageInt == 0) {
				updateDockIcon(busy1);
			}
			else if (busyImageInt == 1 || busyImageInt == 3) {
				updateDockIcon(busy2);
			}
			else if (busyImageInt == 2) {
				updateDockIcon(busy3);
			}
			
			busyImageInt++;
			// Marks the icon non-standard so that on its first tick after busyCount returns to
			// zero, flashDockIcon puts the standard image back in every branch.
			dockIconIsStandard = false;        
        }
    }
	
	public void flashDockIcon(NSTimer t) {
        // While fetches run, the busy timer owns the icon; otherwise, with flashing allowed and a
        // site image pending, each tick swaps customImage and the standard icon.
        if (busyCount > 0) {
			// don't bother updating image
		}
		else if (SlashDockPrefsController.getInstance().disableFlashIcon()) {
			updateDockIcon(standardImage);
			dockIconIsStandard = true;
		}
		else if (shouldFlash) {
			if (dockIconIsStandard) {
				updateDockIcon(customImage);
				dockIconIsStandard = false;
			}
			else {
				updateDockIcon(standardImage);
				dockIconIsStandard = true;
			}
		}
		else {
			updateDockIcon(standardImage);
			dockIconIsStandard = true;
		}
	}

	public void updateDockIcon(NSImage i) {
		try {
			// Null is skipped, for example customImage before any site has reported an image.
			if (i != null) {
				NSApplication.sharedApplication().setApplicationIconImage((NSImage) i.clone());
			}
		}
		catch (Exception e) {
			System.out.println("exception caught in updateDockIcon: " + e.getMessage());
		}
	}
	
	/** called to reflect that a specific site is getting ready to fetch updates (for busy flag) */
	public synchronized void registerSiteHeadlinesUpdateStarted(AbstractSite s) {
		// Synchronized together with the Finished method so that concurrent site fetches keep an
		// exact count.
		busyCount++;

		if (debug) {
			System.out.println("busyCount incremented to " + busyCount);
		}
	}

	/** called to reflect that a specific site has stopped fetching updates (for busy flag) */
	public synchronized void registerSiteHeadlinesUpdateFinished(AbstractSite s, NSImage siteImage) {
		busyCount--;

		if (debug) {
			System.out.println("busyCount decremented to " + busyCount);
		}
		
		if (siteImage != null) {
			try {
				// A copy is kept as the flash image; if cloning is refused, the shared instance is
				// used instead.
				customImage = (NSImage) siteImage.clone();
			}
			catch (CloneNotSupportedException cne) {
				if (debug) {
					System.out.println("clone of NSImage not supported!");
				}
				customImage = siteImage;
			}
			
			// Only a finished fetch that supplied an image starts flashing; the dock menu is
			// rebuilt for the site either way.
			shouldFlash = true;
		}
		
		if (debug) {
			System.out.println("registerSiteHeadlinesUpdateFinished() going to call DockMenuManager.updateMenuForSite()");
		}
		
		DockMenuManager.getInstance().updateMenuForSite(s);
		
        if (debug) {
			System.out.println("registerSiteHeadlinesUpdateFinished() finished DockMenuManager.updateMenuForSite()");
		}
	}

	public void showPreferences(Object sender) {
		SlashDockPrefsController.getInstance().bringPanelToFront();
	}

	public void showActivityViewer(Object sender) {
		activityViewer.makeKeyAndOrderFront(this);
	}

	public void viewDigest(Object sender) {
		DockMenuManager.getInstance().showDigest(sender);
	}

	public void updateAll(Object sender) {
		DockMenuManager.getInstance().updateAll(sender);
	}

	/**
	 * delegate NSApplication method to return a new dock menu
	 * @param app the com.apple.cocoa.application.NSApplication that is asking for the dock menu
	 * @return if not null, the com.apple.cocoa.application.NSMenu that is to be displayed as the dock menu
	 */
	public NSMenu applicationDockMenu(NSApplication app) {
		// Opening the dock menu stops flashing, and marking the icon non-standard makes the next
		// flash tick restore the standard image.
		shouldFlash = false;
		dockIconIsStandard = false;
		return DockMenuManager.getInstance().slashMenu();
	}

	public boolean applicationShouldTerminate(NSApplication app) {
        shouldFlash = false;
        // The icon is reset before quitting; returning true lets termination go ahead.
        updateDockIcon(standardImage);
		return true;
	}

    /** handler for the SlashDock AppleScript command; currently does nothing */
    public NSObject handleUpdateHeadlinesAS(NSScriptCommand command) {
        // Returns null without acting; SlashDockScriptCommand carries out the update itself.
        return null;
    }
}
