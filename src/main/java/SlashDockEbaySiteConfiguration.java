/*
 * Holds the settings for one bidder list, built from a user id, from a stored dictionary or empty,
 * and it always reports itself enabled.
 */
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;

public class SlashDockEbaySiteConfiguration extends AbstractSiteConfiguration {
	private static final String EBAY_SEARCH_URL = "http://cgi3.ebay.com/aw-cgi/eBayISAPI.dll?MfcISAPICommand=ViewBidItems&completed=0&sort=3&all=1&rows=200&userid=";

	public SlashDockEbaySiteConfiguration() {}

	public SlashDockEbaySiteConfiguration(NSDictionary d) {
		super(d);
	}

    /**
     * Copies by round-tripping through dictionaryRepresentation, so the duplicate keeps this
     * subclass.
     */
    public AbstractSiteConfiguration duplicate() {
       return new SlashDockEbaySiteConfiguration(dictionaryRepresentation());
    }
	
	/**
	 * The id is appended to the search URL and shown in the name and descriptor; the dictionary
	 * then goes through initWithDictionary like a stored one.
	 */
	public SlashDockEbaySiteConfiguration(String url) {
		super();
		NSMutableDictionary nd = new NSMutableDictionary();

			nd.setObjectForKey("eBay: " + url, "name");
			nd.setObjectForKey(NSBundle.mainBundle().localizedStringForKey("eBay Bidder List", "", "") + " (" + url + ")", "headlineDescriptor");
			nd.setObjectForKey("http://cgi1.ebay.com/aw-cgi/eBayISAPI.dll?MyEbayLogin", "headlineSiteUrl");
			nd.setObjectForKey(EBAY_SEARCH_URL + url, "headlineUrl");
			nd.setObjectForKey(new Integer(DEFAULT_INTERVAL), "fetchIntervalInSeconds");
			nd.setObjectForKey("true", "enabled");

		initWithDictionary(nd);
	}

	/** this site is always enabled */
	public boolean enabled() { return true; }
}
