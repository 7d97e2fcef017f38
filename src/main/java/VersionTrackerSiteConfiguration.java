/*
 * Builds and updates the configuration for a fixed updates feed, whose request URL and display
 * descriptor both carry the maximum headline count.
 */
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;

public class VersionTrackerSiteConfiguration extends AbstractSiteConfiguration {

    /**
     * Ends with an empty count parameter that callers fill by appending the count, so 10 gives a
     * URL ending in "CNT=10".
     */
    private static final String OSX_SEARCH_URL =
        "http://www.techtracker.com/mp/fsyndapp.m?USER=YOUR_USER_ID&PLATFORM=macosx&TYPE=new&DAYS=2&FLD=ProgName&FLD=CurrentVers&form=htmlfrag&CNT=";

    public VersionTrackerSiteConfiguration () {}

    public VersionTrackerSiteConfiguration (NSDictionary props) {
        super(props);
    }

    public AbstractSiteConfiguration duplicate() {
        NSDictionary props = dictionaryRepresentation();
        return new VersionTrackerSiteConfiguration(props);
    }

    /**
     * Fills a new dictionary with the fixed name and site URL, the default interval, and enabled
     * stored as the string "true", then initializes from it. The descriptor is the localized title
     * plus the count, such as "(10)".
     */
    public VersionTrackerSiteConfiguration(int maxHeadlines) {
        NSMutableDictionary vtConfig = new NSMutableDictionary();
        vtConfig.setObjectForKey("VersionTracker OS X", "name");
        vtConfig.setObjectForKey(NSBundle.mainBundle().localizedStringForKey("Mac OS X Updates", "", "") + " (" + maxHeadlines + ")", "headlineDescriptor");
        vtConfig.setObjectForKey("http://www.versiontracker.com/macosx", "headlineSiteUrl");
        vtConfig.setObjectForKey(OSX_SEARCH_URL + maxHeadlines, "headlineUrl");
        vtConfig.setObjectForKey(new Integer(DEFAULT_INTERVAL), "fetchIntervalInSeconds");
        vtConfig.setObjectForKey("true", "enabled");
        initWithDictionary(vtConfig);
    }

    /**
     * Changes only the descriptor and the URL, so the count shown stays equal to the count
     * requested; other keys keep their values.
     */
    public void setHeadlineCount(int maxHeadlines) {
        updateValueForKey(NSBundle.mainBundle().localizedStringForKey("Mac OS X Updates", "", "") + " (" + maxHeadlines + ")", "headlineDescriptor");
        updateValueForKey(OSX_SEARCH_URL + maxHeadlines, "headlineUrl");
    }

}
