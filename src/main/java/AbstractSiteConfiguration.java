import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSObject;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Stores preferences for a single site.  This is an abstract class that cannot be
 * instantiated.
 */
public abstract class AbstractSiteConfiguration extends NSObject {
	/**
	 * These strings are the keys in the dictionary saved to disk. Renaming one orphans values that
	 * are already saved.
	 */
	public static final String NAME_KEY = "name";
	public static final String INTERVAL_KEY = "fetchIntervalInSeconds";
	public static final String HEADLINE_DESC_KEY = "headlineDescriptor";
	public static final String HEADLINE_SITE_KEY = "headlineSiteUrl";
	public static final String HEADLINE_URL_KEY = "headlineUrl";
	public static final String IMAGE_PREFIX_KEY = "imageUrlPrefix";
	public static final String ENABLED_KEY = "enabled";

	/**
	 * 1800 s is 30 minutes.
	 */
	public static final int DEFAULT_INTERVAL = 1800;	// seconds
	/**
	 * 300 s is 5 minutes. setFetchInterval raises anything smaller to this.
	 */
	public static final int MINIMUM_INTERVAL = 300;   	// seconds
	
	private Hashtable _dictionaryRepresentation = null;

	public abstract AbstractSiteConfiguration duplicate();

	/**
	 * Initializer that takes an NSDictionary defining the site's preferences.
	 */
	public AbstractSiteConfiguration(NSDictionary dict) {
		initWithDictionary(dict);
	}

	/**
	 * Creates a configuration with a placeholder name and headline URL,
	 * the default fetch interval, and enabled.
	 */
	public AbstractSiteConfiguration() {
		NSMutableDictionary attribDict = new NSMutableDictionary();
		attribDict.setObjectForKey("name of site", NAME_KEY);
		attribDict.setObjectForKey("url for fetching headlines", HEADLINE_URL_KEY);
		attribDict.setObjectForKey(new Long(DEFAULT_INTERVAL), INTERVAL_KEY);
		attribDict.setObjectForKey("true", ENABLED_KEY);
		initWithDictionary(attribDict);
	}

	/**
	 * Initializes this site's preferences with an NSDictionary.  This will most commonly be
	 * used with an NSDictionary that defines the preferences for a site loaded from
	 * disk.
	 */
	protected void initWithDictionary(NSDictionary dict) {
		this._dictionaryRepresentation = MiscUtil.hashtableForDictionary(dict);
	}

	/**
	 * The name of the site.
	 */
	public String name() {
		return (String)_dictionaryRepresentation.get(NAME_KEY);
	}
	public void setName(String site) {
		if (site == null) {
			_dictionaryRepresentation.remove(NAME_KEY);
		} else {
			_dictionaryRepresentation.put(NAME_KEY,site);
		}
	}

	/**
	 * Is this site enabled/disabled
	 */
	public boolean enabled() {
		// Both an interval and a "YES"/"true" flag (any case) are required. Removing the interval
		// disables the site even if the flag says true.
		return (this.fetchInterval() != null && booleanForEnabledString((String)_dictionaryRepresentation.get(ENABLED_KEY)));
	}
	public void setEnabled(boolean flag) {
		if (flag) {
			// A site with no interval gets the default of 1800 s; otherwise enabled() would stay
			// false after the flag is set.
			if (!this.enabled() && this.fetchInterval() == null) {
				this.setFetchInterval(new Long(DEFAULT_INTERVAL));
			}
			_dictionaryRepresentation.put(ENABLED_KEY, "true");
		}
		else {
			_dictionaryRepresentation.put(ENABLED_KEY, "false");
		}
	}

	/**
	 * URL that is used for fetching the headline
	 */
	 public String headlineUrl() {
	 	return (String)_dictionaryRepresentation.get(HEADLINE_URL_KEY);
	 }
	 public void setHeadlineUrl(String headline) {
	 	if (headline == null) {
	 		_dictionaryRepresentation.remove(HEADLINE_URL_KEY);
	 	} else {
	 		_dictionaryRepresentation.put(HEADLINE_URL_KEY,headline);
	 	}
	 }

	/**
	 * The URL of the site itself
	 */
	public String headlineSiteUrl() {
		return (String)_dictionaryRepresentation.get(HEADLINE_SITE_KEY);
	}
	public void setHeadlineSiteUrl(String siteURL) {
		if (siteURL == null) {
			_dictionaryRepresentation.remove(HEADLINE_SITE_KEY);
		} else {
			_dictionaryRepresentation.put(HEADLINE_SITE_KEY,siteURL);
		}
	}

	/**
	 * The descriptive text used for describing this website.
	 */
	public String headlineDescriptor() {
		String desc = (String)_dictionaryRepresentation.get(HEADLINE_DESC_KEY);
		return desc != null ? desc : name();
	}
	public void setHeadlineDescriptor(String desc) {
		if (desc == null) {
			_dictionaryRepresentation.remove(HEADLINE_DESC_KEY);
		} else {
			_dictionaryRepresentation.put(HEADLINE_DESC_KEY,desc);
		}
	}

	/**
	 * For sites that don't provide complete URL's for icons, this will provide the
	 * necessary prefix for fetching and displaying the icons.
	 */
	public String imageUrlPrefix() {
		return (String)_dictionaryRepresentation.get(IMAGE_PREFIX_KEY);
	}
	public void setImageUrlPrefix(String prefix) {
		if (prefix == null || prefix.length() == 0) {
			_dictionaryRepresentation.remove(IMAGE_PREFIX_KEY);
		} else {
			_dictionaryRepresentation.put(IMAGE_PREFIX_KEY,prefix);
		}
	}

	/**
	 * Fetch interval is the number of seconds between fetches.  Values below the
	 * minimum interval are raised to the minimum.
	 * NOTE: if you pass null, this will turn the feed off.
	 */
	public Number fetchInterval() {
		if (_dictionaryRepresentation.get(INTERVAL_KEY) instanceof Number) {
			return (Number)_dictionaryRepresentation.get(INTERVAL_KEY);
		} else {
			return (BigDecimal)_dictionaryRepresentation.get(INTERVAL_KEY);
		}
	}
	public void setFetchInterval(Number number) {
		if (number == null) {
			_dictionaryRepresentation.remove(INTERVAL_KEY);
			// A null interval also turns the flag off. setEnabled(false) does not call back into
			// this method.
			this.setEnabled(false);
		} else {
			// The comparison uses the truncated int value. For example, 120 becomes 300, while
			// 600.5 is stored unchanged.
			if (number.intValue() < MINIMUM_INTERVAL) {
				number = new Long(MINIMUM_INTERVAL);
			}
			_dictionaryRepresentation.put(INTERVAL_KEY, number);
		}
	}

	/**
	 * Updates a single key, so it can be easily used for updating a configuration
	 * from the UI controls.
	 *
	 * The enabled value is expected as a number, 1 meaning enabled.  Other keys
	 * are stored as given, or removed when the value is null.
	 *
	 * NOTE: The intervals that come in are assumed to be in minutes.
	 */
	 public void updateValueForKey(Object value, String key) {
	 	if (INTERVAL_KEY.equals(key)) {
	 		// need to multiply numbers by 60 because the UI works in minutes, and
	 		// we store seconds
	  		if (value != null) {
	 			if (value instanceof Number) {
	 				// Minutes are converted to seconds. For example, 10 becomes 600, and 2 becomes
	 				// 120, which is then raised to 300.
	 				this.setFetchInterval(new Long(((Number)value).intValue()*60));
	 			} else {
	 				this.setFetchInterval(new Long(((BigDecimal)value).intValue()*60));
	 			}
	 		} else {
	 			this.setFetchInterval(null);
	 		}
		} else if (ENABLED_KEY.equals(key)) {
	 		// Any number other than 1 disables the site. A value that is not a Number throws
	 		// ClassCastException.
	 		if (value == null || ((Number)value).intValue() != 1) {
	 			this.setEnabled(false);
	 		} else {
	 			this.setEnabled(true);
	 		}
		} else {
			if (value != null) {
				// Other keys are stored without validation and saved as given.
				_dictionaryRepresentation.put(key, value);
			} else {
				_dictionaryRepresentation.remove(key);
			}
		}
	}

    /**
	 * Returns this configuration as an NSDictionary object.  This will be
	 * used for saving this configuration to disk.
	 */
	public NSMutableDictionary dictionaryRepresentation() {
		return MiscUtil.dictionaryFromHashtable(_dictionaryRepresentation);
	}

	protected static boolean booleanForEnabledString(String enabled) {
	  	if(enabled != null && (enabled.equalsIgnoreCase("YES") || enabled.equalsIgnoreCase("true"))) {
			return true;
		}
		return false;
	}

	public URL headlineURL() {
		try {
			// Returns null when the unescaped string is not a valid URL.
			String urlString = SlashDockHeadline.unescapeHtml(this.headlineUrl());
			return new URL(urlString);
		} catch (MalformedURLException ex) {
			System.out.println("SlashDockSiteConfiguration: could not create url");
		}
		return null;
	}

	public URL siteURL() {
		try {
			// Returns null for a malformed site URL, and launchSiteUrl passes that result straight
			// to openURL.
			String urlString = SlashDockHeadline.unescapeHtml(this.headlineSiteUrl());
			return new URL(urlString);
		} catch (MalformedURLException ex) {
			System.out.println("SlashDockSiteConfiguration: could not create url");
		}
		return null;
	}

} // end AbstractSiteConfiguration
