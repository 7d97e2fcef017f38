/*
 * Builds the SlashDock dock menu and carries out the actions behind its items. It can also write
 * an HTML digest of current headlines into the user's Application Support folder and open it. A
 * single instance is created when the class loads. Each fixed item targets that instance, and its
 * selector names one of the public methods here that take a sender argument. setController must be
 * called before slashMenu or any action that forwards to the controller, because those calls use
 * the controller field without a null check.
 */
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSFormatter;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSGregorianDateFormatter;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSSelector;

import java.net.URL;
import java.util.Vector;

/**
 * Singleton class that builds the dock menu and provides the actions
 * behind its items.
 */
public class DockMenuManager extends NSObject 
{
    /**
     * Each slashMenu call replaces this with a fresh array holding every item and site submenu
     * added in that build, so entries from earlier builds are dropped.
     */
    private static NSMutableArray _stuff = new NSMutableArray();
    /**
     * The tilde is expanded to the user's home folder; buildDigestFile creates this folder on
     * demand before writing into it.
     */
    private static String _digestFilepath = NSPathUtilities.stringByExpandingTildeInPath("~/Library/Application Support/SlashDock");
    private static String _digestFileName = _digestFilepath + "/digest.html";
    protected SlashDockController controller;

    protected NSMenu slashMenu;

    /**
     * Created eagerly at class load by the private constructor; getInstance only returns this
     * reference.
     */
    private static DockMenuManager _instance = new DockMenuManager();	

    private NSMenuItem slashDockMenuItem ( )
    {
        // The selector name must match the public method lauchSlashDockSite(Object) exactly,
        // spelling included, or the item has no method to call; unlike the other items, this title
        // is not localized.
        NSMenuItem slashDockItem = new NSMenuItem("SlashDock Headlines 2.3.8",
						  new NSSelector("lauchSlashDockSite", new Class[] { Object.class } ),
						  "");
        slashDockItem.setTarget(this);
        slashDockItem.setEnabled(true);
        return slashDockItem;
    }

    private NSMenuItem newVersionMenuItem ( )
    {
        // The title joins the localized label with the controller's version number in parentheses,
        // so the controller must already be set.
        NSMenuItem newVersionItem = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("New version", "", "") + " (" + controller.newVersionNumber() + ")",
						   new NSSelector("downloadNewVersion", new Class[] { Object.class } ),
						   "");
        newVersionItem.setTarget(this);
        newVersionItem.setEnabled(true);
        return newVersionItem;
    }

    private NSMenuItem updateAllMenuItem ( )
    {
        NSMenuItem updateAllItem = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("Update All", "", ""),
						  new NSSelector("updateAll", new Class[] { Object.class } ),
						  "");
        updateAllItem.setTarget(this);
        updateAllItem.setEnabled(true);
        return updateAllItem;
    }

    private NSMenuItem preferencesMenuItem ( )
    {
        NSMenuItem preferencesMenuItem = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("Preferences", "", ""),
							new NSSelector("showPreferences", new Class[] { Object.class } ),
							"");
        preferencesMenuItem.setTarget(this);
        preferencesMenuItem.setEnabled(true);
        return preferencesMenuItem;
    }

    private NSMenuItem activityViewerMenuItem ( )
    {
        NSMenuItem activityViewerItem = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("Activity Viewer", "", ""),
						       new NSSelector("showActivityViewer", new Class[] { Object.class } ),
						       "");
        activityViewerItem.setTarget(this);
        activityViewerItem.setEnabled(true);
        return activityViewerItem;
    }

    private NSMenuItem showDigestMenuItem ( )
    {
        NSMenuItem showDigestItem = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("View Digest", "", ""),
						   new NSSelector("showDigest", new Class[] { Object.class } ),
						   "");
        showDigestItem.setTarget(this);
        showDigestItem.setEnabled(true);
        return showDigestItem;
    }

    private DockMenuManager ( ) 
    {
        super();
    }

    public static synchronized DockMenuManager getInstance ( ) 
    {
        return _instance;
    }

    public void setController (SlashDockController controller)
    {
        this.controller = controller;
    }

    public void updateMenu ( )
    {
    }

    /**
     * Update the dock menu for the given site
     */
    public void updateMenuForSite (AbstractSite site) 
    {
        this.updateMenu();
    }

    /**
     * Update the dock menu only, for all sites
     */
    public void updateMenuForAllSites ( ) 
    {
        this.updateMenu();
    }

    /**
     * Walks from the last index down so that removing item i never shifts an index still to be
     * visited; nested NSMenu entries are emptied recursively before removal, and a null or empty
     * menu returns at once.
     */
    private void removeAllItemsFromMenu (NSMenu menu)
    {
        if (menu == null || menu.numberOfItems() <= 0)
            return;
        for (int i = (menu.itemArray().count() - 1); i >= 0; --i) {
            Object item = menu.itemArray().objectAtIndex(i);
            if (item instanceof NSMenuItem) {
                menu.removeItemAtIndex(i);
            } else if (item instanceof NSMenu) {
                this.removeAllItemsFromMenu((NSMenu)item);
                menu.removeItemAtIndex(i);
            }
        }
    }


    /**
     * Builds a new menu on every call and keeps it in the slashMenu field, in this order: title,
     * optional new-version item, separator, one submenu per enabled site in preference order,
     * separator, Update All, View Digest, separator, Preferences, Activity Viewer. For example,
     * three sites with two enabled and no new version give 1+1+2+1+2+1+2 = 10 entries.
     */
    public NSMenu slashMenu ( ) 
    {
        slashMenu = new NSMenu("SlashDock");
        _stuff = new NSMutableArray();
        Vector sites = SlashDockPrefsController.getInstance().sites();
        int siteCount = sites.size();
        NSMenuItem slashMenuItem = this.slashDockMenuItem();
        _stuff.addObject(slashMenuItem);
        slashMenu.addItem(slashMenuItem);
        AbstractSite site = null;

        // The new-version item is added only when the controller reports a download URL.
        if (controller.newVersionDownloadUrl() != null) {
            NSMenuItem updateMenuItem = this.newVersionMenuItem();
            _stuff.addObject(updateMenuItem);
            slashMenu.addItem(updateMenuItem);
        }
        slashMenu.addItem((NSMenuItem)NSMenuItem.protocolSeparatorItem());

        for (int i = 0; i < siteCount; i++) {
            site = (AbstractSite)sites.get(i);
            if (site.isEnabled()) {
                // A site item has no action of its own; choosing it only opens the submenu
                // attached to it.
                NSMenuItem item = new NSMenuItem(site.headlineSiteName(), null, "");
                item.setEnabled(true);
                _stuff.addObject(item);
                slashMenu.addItem(item);
                NSMenu menu = site.menu();
                _stuff.addObject(menu);
                slashMenu.setSubmenuForItem(menu, item);
            }
        }

        slashMenu.addItem((NSMenuItem)NSMenuItem.protocolSeparatorItem());
        NSMenuItem menuItem = this.updateAllMenuItem();
        _stuff.addObject(menuItem);
        slashMenu.addItem(menuItem);

        menuItem = this.showDigestMenuItem();
        _stuff.addObject(menuItem);
        slashMenu.addItem(menuItem);

        slashMenu.addItem((NSMenuItem)NSMenuItem.protocolSeparatorItem());

        menuItem = this.preferencesMenuItem();
        _stuff.addObject(menuItem);
        slashMenu.addItem(menuItem);

        menuItem = this.activityViewerMenuItem();
        _stuff.addObject(menuItem);
        slashMenu.addItem(menuItem);

        return slashMenu;
    }

    /**
     * For all enabled sites, write an HTML page with currently fetched headlines.
     */
    public void buildDigestFile()
    {
        // Only enabled sites with at least one current headline get a section, each with a linked
        // site name, an optional update time and a list of headlines.
        Vector sites = SlashDockPrefsController.getInstance().sites();
        AbstractSite site = null;
        Vector headlines;
	    // This one formatter serves both the page header timestamp and each site's update time.
	    NSGregorianDateFormatter dateFormatter = new NSGregorianDateFormatter("%c", false);
        String escapedDescription;
        int i, k, headlineCount, maxTitleLength;
        boolean author = SlashDockPrefsController.getInstance().displayAuthor();
        String title, notes = "", updateTime = "";
        int siteCount = sites.size();

		try
		{
			// If formatting fails, notes stays empty and the header shows no time.
			notes = dateFormatter.stringForObjectValue(new NSGregorianDate());
		}
		catch(NSFormatter.FormattingException fe)
		{}

        StringBuffer sb = new StringBuffer();
		sb.append("<html><head><title>SlashDock Digest</title></head><meta NAME=\"description\" CONTENT=\"SlashDock Digest\"><meta HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;\"><body TEXT =\"#000000\" BGCOLOR =\"#FFFFFF\"><font size=\"3\">SlashDock Digest<br>");
		sb.append(notes + "</font><br>");
		sb.append("<hr>");

        for(i=0; i<siteCount; i++)
        {
            site = (AbstractSite)sites.get(i);
            // Reset for each site so one site's update time never appears under the next site.
            updateTime = "";

            if (site.isEnabled())
            {

                // The headlines are copied into a new Vector, and the loop below works on that
                // copy.
                headlines = new Vector(site.currentHeadlines());
                headlineCount = headlines.size();
                if (headlineCount > 0)
                {
                	sb.append("<br>");
                	sb.append("<a HREF=\"").append(site.headlineSiteUrl()).append("\">").append(site.headlineSiteName()).append("</a>");
                	try
                	{
                		if (site.lastUpdateTime() != null)
                			updateTime = dateFormatter.stringForObjectValue(site.lastUpdateTime());

                		if (updateTime != null && updateTime.length() > 0)
                			sb.append(" (Updated: ").append(updateTime).append(")");
                	}
                	catch(NSFormatter.FormattingException fe)
                	{}

                	sb.append("<ul TYPE=\"CIRCLE\">");

                    for(k=0; k<headlineCount; k++)
                    {
                        SlashDockHeadline aHeadline =  (SlashDockHeadline)headlines.get(k);
    
                        maxTitleLength = 999;
    
                        // With the display-author preference on, the title that includes the
                        // author replaces the plain one.
                        title = aHeadline.title(maxTitleLength);
                        if (author)
                            title = aHeadline.titleWithAuthor(maxTitleLength);

                        // A headline with a null or empty title is skipped, and so is its
                        // description.
                        if (title != null && title.length() > 0)
                        {
                        	sb.append("<li><a HREF=\"").append(aHeadline.url()).append("\">").append(SlashDockHeadline.escapeHtml(title)).append("</a>");

                            if (aHeadline.description() != null && aHeadline.description().length() > 0)
                            {
                            	sb.append("<BR>");
                                // The description goes through unescapeHtml and then escapeHtml
                                // before it is appended, while the title only goes through
                                // escapeHtml.
                                escapedDescription = SlashDockHeadline.escapeHtml(SlashDockHeadline.unescapeHtml(aHeadline.description()));
    	                    	sb.append(escapedDescription);
                            }		
                        }
                    }
                    sb.append("</ul>");
                }
            }
        }
		sb.append("<br><center>This page was automatically generated by <a href=\"http://www.slashdock.example/slashdock.html\">SlashDock</a>.<br>This software is free, but if you would like to make a donation to support further development, click <a href=\"https://www.paypal.com/xclick/business=donate%40slashdock.example&item_name=SlashDock+Freeware+Fund&item_number=slashdock\">here</a>.<br><a href=\"https://www.paypal.com/xclick/business=donate%40slashdock.example&item_name=SlashDock+Freeware+Fund&item_number=slashdock\"><img src=\"http://images.paypal.com/images/x-click-but04.gif\"></a></center>");
		sb.append("</body></html>");

        // The file is written only when ensurePathExists reports success; otherwise nothing is
        // written and no error is raised here.
        if(MiscUtil.ensurePathExists(_digestFilepath))
        {
            MiscUtil.writeToFile(sb.toString(), _digestFileName);
        }
    }

    /**
     * shows SlashDock Digest in the default browser
     */
    public void showDigest(Object sender)
    {
        // The digest is rebuilt on each request so the opened page reflects the current headlines.
        this.buildDigestFile();
        try
		{
            // The file URL is the absolute digest path prefixed with the file scheme; a failure
            // building or opening it is only printed.
            NSWorkspace.sharedWorkspace().openURL(new URL("file://" + _digestFileName));
        }
		catch(Exception e)
		{
            System.out.println("SlashDock: exception lauching SlashDock Digest: " + e.getMessage());
        }
    }

    /**
     * updates headlines for all sites
     */
    public void updateAll(Object sender)
    {
        Vector sites = SlashDockPrefsController.getInstance().sites();
        AbstractSite site = null;
        for(int i = 0, siteCount = sites.size(); i<siteCount; i++)
        {
            site = (AbstractSite)sites.get(i);
            // Unlike the menu and digest, this loop does not check isEnabled, so every configured
            // site gets updateNow with a null sender.
            site.updateNow(null);
        }
    }

    /**
     * lauch the SlashDock homepage in default browser
     */
    public void lauchSlashDockSite(Object sender)
    {
        try
		{
            NSWorkspace.sharedWorkspace().openURL(new URL("http://www.slashdock.example/slashdock.html"));
        }
		catch(Exception e)
		{
            System.out.println("SlashDock: exception lauching SlashDock homepage: " + e.getMessage());
        }
    }

    /**
     * download the new version of the SlashDock bundle
     */
    public void downloadNewVersion(Object sender)
    {
        // This and the two actions below forward to the controller, so setController must already
        // have been called.
        controller.downloadNewVersion(sender);
    }

    /**
     * show preferences window
     */
    public void showPreferences(Object sender)
    {
        controller.showPreferences(sender);
    }

    /**
     * show activity viewer window
     */
    public void showActivityViewer(Object sender)
    {
        controller.showActivityViewer(sender);
    }
}
