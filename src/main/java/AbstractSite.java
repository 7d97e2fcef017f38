import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSFormatter;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSGregorianDateFormatter;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One headline feed. Subclasses supply parseHeadlinesFromDocument; everything else, from the timer
 * and fetch thread to change detection and the dock menu, is shared here.
 */
public abstract class AbstractSite {
	/**
	 * Every item that buildMenu creates is appended here; each build starts a new array, so it
	 * holds the items of the latest build.
	 */
	private NSMutableArray _stuff = new NSMutableArray();
	protected AbstractSiteConfiguration configuration = null;
    protected SlashDockController parent = null;
	protected boolean debug = false;
	protected boolean paused = false;

    // an array of SlashDockHeadlines
    protected Vector headlines = null;

	protected NSTimer fetchTimer = null;
	protected NSGregorianDate updateTime = null;
	/**
	 * Loaded once from the main bundle and shared by the unread items of all sites.
	 */
	protected static NSImage unreadImage = new NSImage(NSBundle.mainBundle().pathForResource("unread", "tiff"), false);
	protected NSImage img = null;
	
	/**
	 * Runs on the fetch thread after the old headlines have been cleared. Implementations must add
	 * each parsed headline through addHeadlineToHeadlines, in display order.
	 */
	abstract protected void parseHeadlinesFromDocument(String fetchedDocument);

	public AbstractSite(AbstractSiteConfiguration configuration, SlashDockController parent, boolean debug, boolean paused) {
		
		this.parent = parent;
		this.debug = debug;
		this.paused = paused;

		// The configuration must be set before isDisabled is called below, because isDisabled
		// reads it.
		setSiteConfiguration(configuration);
		// Created before any fetch starts, because the fetch thread reads and clears this vector.
		this.headlines = new Vector();

    	if (!isDisabled()) {
	    	// The timer starts even when the site is paused. Each tick goes through getHeadlines,
	    	// which checks the paused flag again.
	    	startFetchTimer(configuration.fetchInterval());
			if (!this.paused)
				getHeadlines(null);
		}
	}

	// returns an NSMenu that the parent will add to its overall menu
	public NSMenu menu() {
		return buildMenu();
	}
	
	// make the parent update its menu
	public void notifyParentUpdateHeadlineMenu() {
		DockMenuManager.getInstance().updateMenuForSite(this);
	}

	public void deactivate() {
		// This only stops future ticks. A fetch thread that is already running still finishes and
		// reports to the parent.
		if (fetchTimer != null)
			fetchTimer.invalidate();		// timer no longer valid
	}

	protected boolean isDisabled() {
		return !currentConfiguration().enabled();
	}

	public void startFetchTimer(Number secondsInterval) {
		// A repeating timer that calls getHeadlines(NSTimer) on this site. The interval is in
		// seconds.
		fetchTimer = new NSTimer(secondsInterval.doubleValue(), this, 
								 new NSSelector("getHeadlines", new Class[]{NSTimer.class}), null, true);
		// The timer is added to the run loop of the calling thread in default mode, so it fires
		// only while that run loop runs in default mode.
		NSRunLoop.currentRunLoop().addTimerForMode(fetchTimer, "NSDefaultRunLoopMode");
	} 
	
	public AbstractSiteConfiguration currentConfiguration() {
		return configuration;
	}
	
	public void setSiteConfiguration(AbstractSiteConfiguration config) {
		// The site keeps its own copy, so later edits to the caller's object do not affect it. A
		// null config throws here.
		configuration = config.duplicate();
	}
	
	public boolean isEnabled() {
		return !isDisabled();
	}

	/**
	 * Resuming fetches right away. Pausing does not stop a fetch that is already in progress.
	 */
	public void togglePaused() {
		paused = !paused;
		if (!paused && isEnabled())
			retreiveHeadlinesInThread();
	}

	// menu handlers 
	
	public void launchSiteUrl(Object sender) {
		NSWorkspace.sharedWorkspace().openURL(currentConfiguration().siteURL());
	}
	public void updateNow(Object sender) {
		if (!isDisabled()) {
			retreiveHeadlinesInThread();
		}
	}

	// callbacks
	
	// optionally called by the fetch timer
	public void getHeadlines(NSTimer timer) {
		if (!paused && !isDisabled()) {
			retreiveHeadlinesInThread();
		}
	}
	
	/**
	 * Runs on the fetch thread at the end of every fetch, including failures. The image is null
	 * unless the first headline changed.
	 */
	public void updateCompleted(NSImage image) {
		img = null;
       	// copy the image before passing it to the parent.
       	try {
           	if (image != null)
               		img = (NSImage)image.clone();
        }
        catch (CloneNotSupportedException e) {
        	if (debug) System.out.println("clone of NSMenu not supported!");
      		// Falls back to passing the original image.
      		img = image;
        }
        
        parent.registerSiteHeadlinesUpdateFinished(this, img);
	}
	
	// retrieve headlines on a separate thread so that the application remains responsive
	public void retreiveHeadlinesInThread() {
		// Called before the thread starts, so the parent always sees the start of a fetch before
		// its finish.
		parent.registerSiteHeadlinesUpdateStarted(this);	// allows parent to set up a busy menu

		Thread thread = new Thread(new Runnable() {
				public void run() {
					retrieveHeadlines();
				}
			});
		if (debug) System.out.println("going to start a thread");
		// Each call starts its own thread; fetches of the same site parse one at a time, under the
		// headlines vector's lock.
		thread.start();
	}
    
    protected void addHeadlineToHeadlines(SlashDockHeadline headline) {
    	headlines.add(headline);
    }
    
    public void retrieveHeadlines() {
		// The fetch thread gets its own autorelease pool for Cocoa objects. It is popped in the
		// finally block.
		int pool = NSAutoreleasePool.push();
		NSImage newTopicImage = null;

       	try
        {
			SlashDockActivityLog.getInstance().addActionToLog("Preparing to fetch headlines from " + currentConfiguration().name());

                // get headlines
       			HTTPAvatar responseURL = HTTPAvatar.createWithURL(currentConfiguration().headlineURL());
        		Hashtable hashtable = new Hashtable();
				hashtable.put("user-agent", "Mozilla");
					if (headlineSiteUrl() != null) {
							hashtable.put("referer", headlineSiteUrl());
					}
				responseURL.setRequestPropertiesWithDictionary(hashtable);
            	responseURL.connection().setUseCaches(true);
                responseURL.get();
                
                // get the response with whatever encoding is specified in the document
                String documentTemp = responseURL.response();
				// An early return still runs the finally block, which reports completion with a
				// null image and pops the pool.
				if (documentTemp == null)
				{
					SlashDockActivityLog.getInstance().addActionToLog("ERROR: could not fetch headlines from " + currentConfiguration().name());
					return;
				}
                
                // The body is read a second time using the encoding declared inside the first
                // read.
                String responseDocument = responseURL.responseWithEncoding(AbstractSite.encodingForResponse(documentTemp));
                
	            if (responseDocument == null)
	            {
					SlashDockActivityLog.getInstance().addActionToLog("ERROR: could not fetch headlines from " + currentConfiguration().name());
	            	return;
	            }
                
                SlashDockHeadline oldFirstHeadline = null;
                
                synchronized (headlines) {
                   	if (debug) System.out.println("SlashDock: getHeadlines() headline document fetched: " + responseDocument);
                   
                   	// if we have headlines, later compare the first headline with the newly fetched one
                   	// to see if we need to rebuild the menu
                   	if (headlines.size() > 0)
                   	{
                   		// Only the old first title is kept. Change detection compares nothing
                   		// else.
                   		oldFirstHeadline = (SlashDockHeadline)headlines.get(0);
                   		if (debug) System.out.println("SlashDock: getHeadlines() oldFirstHeadline = " + oldFirstHeadline);
                   		
                   		// The vector is emptied before parsing, under its lock, so a reader that
                   		// copies it sees the old or the new list whole; a parse exception leaves
                   		// whatever was added up to that point.
                   		headlines.removeAllElements();
                   	}                       
                  
                    // parse headline document
					this.parseHeadlinesFromDocument(responseDocument);			
						
                    if (debug) System.out.println("SlashDock: getHeadlines() done scanning");
                
                    // find out if we have anything new
                   	if (headlines.size() > 0)
                   	{
                    	SlashDockHeadline newFirstHeadline = (SlashDockHeadline)headlines.get(0);
                   		if (debug) System.out.println("SlashDock: getHeadlines() newFirstHeadline = " + newFirstHeadline);
                   		
                   		// if the first headline from the previous document and the newFirstHeadline are the same, 
                   		// we will not rebuild the headlines vector, and the headline menu for this site is considered valid
                   		if (oldFirstHeadline != null && oldFirstHeadline.title().equals(newFirstHeadline.title()))
                   		{
                   			if (debug) System.out.println("SlashDock: getHeadlines() NOT rebuilding headlines array, data unchanged.");
                   		}
                   		else
                   		{
                   			if (debug) System.out.println("SlashDock: getHeadlines() rebuilding headlines array");
                            // if new topic image is in newFirstHeadline, prefer it to old topic image
                            newTopicImage = newFirstHeadline.topicImage();
                            
                            // set last update time only when we update the menu
                            updateTime = new NSGregorianDate();
                        }
                    }
                    else if (debug) System.out.println("SlashDock: getHeadlines() no headlines!??!?!.");
					SlashDockActivityLog.getInstance().addActionToLog(currentConfiguration().name() + " fetched " + headlines.size() + " headlines");
                }
            }
            catch (HTTPAvatar.TimeoutException e)
            {
            	// fetch timed out, log it and continue
          		if (debug) System.out.println("timeout getting xml for " + headlineSiteName());
				SlashDockActivityLog.getInstance().addActionToLog(currentConfiguration().name() + " timeout fetching headlines");
       		}
            catch (Exception e)
            {
            	// log any other failure and continue
          		if (debug) System.out.println("exception caught getting xml for " + headlineSiteName() + ": " + e.getMessage());
				SlashDockActivityLog.getInstance().addActionToLog(currentConfiguration().name() + " error fetching headlines");
           		if (debug) e.printStackTrace();
            }
            finally
            {            
				// Always runs: after success, after an early return, and after a caught exception.
				updateCompleted(newTopicImage);
        		if (debug) System.out.println("SlashDock: getHeadlines() finished");
				NSAutoreleasePool.pop(pool);
            }
    }                        

	// accessors

	public Vector currentHeadlines() {
		// This is the live vector that the fetch thread clears and refills, not a snapshot.
		return this.headlines;
	}

	public String headlineDescriptor() {
		return this.configuration.headlineDescriptor();
	}

	public String headlineSiteName() {
		return this.configuration.name();
	}
	
	public String headlineSiteUrl() {
		return this.configuration.headlineSiteUrl();
	}

	public NSGregorianDate lastUpdateTime() {
		return updateTime;
	}

	/**
	 * Markers are tried in this order: encoding="…", encoding='…', then charset= up to the next
	 * double quote. For example, encoding="iso-8859-1" gives "iso-8859-1". If none is found, the
	 * result is UTF-8.
	 */
	public static String encodingForResponse(String response) {
		SPScanner scanner = new SPScanner(response);
		
		String encoding = scanner.scanUpToString("encoding=\"");
		// A non-null result from scanUpToString is taken to mean the marker is present.
		if (encoding != null) {	// scan to <?xml version="1.0" encoding="iso-8859-1"?>
			scanner.scanString("encoding=\"");
			return scanner.scanUpToString("\"");
		}
		
		SPScanner scanner2 = new SPScanner(response);
		
		String encoding2 = scanner2.scanUpToString("encoding='");
		if (encoding2 != null) {	// scan to <?xml version='1.0' encoding='iso-8859-1'?>
			scanner2.scanString("encoding='");
			return scanner2.scanUpToString("'");
		}
	
		SPScanner scanner3 = new SPScanner(response);
		
		String encoding3 = scanner3.scanUpToString("charset=");
		if (encoding3 != null) {	// <meta http-equiv="Content-Type" content="text/html; charset=iso-8859-1">
									// <META HTTP-EQUIV="CONTENT-TYPE" CONTENT="text/html; charset=iso-8859-1">
			scanner3.scanString("charset=");
			// The value runs up to the next double quote, so charset=iso-8859-1"> gives
			// iso-8859-1.
			return scanner3.scanUpToString("\"");
		}

		return "UTF-8";
	}

	// builds the menu for this site
	//
	protected NSMenu buildMenu() {
		// Layout: a site item that opens the site URL, an optional last-update row, then the
		// headlines between two separators, then Update. The separators appear only when there are
		// headlines.
		NSMenu menu = new NSMenu(headlineSiteName());
		_stuff = new NSMutableArray();
		
		// add headline menu items, from a copy taken while no fetch is parsing into the vector
		Vector headlines = new Vector(currentHeadlines());
		int headlineCount = headlines.size();

		// build the name of website
		NSMenuItem headlineMenuItem = new NSMenuItem(headlineDescriptor(), new NSSelector("launchSiteUrl",
																						  new Class[]{ Object.class }), "");
		headlineMenuItem.setTarget(this);
		headlineMenuItem.setEnabled(true);
		_stuff.addObject(headlineMenuItem);
		menu.addItem(headlineMenuItem);

		// display last update time for this topic
		if (SlashDockPrefsController.getInstance().displayLastUpdateTime())
		{
			NSGregorianDateFormatter formatter = new NSGregorianDateFormatter("%c", false);
			String dateString = "";
			try {
				if (this.lastUpdateTime() != null)
					dateString = formatter.stringForObjectValue(this.lastUpdateTime());
				// No date row appears until a fetch has changed the first headline and set
				// updateTime.
				if (dateString != null && dateString.length() > 0)
				{
					headlineMenuItem = new NSMenuItem(dateString, null, "");
					headlineMenuItem.setEnabled(false);
					_stuff.addObject(headlineMenuItem);
					menu.addItem(headlineMenuItem);
				}
			} catch (NSFormatter.FormattingException e) {}
		}

		int maxTitleLength = SlashDockPrefsController.getInstance().maxTitleLength();
		boolean displayAuthor = SlashDockPrefsController.getInstance().displayAuthor();
		
		NSSelector selector = new NSSelector("chooseHeadline", new Class[]{Object.class});
		if (headlineCount > 0)
		{
			menu.addItem((NSMenuItem)NSMenuItem.protocolSeparatorItem());
			for (int i = 0; i < headlineCount; i++)
			{
				SlashDockHeadline headline = (SlashDockHeadline)headlines.get(i);

				String title = headline.title(maxTitleLength);
				
				// The author variant replaces the plain title. Both are limited to maxTitleLength.
				if (displayAuthor)
					title = headline.titleWithAuthor(maxTitleLength);
				
				headlineMenuItem = new NSMenuItem(title, selector, "");
				
				if (!headline.isRead() && !SlashDockPrefsController.getInstance().disableHeadlineMarkers())
				{
					headlineMenuItem.setState(1);	// 1 -> NSOnState, 0 -> NSOffState
					headlineMenuItem.setImage(unreadImage);
				}

				// The headline itself receives chooseHeadline. Its URL travels as the represented
				// object.
				headlineMenuItem.setTarget(headline);
				headlineMenuItem.setEnabled(true);
				headlineMenuItem.setRepresentedObject(headline.url());
				_stuff.addObject(headlineMenuItem);
				menu.addItem(headlineMenuItem);
			}
			menu.addItem((NSMenuItem)NSMenuItem.protocolSeparatorItem());
		}
		
		// Add an 'Update' item to the menu
		NSMenuItem item = new NSMenuItem(NSBundle.mainBundle().localizedStringForKey("Update", "", ""),
							  new NSSelector("updateNow", new Class[]{Object.class}), "");
		item.setTarget(this);
		item.setEnabled(true);
		_stuff.addObject(item);
		menu.addItem(item);
		
		return menu;
    }

} // end AbstractSite
