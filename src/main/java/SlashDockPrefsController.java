/*
 * Manages the application's preferences through one shared instance. It reads and writes per-user
 * defaults in the "SlashDock" persistent domain. It loads site configurations from a plist in the
 * user's Preferences folder, or from the bundled default, and turns them into the live site
 * objects that sites() combines with optional VersionTracker and eBay sites. The preferences table
 * edits a working copy of the configurations, which saveSites writes to disk and then merges back
 * into the live list. awakeFromNib has to run before the getters that read checkbox and text field
 * state. The class also acts as the table's data source, including drag-and-drop reordering and
 * dropping URL strings to add sites.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTabViewItem;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class SlashDockPrefsController extends NSObject {
    private final static String	SITE_TAB	    = "sites";
    private final static String	GENERAL_TAB	    = "general";

    private static final String DEFAULTS_ID	    = "SlashDock";
    private static final String SLASH_DOCK_PBOARD_TYPE  = "SlashDockPBoard";

    /**
     * Created eagerly; the constructor is private, so getInstance always hands out this object.
     * _initialized turns true only at the end of awakeFromNib.
     */
    private static SlashDockPrefsController	_instance	    = new SlashDockPrefsController();
    private static boolean			_initialized	    = false;

    protected SlashDockController	parent			    = null;

    protected Vector		slashSites		    = null;
    protected VersionTrackerSite    vtSite			    = null;
    protected Vector		ebaySites		    = null;

    /**
     * Working list behind the site table, built lazily from the live sites. Edits stay here until
     * saveSites; any tab switch sets it back to null so the next access rebuilds it.
     */
    NSMutableArray		editedSiteConfigurations    = null;

    NSPanel				panel					;
    NSButton			autoUpdateCheckbox		;
    NSButton			flashingIconCheckbox	;
    NSButton			displayUpdateTimeCheckbox; 
    NSButton			displayAuthorCheckbox;
    /**
     * Unlike the other outlets it starts as a real button, so disableHeadlineMarkers can read a
     * state from it even if no outlet replaces it.
     */
    NSButton			headlineStatusIndicatorCheckbox = new NSButton();
    NSTextField			timeoutTextField		;
    NSTextField			maxTitleTextField		;
    NSTextField			maxTitleLabel			;
    NSTextField			newUrlTextField			;
    NSTextField			ebayIdTextField			;
    NSTextField			versionTrackerTextField	;
    NSTabView			prefTabs				;
    NSTextField			urlLabel				;
    NSButton			addButton				;
    NSButton			addDefaultButton		;
    NSButton			deleteButton			;
    NSButton			saveButton				;
    NSTableView			siteTable				;
    NSTableColumn		enabledColumn			;

    /**
     * Index of the row being dragged, set by tableViewWriteRowsToPasteboard and read by the drop
     * validation and accept methods.
     */
    protected Number tOriginalRow;

    private SlashDockPrefsController () {

    }

    public boolean isInitialized () {
	return _initialized;
    }

    public synchronized static SlashDockPrefsController getInstance () {
	return _instance;
    }

    /**
     * Fills the list on first use with duplicate() of each AbstractSite's current configuration,
     * in slashSites order; when slashSites is null the result is an empty list.
     */
    private NSMutableArray editedSiteConfigurations () {
	if (editedSiteConfigurations == null) {
	    editedSiteConfigurations = new NSMutableArray();

	    if (slashSites() != null) {
		for (int i = 0; i < slashSites().size(); i++) {
		    if (slashSites().get(i) instanceof AbstractSite) {
			AbstractSite site = (AbstractSite)slashSites().get(i);
			if (site != null) {
			    editedSiteConfigurations.addObject(site.currentConfiguration().duplicate());
			}
		    }
		}
	    }
	}
	return editedSiteConfigurations;
    }

    public Vector slashSites () {
	return slashSites;
    }

    /**
     * Builds a new list on every call. With showSpecialFirst off, the order is slash sites, then
     * the VersionTracker site, then the eBay sites; with it on, the slash sites come last. The
     * VersionTracker and eBay sites are cached in fields and only rebuilt after
     * setVersionTrackerCount or setEbayId clears them.
     */
    public Vector sites () {
	Vector sites = new Vector();

	if (!showSpecialFirst()) {
	    sites.addAll(slashSites());
	}

	if (versionTrackerCount() > 0) {
	    if (vtSite == null) {
		vtSite = new VersionTrackerSite(new VersionTrackerSiteConfiguration(versionTrackerCount()), parent, debugEnabled(), disableUpdates());
	    }
	    sites.add(vtSite);
	}

	if (ebayUserId() != null && ebayUserId().length() > 0) {
	    if (ebaySites == null) {
		// break our comma-separated userId string
		NSArray usersArr = NSArray.componentsSeparatedByString(ebayUserId(), ",");
		if (usersArr != null) {
		    ebaySites = new Vector();
		    for (int i = 0; i < usersArr.count(); i++) {
			String userId = (String)usersArr.objectAtIndex(i);

			SlashDockEbaySite eBaySite = new SlashDockEbaySite(new SlashDockEbaySiteConfiguration(userId), parent, debugEnabled(), disableUpdates());
			ebaySites.add(eBaySite);
		    }
		}
	    }

	    if (ebaySites != null) {
		for (int i = 0; i < ebaySites.size(); i++) {
		    sites.add(ebaySites.get(i));
		}
	    }
	}

	if (showSpecialFirst()) {
	    sites.addAll(slashSites());
	}

	return sites;
    }


    /**
     * Merges new configurations into slashSites and keeps live sites that still match. The
     * configurations are walked from last to first and each is inserted at index 0, so slashSites
     * ends in configuration order. A configuration whose name equals an existing SlashDockSite's
     * headlineSiteName, ignoring case, updates that site instead of creating one. Original sites
     * left unmatched are deactivated and logged, then the dock menu is rebuilt.
     */
    private void initializeSitesWithConfigurations (NSArray newSiteConfigurationsArr) {
	AbstractSite site = null;

	// A mutable copy is needed because matched entries are removed during the backward walk;
	// removing index j leaves the indices below it unchanged.
	NSMutableArray newSiteConfigurations = new NSMutableArray(newSiteConfigurationsArr);

	final NSMutableArray originalSites;
	if (slashSites() == null) {
	    slashSites = new Vector();
	    originalSites = new NSMutableArray();
	} else {
	    // Snapshot taken before clearing, so the old site objects remain available for matching.
	    originalSites = MiscUtil.arrayFromVector(slashSites());
	    slashSites().removeAllElements();
	}

	if (debugEnabled()) {
	    System.out.println("newSiteConfigurations  contains " + newSiteConfigurations.count() + " sites");
	}
	if (newSiteConfigurations.count() > 0) {
	    for (int j = newSiteConfigurations.count() - 1; j >= 0; j--) {
		AbstractSiteConfiguration currentConfiguration = (AbstractSiteConfiguration)newSiteConfigurations.objectAtIndex(j);

		// check original sites to see if there is a match
		boolean found = false;
		// Example: configurations [A, B] and originals [B', C']. For j=1, B matches B' and
		// slashSites becomes [B']. For j=0, A has no match, a new site is made and slashSites
		// becomes [A, B']. C' is left over and gets deactivated below.
		for (int i = originalSites.count() - 1; i >= 0; i--) {
		    if (originalSites.objectAtIndex(i) instanceof SlashDockSite) {
			SlashDockSite originalSite = (SlashDockSite)originalSites.objectAtIndex(i);
			if (currentConfiguration.name().equalsIgnoreCase(originalSite.headlineSiteName())) {
			    originalSite.updateWithSiteConfiguration((SlashDockSiteConfiguration)currentConfiguration);

			    // The matched original is removed from the snapshot, so it can't match a second
			    // configuration and won't be deactivated.
			    slashSites().add(0, originalSite);

			    newSiteConfigurations.removeObjectAtIndex(j);
			    originalSites.removeObjectAtIndex(i);

			    found = true;
			    break;
			}
		    }
		}

		if (!found) {
		    site = null;

		    // Names recognised as Google groups get a GoogleNewsGroup; every other name gets a
		    // plain SlashDockSite.
		    if (GoogleNewsConfiguration.isGoogleGroup(currentConfiguration.name())) {
			site = new GoogleNewsGroup(currentConfiguration, parent, debugEnabled(), disableUpdates());
		    } else {
			site = new SlashDockSite(currentConfiguration, parent, debugEnabled(), disableUpdates());
		    }

		    if (site != null) {
			slashSites().add(0, site);
		    }
		}
	    }
	}

	for (int i = 0; i < originalSites.count(); i++) {
	    if (originalSites.objectAtIndex(i) instanceof AbstractSite) {
		AbstractSite originalSite = (AbstractSite)originalSites.objectAtIndex(i);
		originalSite.deactivate();

		SlashDockActivityLog.getInstance().addActionToLog("Removing configuration for " + originalSite.currentConfiguration().name());
	    }
	}

	DockMenuManager.getInstance().updateMenu();
    }

    /**
     * Uses the custom plist when it holds at least one entry and the bundled default otherwise.
     * Each dictionary's "name" decides its configuration class. After rebuilding the slash sites,
     * it builds the VersionTracker and eBay sites the same way sites() does, but only when those
     * caches are still empty.
     */
    public void initializeSites () {
	// find custom config
	NSArray configurations = customConfig(); //verify that this isn't null before defaulting
	if (configurations == null || configurations.count() == 0) {
	    if (debugEnabled()) {
		System.out.println("config dictionary is null.. using default");
	    }

	    // drop down to defaults if needed
	    SlashDockActivityLog.getInstance().addActionToLog("Loading default configuration");
	    configurations = defaultConfig();
	} else {
	    SlashDockActivityLog.getInstance().addActionToLog("Loading custom configuration");
	}

	NSMutableArray siteConfigurations = new NSMutableArray();
	for (int i = 0; i < configurations.count(); i++) {
	    NSDictionary dict = (NSDictionary)configurations.objectAtIndex(i);
	    AbstractSiteConfiguration configuration = null;

	    if (GoogleNewsConfiguration.isGoogleGroup((String)dict.objectForKey("name"))) {
		configuration = new GoogleNewsConfiguration(dict);
	    } else {
		configuration = new SlashDockSiteConfiguration(dict);
	    }

	    if (configuration != null) {
		siteConfigurations.addObject(configuration);

		if (configuration.enabled()) {
		    SlashDockActivityLog.getInstance().addActionToLog(configuration.name()+" configuration loaded");
		}
	    }
	}
	initializeSitesWithConfigurations(siteConfigurations);

	if (versionTrackerCount() > 0 && vtSite == null) {
	    vtSite = new VersionTrackerSite(new VersionTrackerSiteConfiguration(versionTrackerCount()), parent, debugEnabled(), disableUpdates());
	}

	if (ebayUserId() != null && ebayUserId().length() > 0 && ebaySites == null) {
	    // break our comma-separated userId string
	    NSArray usersArr = NSArray.componentsSeparatedByString(ebayUserId(), ",");
	    if (usersArr != null) {
		ebaySites = new Vector();
		for (int i = 0; i < usersArr.count(); i++) {
		    String userId = (String)usersArr.objectAtIndex(i);
		    SlashDockEbaySite eBaySite = new SlashDockEbaySite(new SlashDockEbaySiteConfiguration(userId), parent, debugEnabled(), disableUpdates());
		    ebaySites.add(eBaySite);
		}
	    }
	}
    }

    /**
     * Any failure (no file, unparseable text, top level not an array) is caught and logged, and
     * the method returns null, which initializeSites treats as having no custom configuration. The
     * bytes are decoded with the platform's default charset.
     */
    public NSMutableArray customConfig () {
	NSData config = null;
	NSMutableArray configurations = null;

	try {
	    String path = NSPathUtilities.stringByExpandingTildeInPath("~/Library/Preferences/SlashDock.config.plist");
	    File chkFile = new File(path);

	    config = NSData.dataWithContentsOfMappedFile(chkFile);

	    NSArray configArray = (NSArray)NSPropertyListSerialization.propertyListFromString(new String(config.bytes(0, config.length())));
	    if (configArray != null) {
		configurations = new NSMutableArray();
		configurations.addObjectsFromArray(configArray);
	    }
	} catch (Exception e) {
	    System.out.println("exception caught reading configuration file: "+e.getMessage());
	}

	return configurations;
    }

    /**
     * Reads the plist bundled with the application. Unlike customConfig it catches nothing, so a
     * missing or malformed resource throws to the caller.
     */
    public NSMutableArray defaultConfig () {
	String path = NSBundle.mainBundle().pathForResource("SlashDock.config", "plist");
	NSMutableArray configurations = new NSMutableArray();
	NSData config = NSData.dataWithContentsOfMappedFile(new File(path));
	configurations.addObjectsFromArray((NSArray)NSPropertyListSerialization.propertyListFromString(new String(config.bytes(0, config.length()))));

	return configurations;
    }

    /**
     * Each call reads the whole persistent domain afresh and copies it into a mutable dictionary
     * before the lookup.
     */
    public Object appDefaultForKey (String key) {
	NSMutableDictionary defaults = new NSMutableDictionary(NSUserDefaults.standardUserDefaults().persistentDomainForName(DEFAULTS_ID));
	return defaults.objectForKey(key);
    }

    /**
     * Read-modify-write of the whole domain, followed by synchronize, so the new value is on disk
     * straight away.
     */
    public void setAppDefaultForKey(Object value, String key) {
	NSMutableDictionary defaults = new NSMutableDictionary(NSUserDefaults.standardUserDefaults().persistentDomainForName(DEFAULTS_ID));
	defaults.setObjectForKey(value, key);
	NSUserDefaults.standardUserDefaults().setPersistentDomainForName(defaults, DEFAULTS_ID);
	NSUserDefaults.standardUserDefaults().synchronize();
    }

    /**
     * Booleans are stored as the strings "YES" and "NO". A missing key yields null and therefore
     * false.
     */
    public boolean appDefaultBooleanForKey (String key) {
	NSMutableDictionary defaults = new NSMutableDictionary(NSUserDefaults.standardUserDefaults().persistentDomainForName(DEFAULTS_ID));
	String value = (String)defaults.objectForKey(key);
	return ("YES".equalsIgnoreCase(value));
    }

    public void setAppDefaultBooleanForKey(boolean flag, String key) {
	NSMutableDictionary defaults = new NSMutableDictionary(NSUserDefaults.standardUserDefaults().persistentDomainForName(DEFAULTS_ID));
	defaults.setObjectForKey((flag ? "YES":"NO"), key);
	NSUserDefaults.standardUserDefaults().setPersistentDomainForName(defaults, DEFAULTS_ID);
	NSUserDefaults.standardUserDefaults().synchronize();
    }

    public void setParent (SlashDockController parent) {
	this.parent = parent;
    }

    /**
     * Selects the last tab before showing the panel as the key window.
     */
    public void bringPanelToFront () {
	prefTabs.selectLastTabViewItem(this);
	panel.makeKeyAndOrderFront(this);
    }

    public void localizeGUI () {

    }

    /**
     * Registered without an object filter, so it runs for a selection change in any table and uses
     * whichever table posted the notification.
     */
    public void updateDeleteButtonStatus (NSNotification changeNotification) {
	if (((NSTableView)changeNotification.object()).numberOfSelectedRows() > 0) {
	    deleteButton.setEnabled(true);
	} else {
	    deleteButton.setEnabled(false);
	}
    }

    /**
     * Copies stored defaults into the controls. Keys named "disable..." are inverted, so a stored
     * YES unchecks the box. It then wires the site table for drag and drop and as a data source
     * and puts a checkbox cell in the enabled column. It marks the controller initialized only
     * once all of this is done.
     */
    public void awakeFromNib () {
	NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("updateDeleteButtonStatus", new Class [] { NSNotification.class }), "NSTableViewSelectionDidChangeNotification", null);

	if (appDefaultBooleanForKey("disableUpdates")) {
	    autoUpdateCheckbox.setState(0);
	} else {
	    autoUpdateCheckbox.setState(1);
	}

	if (appDefaultBooleanForKey("disableFlashIcon")) {
	    flashingIconCheckbox.setState(0);
	} else {
	    flashingIconCheckbox.setState(1);
	}

	if (appDefaultBooleanForKey("displayUpdateTime")) {
	    displayUpdateTimeCheckbox.setState(1);
	} else {
	    displayUpdateTimeCheckbox.setState(0);
	}

	if (appDefaultBooleanForKey("displayAuthor")) {
	    displayAuthorCheckbox.setState(1);
	} else {
	    displayAuthorCheckbox.setState(0);
	}

	if (appDefaultBooleanForKey("disableHeadlineMarkers")) {
	    headlineStatusIndicatorCheckbox.setState(0);
	} else {
	    headlineStatusIndicatorCheckbox.setState(1);
	}

	Object appDefault = appDefaultForKey("timeoutLength");
	if (appDefault != null) {
	    timeoutTextField.setObjectValue(appDefault);
	} else {
	    timeoutTextField.setObjectValue(new Integer(HTTPAvatar.DEFAULT_TIMEOUT));
	}
	// Applied here because setTimeoutLength only runs when the user edits the field.
	HTTPAvatar.setDefaultTimeout(timeoutLength());

	appDefault = appDefaultForKey("maxTitleLength");
	if (appDefault != null) {
	    maxTitleTextField.setObjectValue(appDefault);
	} else {
	    // With no stored value, the maximum title length shown is 999.
	    maxTitleTextField.setObjectValue(new Integer(999));
	}

	appDefault = appDefaultForKey("ebayId");
	if (appDefault != null) {
	    ebayIdTextField.setObjectValue(appDefault);
	}

	appDefault = appDefaultForKey("versionTrackerCount");
	if (appDefault != null) {
	    versionTrackerTextField.setObjectValue(appDefault);
	} else {
	    versionTrackerTextField.setObjectValue(new Integer(0));
	}

	// The private type is for reordering rows within the table; the string type accepts dropped
	// URLs.
	siteTable.registerForDraggedTypes(new NSArray(new Object[] {SLASH_DOCK_PBOARD_TYPE, "NSStringPboardType"}));
	siteTable.setDataSource(this);

	NSButtonCell cell = new NSButtonCell();
	cell.setButtonType(NSButtonCell.SwitchButton);
	cell.setTitle("");
	cell.setAlternateTitle("");
	cell.setBordered(false);
	cell.setImagePosition(NSCell.ImageOnly);
	cell.setEditable(true);
	cell.setControlSize(NSCell.SmallControlSize);
	enabledColumn.setEditable(false);
	enabledColumn.setDataCell(cell);

	_initialized = true;
    }

    public String proxyUsername () {
	Object appDefault = appDefaultForKey("authName");
	if (appDefault != null) {
	    return (String)appDefault;
	}

	return null;
    }

    public String proxyPassword () {
	Object appDefault = appDefaultForKey("authPass");
	if (appDefault != null) {
	    return (String)appDefault;
	}

	return null;
    }

    public String ebayUserId () {
	Object appDefault = appDefaultForKey("ebayId");
	if (appDefault != null) {
	    return (String)appDefault;
	}

	return null;
    }

    public boolean showSpecialFirst () {
	return appDefaultBooleanForKey("showSpecialFirst");
    }

    public boolean debugEnabled () {
	return appDefaultBooleanForKey("debugEnabled");
    }

    /**
     * These getters reflect the controls' current state, not the stored defaults, and depend on
     * the outlets being connected. State 0 means unchecked.
     */
    public boolean disableFlashIcon () {
	return (flashingIconCheckbox.state() == 0);
    }

    public boolean disableUpdates () {
	return (autoUpdateCheckbox.state() == 0);
    }

    public boolean disableHeadlineMarkers () {
	return (headlineStatusIndicatorCheckbox.state() == 0);
    }

    public boolean displayLastUpdateTime () {
	return (displayUpdateTimeCheckbox.state() == 1);
    }

    public boolean displayAuthor () {
	return (displayAuthorCheckbox.state() == 1);
    }

    public int maxTitleLength () {
	return maxTitleTextField.intValue();
    }

    public int versionTrackerCount () {
	return versionTrackerTextField.intValue();
    }

    public int timeoutLength () {
	return timeoutTextField.intValue();
    }

    /**
     * Clearing the cache makes the next sites() call build eBay sites from the new id list.
     */
    public void setEbayId (NSTextField sender) {
	setAppDefaultForKey(sender.stringValue(), "ebayId");
	ebaySites = null;
    }

    /**
     * The menu is refreshed for the old VersionTracker site before the reference is dropped; the
     * next sites() call creates a new site with the new count.
     */
    public void setVersionTrackerCount (NSTextField sender) {
	setAppDefaultForKey(new Integer(sender.intValue()), "versionTrackerCount");
	if (vtSite != null) {
	    DockMenuManager.getInstance().updateMenuForSite(vtSite);
	    vtSite = null;
	}
    }

    /**
     * Menus for all sites are refreshed after the new length is stored.
     */
    public void setMaxTitleLength (NSTextField sender) {
	setAppDefaultForKey(new Integer(sender.intValue()), "maxTitleLength");
	DockMenuManager.getInstance().updateMenuForAllSites();
    }

    public void setTimeoutLength (NSTextField sender) {
	setAppDefaultForKey(new Integer(sender.intValue()), "timeoutLength");
	HTTPAvatar.setDefaultTimeout(timeoutLength());
    }

    /**
     * The checkbox has already changed when this runs, so the stored flag is its new state;
     * togglePaused flips each site whose pause state still differs from it, so sites that sites()
     * has just built with the new setting are left as they are.
     */
    public void enableAutoUpdate (NSButton sender) {
	setAppDefaultBooleanForKey(disableUpdates(), "disableUpdates");

	Vector tSites = sites();
	for (int i = 0; i < tSites.size(); i++) {
	    AbstractSite tSite = (AbstractSite)tSites.get(i);
	    // sites() includes the VersionTracker and eBay sites, so they are paused or resumed along
	    // with the slash sites.
	    if (tSite.paused != disableUpdates())
		tSite.togglePaused();
	}

	if (disableUpdates()) {
	    SlashDockActivityLog.getInstance().addActionToLog("Disabling Auto Update");
	} else {
	    SlashDockActivityLog.getInstance().addActionToLog("Enabling Auto Update");
	}
    }

    /**
     * Stores the inverted state, because the key records whether flashing is disabled.
     */
    public void enableFlashingIcon (NSButton sender) {
	setAppDefaultBooleanForKey(disableFlashIcon(), "disableFlashIcon");
    }

    public void enableHeadlineStatusIndicator (NSButton sender) {
	setAppDefaultBooleanForKey(disableHeadlineMarkers(), "disableHeadlineMarkers");
    }

    /**
     * Unlike the disable keys, this key and displayAuthor store the checkbox state directly; menus
     * for all sites are refreshed afterwards.
     */
    public void enableLastUpdateTime (NSButton sender) {
	setAppDefaultBooleanForKey(displayLastUpdateTime(), "displayUpdateTime");
	DockMenuManager.getInstance().updateMenuForAllSites();
    }

    public void enableAuthor (NSButton sender) {
	setAppDefaultBooleanForKey(displayAuthor(), "displayAuthor");
	DockMenuManager.getInstance().updateMenuForAllSites();
    }

    /**
     * Fetches the URL and, if it is an RSS 0.9, 1.0 or 2.0 feed with a channel title and link,
     * builds a full configuration with the default interval and enabled set. Otherwise (fetch
     * error, other format, no channel found) it falls back to a Google group configuration for a
     * "group:" prefix or to a bare configuration holding only the feed URL. The result is inserted
     * into the working list at the given index.
     */
    public void addNewSiteWithUrl (String siteUrl, int index) {
	AbstractSiteConfiguration siteConfiguration = null;

	if (siteUrl != null && siteUrl.trim().length() > 0) {
	    boolean channelFound = false;

	    try {
		Hashtable headerTable = new Hashtable();
		// Every request is sent with the user agent "Mozilla".
		headerTable.put("user-agent", "Mozilla");

		HTTPAvatar urlCaller = HTTPAvatar.createWithURL(siteUrl);
		urlCaller.setRequestPropertiesWithDictionary(headerTable);
		urlCaller.connection().setUseCaches(true);
		urlCaller.get();

		String fullRSSFeed = urlCaller.response();
		if (fullRSSFeed != null) {
		    // The first decode is used only to detect the declared encoding; the response is then
		    // decoded again with it.
		    fullRSSFeed = urlCaller.responseWithEncoding(SlashDockSite.encodingForResponse(fullRSSFeed));

		    if (fullRSSFeed != null) {
			int format = SlashDockSite.siteFormatForDocument(fullRSSFeed);

			// the three RSS formats carry channel information
			if (format == SlashDockSite.RSS_09_FORMAT || format == SlashDockSite.RSS_10_FORMAT || format == SlashDockSite.RSS_20_FORMAT) {
			    SPScanner scanner = new SPScanner(fullRSSFeed);
			    String siteName = null;
			    String urlString = null;
			    String descriptor = null;

			    // Searches successive channel sections in turn. A channel with a title but no link
			    // is skipped, and the scan moves on to the next "<channel". The first channel with
			    // both a title and a link ends the search, with its description if any.
			    while(!scanner.isAtEnd()) {
				scanner.scanUpToString("<channel");

				siteName = scanner.scanContentsOfTagIntoString("<title>","</title>");
				if (siteName != null) {
				    urlString = scanner.scanContentsOfTagIntoString("<link>","</link>");
				    if (urlString != null) {
					descriptor = scanner.scanContentsOfTagIntoString("<description>","</description>");

					channelFound = true;

					break;
				    }
				}
			    }
			    if (channelFound) {
				NSMutableDictionary newConfiguration = new NSMutableDictionary();
				newConfiguration.setObjectForKey(siteName, "name");
				newConfiguration.setObjectForKey(descriptor, "headlineDescriptor");
				newConfiguration.setObjectForKey(urlString, "headlineSiteUrl");
				newConfiguration.setObjectForKey(siteUrl, "headlineUrl");
				// The default interval is stored under the seconds key, and enabled is stored as
				// the string "true".
				newConfiguration.setObjectForKey(new Long(AbstractSiteConfiguration.DEFAULT_INTERVAL), "fetchIntervalInSeconds");
				newConfiguration.setObjectForKey("true", "enabled");
				siteConfiguration = new SlashDockSiteConfiguration(newConfiguration);
			    }
			}
		    }
		}
	    } catch (Exception e) {
		// we'll just turn this site into a single headlineUrl configuration
		System.out.println("Exception adding site "+siteUrl +": "+e.getMessage());
	    }
	}

	if (siteConfiguration == null) {
	    // Reached both on errors and when the feed has no usable channel.
	    if (siteUrl.startsWith("group:")) {
		siteConfiguration = new GoogleNewsConfiguration(siteUrl);
	    } else {
		siteConfiguration = new SlashDockSiteConfiguration();
		siteConfiguration.setHeadlineUrl(siteUrl);
	    }
	}

	// The table is told the row count changed before the new row is selected at its index.
	editedSiteConfigurations().insertObjectAtIndex(siteConfiguration, index);
	newUrlTextField.setStringValue("");
	siteTable.noteNumberOfRowsChanged();
	siteTable.selectRow(index, false);
    }

    public void addNewSite (NSButton sender) {
	// Appends the typed URL as the last row.
	addNewSiteWithUrl(newUrlTextField.stringValue(), editedSiteConfigurations().count());
    }

    /**
     * Changes only the working list: each default site is added unless an edited configuration
     * already has the same headlineUrl, and saveSites is still needed. Every default becomes a
     * SlashDockSiteConfiguration, even Google group names.
     */
    public void addDefaultSites (NSButton sender) {
	NSArray defaultSites = defaultConfig();

	int count = 0;
	for (int i = 0; i < defaultSites.count(); i++) {
	    NSDictionary siteDict = (NSDictionary)defaultSites.objectAtIndex(i);
	    SlashDockSiteConfiguration configuration = new SlashDockSiteConfiguration(siteDict);
	    boolean addIt = true;

	    if (configuration != null) {
		for (int y = 0; y < editedSiteConfigurations().count(); y++) {
		    AbstractSiteConfiguration editedConfiguration = (AbstractSiteConfiguration)editedSiteConfigurations().objectAtIndex(y);
		    if (editedConfiguration.headlineUrl().equals(configuration.headlineUrl())) {
			addIt = false;

			break;
		    }
		}

		if (addIt) {
		    count++;
		    editedSiteConfigurations().addObject(configuration);
		}
	    }
	}

	if (count > 0) {
	    SlashDockActivityLog.getInstance().addActionToLog("Adding "+count+" sites from default configuration");
	}
	siteTable.noteNumberOfRowsChanged();
    }

    /**
     * Selected row indices come in ascending order and are inserted at the front, so they are
     * removed from highest to lowest and no removal shifts a later target. Example: selection {1,
     * 3} becomes [3, 1], so row 3 is removed before row 1.
     */
    public void deleteSite (NSButton sender) {
	NSMutableArray itemsToRemove = new NSMutableArray();
	NSEnumerator itemsToRemoveEnumerator = siteTable.selectedRowEnumerator();
	while (itemsToRemoveEnumerator.hasMoreElements()) {
	    itemsToRemove.insertObjectAtIndex(itemsToRemoveEnumerator.nextElement(), 0);
	}

	for (int i = 0; i < itemsToRemove.count(); i++) {
	    int removeIndx = ((Number)itemsToRemove.objectAtIndex(i)).intValue();

	    editedSiteConfigurations().removeObjectAtIndex(removeIndx);
	}

	siteTable.deselectAll(null);
	siteTable.noteNumberOfRowsChanged();
    }

    /**
     * Writes the working list to disk first, then applies it to the live sites. The merge works on
     * its own copy, so the working list itself is left unchanged.
     */
    public void saveSites (NSButton sender) {
	SlashDockActivityLog.getInstance().addActionToLog("Saving site configuration");
	writeConfigFile();
	initializeSitesWithConfigurations(editedSiteConfigurations());
    }

    public void tabViewDidSelectTabViewItem (NSTabView tabView, NSTabViewItem tabViewItem) {
	// Any tab switch throws away unsaved table edits; the table then reloads from the live sites.
	editedSiteConfigurations = null;

	if (SITE_TAB.equals(tabView.selectedTabViewItem().identifier())) {
	    siteTable.noteNumberOfRowsChanged();
	}
    }

    /**
     * Serialises each edited configuration's dictionary as one XML plist array and overwrites the
     * user's config file. Failures are only printed.
     */
    public void writeConfigFile () {
	try {
	    String finalConfigString = null;
	    NSData finalConfigData = null;

	    NSMutableArray configArray = new NSMutableArray();
	    for (int i = 0; i < editedSiteConfigurations().count(); i++) {
		AbstractSiteConfiguration conf = (AbstractSiteConfiguration)editedSiteConfigurations().objectAtIndex(i);
		configArray.addObject(conf.dictionaryRepresentation());
	    }

	    // write configuration array to file
	    finalConfigData = NSPropertyListSerialization.XMLDataFromPropertyList(configArray);
	    finalConfigString = new String(finalConfigData.bytes(0, finalConfigData.length()));
	    MiscUtil.writeToFile(finalConfigString, NSPathUtilities.stringByExpandingTildeInPath("~/Library/Preferences/SlashDock.config.plist"));
	} catch (Exception e) {
	    System.out.println("exception caught writing configuration file: "+e.getMessage());
	    e.printStackTrace();
	}
    }

    // table data source methods
    public int numberOfRowsInTableView (NSTableView aTableView) {
	return editedSiteConfigurations().count();
    }

    /**
     * The interval column shows minutes by integer division of the stored seconds: 3600 shows 60,
     * 90 shows 1. The enabled column returns 1 for enabled and null otherwise, which leaves the
     * checkbox cell off. Other columns use the column identifier as the dictionary key.
     */
    public Object tableViewObjectValueForLocation (NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) {
	AbstractSiteConfiguration configuration = (AbstractSiteConfiguration)editedSiteConfigurations().objectAtIndex(rowIndex);
	NSDictionary dictionary = configuration.dictionaryRepresentation();

	if (aTableColumn.identifier().equals("fetchIntervalInSeconds")) {
	    Number value = (Number)dictionary.objectForKey("fetchIntervalInSeconds");
	    if (value != null) {
		return new Long(value.intValue()/60);
	    }

	    return value;
	} else if (aTableColumn.identifier().equals("enabled")) {
	    if (AbstractSiteConfiguration.booleanForEnabledString((String)dictionary.objectForKey("enabled"))) {
		return new Long(1L);
	    } else {
		return null;
	    }
	} else {
	    return dictionary.objectForKey(aTableColumn.identifier());
	}
    }

    public Object tableViewSetObjectValueForLocation (NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex) {
	AbstractSiteConfiguration configuration = (AbstractSiteConfiguration)editedSiteConfigurations().objectAtIndex(rowIndex);
	// The column identifier doubles as the configuration key.
	configuration.updateValueForKey(anObject, (String)aTableColumn.identifier());

	if (aTableColumn.identifier().equals("enabled")) {
	    // Reloading after an enabled toggle redraws the checkbox from the updated configuration.
	    aTableView.reloadData();
	}

	return null;
    }

    // table drag and drop methods; 1 is "drop above", 16 is the move operation, 0 refuses the drop
    public int tableViewValidateDrop (NSTableView aTableView, NSDraggingInfo info, int row, int oper) {
	NSArray types = info.draggingPasteboard().types();
	// Row -1 means there is no target row. Example: when dragging row 2, dropping above row 2 or
	// row 3 would leave it in place, so both are refused.
	if (types.containsObject(SLASH_DOCK_PBOARD_TYPE) && (row != -1 && oper == 1)) {
	    // a row can't be dropped onto its own position
	    if (row != tOriginalRow.intValue() && row != tOriginalRow.intValue() + 1) {
		return 16;
	    }
	} else {
	    // External string drags are accepted above any row; other pasteboard types are printed and
	    // refused.
	    if (types.containsObject("NSStringPboardType") && oper == 1) {
		return 16;
	    }
	    System.out.println(types.toString());
	}

	return 0;
    }

    /**
     * Only single-row drags are started. The pasteboard gets empty data under the private type,
     * and the dragged row is kept in tOriginalRow.
     */
    public boolean tableViewWriteRowsToPasteboard (NSTableView aTableView, NSArray rowsArray, NSPasteboard pasteboard) {
	if (rowsArray.count() == 1) {
	    pasteboard.declareTypes(new NSArray(SLASH_DOCK_PBOARD_TYPE), null);
	    tOriginalRow = (Number)rowsArray.objectAtIndex(0);
	    pasteboard.setDataForType(new NSData(), SLASH_DOCK_PBOARD_TYPE);

	    return true;
	}

	return false;
    }

    public boolean tableViewAcceptDrop (NSTableView aTableView, NSDraggingInfo info, int row, int oper) {
	NSPasteboard pasteboard = info.draggingPasteboard();

	// Internal drags declare only the private type, so finding a string means the drop came from
	// outside and adds a new site at the drop row.
	if (pasteboard.availableTypeFromArray(new NSArray("NSStringPboardType")) != null) {
	    addNewSiteWithUrl(pasteboard.stringForType("NSStringPboardType"), row);
	} else {
	    int targetRow = row;
	    // Removing the original shifts later rows up by one. Example: in [a,b,c,d,e], dragging b
	    // (row 1) above e (row 4) removes b and inserts it at 3, giving [a,c,d,b,e].
	    if (targetRow > tOriginalRow.intValue()) {
		targetRow--;
	    }

	    AbstractSiteConfiguration conf = (AbstractSiteConfiguration)editedSiteConfigurations().objectAtIndex(tOriginalRow.intValue());
	    editedSiteConfigurations().removeObjectAtIndex(tOriginalRow.intValue());
	    editedSiteConfigurations().insertObjectAtIndex(conf, targetRow);

	    aTableView.selectRow(targetRow, false);
	    aTableView.reloadData();
	}

	return true;
    }
}
