/*
 * Holds the settings for one group-backed site. It can be built from a stored preferences
 * dictionary or from a descriptor string beginning with "group:". The string form fills in the
 * name, descriptor, both URLs, the default interval and the enabled flag, then passes that
 * dictionary to initWithDictionary.
 */
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;

public class GoogleNewsConfiguration extends AbstractSiteConfiguration
{
    private static final String GOOGLE_GROUPS_URL = "http://groups.google.com/groups?hl=en&lr=&ie=UTF-8&oe=UTF-8&group=";

    public GoogleNewsConfiguration(NSDictionary sitePrefs) 
    {
        super(sitePrefs);
    }

    /**
     * The copy is rebuilt from dictionaryRepresentation, not by sharing this object.
     */
    public AbstractSiteConfiguration duplicate()
	{
		return (new GoogleNewsConfiguration(this.dictionaryRepresentation()));
	}

    public GoogleNewsConfiguration(String configString) 
    {
        // Drops the six-character "group:" prefix that isGoogleGroup tests for;
        // "group:comp.lang.java" gives "comp.lang.java", which is appended to the base query URL
        // for both URL keys. Input shorter than six characters throws.
        String headlineDescriptor = configString.substring(6);
        NSMutableDictionary dict = new NSMutableDictionary();

        dict.setObjectForKey(configString, "name");
        dict.setObjectForKey(headlineDescriptor, "headlineDescriptor");
        dict.setObjectForKey(GOOGLE_GROUPS_URL+headlineDescriptor, "headlineSiteUrl");
        dict.setObjectForKey(GOOGLE_GROUPS_URL+headlineDescriptor, "headlineUrl");
        dict.setObjectForKey(new Integer(DEFAULT_INTERVAL), "fetchIntervalInSeconds");
        dict.setObjectForKey("true", "enabled");
        this.initWithDictionary(dict);
    }

	 /**
	 * Returns true if the given descriptor names a google group
	 */
	public static boolean isGoogleGroup(String headlineDescriptor)
	{
		return (headlineDescriptor.startsWith("group:"));
	}
}
