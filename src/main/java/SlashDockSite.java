/*
 * Turns a fetched feed document into headlines for one site, and applies configuration changes to
 * that site. siteFormatForDocument looks for namespace, DTD or version markers in the text.
 * parseHeadlinesFromDocument uses that format to choose a parser, falls back to the other RSS
 * parser when the first yields nothing, and passes each headline to addHeadlineToHeadlines.
 * updateWithSiteConfiguration compares old and new settings to decide whether to deactivate,
 * restart the fetch timer or fetch at once.
 */
import java.util.Vector;

public class SlashDockSite extends AbstractSite {

    /**
     * Format codes returned by siteFormatForDocument; it never returns UNKNOWN, because any
     * unmatched text falls back to SLASH_FORMAT.
     */
    public static final int UNKNOWN		= -1;
    public static final int SLASH_FORMAT	=  0;
    public static final int RSS_09_FORMAT	=  1;
    public static final int RSS_10_FORMAT	=  2;
    public static final int RSS_20_FORMAT	=  3;
    
    public SlashDockSite(AbstractSiteConfiguration configuration, SlashDockController parent, boolean debug, boolean paused) {
        super(configuration, parent, debug, paused);
    }

    /**
     * Sets two flags from the old versus new settings: resetAndUpdate restarts the timer and
     * reloadHeadlines fetches now. Example: same URL, still enabled, interval changed from 300 to
     * 600 gives resetAndUpdate true and reloadHeadlines false, so the timer restarts with 600 but
     * nothing is fetched yet.
     */
    public void updateWithSiteConfiguration(SlashDockSiteConfiguration newSiteConfiguration) {
        boolean resetAndUpdate = false;
        boolean reloadHeadlines = false;
        String oldUrl = currentConfiguration().headlineUrl();

        // A changed URL requests a fetch whatever the other settings are.
        if (!newSiteConfiguration.headlineUrl().equals(oldUrl)) {
            reloadHeadlines = true;
        } else if (newSiteConfiguration.enabled()) {
            boolean oldDisabled = isDisabled();
            if (oldDisabled) reloadHeadlines = true;
        }
        // Deactivation and the log entry happen only when the site was enabled, so applying a
        // disabled configuration twice logs once.
        if (!newSiteConfiguration.enabled()) {
            boolean oldEnabled = isEnabled();
            if (oldEnabled) {
                deactivate();
                SlashDockActivityLog.getInstance().addActionToLog("Disabling " + newSiteConfiguration.name());
            }
            setSiteConfiguration(newSiteConfiguration);
        } else {
            // Re-enabling a disabled site both restarts the timer and fetches; for a running site
            // only an interval change restarts the timer.
            if (isDisabled()) {
                resetAndUpdate = true;
                reloadHeadlines = true;
            } else {
                int oldInterval = currentConfiguration().fetchInterval().intValue();
                int newInterval = newSiteConfiguration.fetchInterval().intValue();
                if (oldInterval != newInterval) {
                    resetAndUpdate = true;
                }
            }
            // Must come before the block below, which reads the interval back through
            // currentConfiguration().
            setSiteConfiguration(newSiteConfiguration);
        }

        if (resetAndUpdate) {
            deactivate();
            startFetchTimer(currentConfiguration().fetchInterval());
        }
        // While paused the timer may still be restarted, but no fetch happens now; nor does one for
        // a site the new configuration disables.
        if (!paused && reloadHeadlines && isEnabled()) {
            retreiveHeadlinesInThread();
        }
    }

      // -------------------------------------------------------------------------
     // guesstimate formats for feeds; is it rss 0.9 or 1.0 or "slashback" format?
    // -------------------------------------------------------------------------
        
    public static int siteFormatForDocument(String documentText) {
        // Tests run in order on lowercased text and the first marker found wins, so a document
        // with both a 0.91 DTD reference and the RSS 1.0 namespace is classed RSS_09_FORMAT. Text
        // matching no marker, empty text included, is treated as slashback format.
        if (documentText.toLowerCase().indexOf("http://my.netscape.com/rdf/simple/0.9/") >= 0) {
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("http://www.w3.org/2000/xmlns") >= 0) {
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss-0.91.dtd") >= 0) {
            // 0.91 dtd is almost the same as 0.9
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss-0_91.dtd") >= 0) {
            // 0.91 dtd is almost the same as 0.9
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss version=\"0.91\"") >= 0) {
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss version=\"0.92\"") >= 0) {
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss version=\"0.94\"") >= 0) {
            return RSS_09_FORMAT;
        } else if (documentText.toLowerCase().indexOf("http://purl.org/rss/1.0/") >= 0) {
            return RSS_10_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss version=\"2.0\"") >= 0) {
            // Version 2.0 is matched with double or single quotes around the attribute value.
            return RSS_20_FORMAT;
        } else if (documentText.toLowerCase().indexOf("rss version='2.0'") >= 0) {
            return RSS_20_FORMAT;
        } else {
            return SLASH_FORMAT;
        }
    }

    // ------------------------------
    // parse document for headlines
    // ------------------------------

    protected void parseHeadlinesFromDocument(String documentText) {		
        int siteFormat = siteFormatForDocument(documentText);
        if (debug) System.out.println("format = " + siteFormat);
        Vector newHeadlines = null;
        SPScanner scanner = new SPScanner(documentText);

        // RSS 2.0 is read with the 0.9 parser. Each RSS branch retries with the other parser when
        // the first finds no headlines, on a new scanner because the first parse has moved the old
        // one.
        if (siteFormat == RSS_09_FORMAT || siteFormat == RSS_20_FORMAT) {
            // try 0.9 first
            newHeadlines = parseRSSHeadlines(scanner, 9);
            if (newHeadlines == null || newHeadlines.size() == 0) {
                newHeadlines = parseRSS10Headlines(new SPScanner(documentText));
            }
        } else if (siteFormat == RSS_10_FORMAT) {
            // try 1.0 first
            newHeadlines = parseRSS10Headlines(scanner);
            if (newHeadlines == null || newHeadlines.size() == 0) {
                newHeadlines = parseRSSHeadlines(new SPScanner(documentText), 9);
            }
        } else {
            // something else - try "slashback" format
            newHeadlines = parseSlashbackHeadlines(scanner);
        }
        if (debug) System.out.println("finished scanning");
        // Each parser returns a vector, empty at worst, and headlines are added in document order.
        for (int i = 0; i < newHeadlines.size(); i++) {
            SlashDockHeadline newHeadline = (SlashDockHeadline) (newHeadlines.get(i));
            addHeadlineToHeadlines(newHeadline);
            if (debug) System.out.println("adding to headlines");
        }
    }

    /**
     * Version 9 seeks a bare <item> tag; version 10 seeks "<item" followed by anything, so items
     * with attributes are found; any other version seeks nothing. An item needs both a title and a
     * link; only the title is HTML-unescaped. An exception ends the parse but keeps the headlines
     * collected so far.
     */
    public Vector parseRSSHeadlines(SPScanner scanner, int rssVer) {
        Vector newHeadlines = new Vector();
        try {
            String headlineTitle = null;
            String headlineUrl = null;
            String headlineDescription = null;

            while (!scanner.isAtEnd()) {
                if (rssVer == 9) {
                    scanner.scanUpToString("<item>");
                } else if (rssVer == 10) {
                    scanner.scanUpToString("<item");
                }
                headlineTitle = scanner.scanContentsOfTagIntoString("<title>", "</title>");
                if (headlineTitle != null) {
                    headlineUrl = scanner.scanContentsOfTagIntoString("<link>", "</link>");
                    if (headlineUrl != null) {
                        // The description is read only when it comes before the item's closing
                        // tag, so an item without one does not take the next item's description.
                        if (scanner.hasStringBeforeString("<description>", "</item>")) {
                            headlineDescription = scanner.scanContentsOfTagIntoString("<description>", "</description>");
                        } else {
                            headlineDescription = null;
                        }
                        SlashDockHeadline headline = new SlashDockHeadline();
                        headline.setTitle(SlashDockHeadline.unescapeHtml(headlineTitle));
                        headline.setSite(this);
                        headline.setUrl(headlineUrl);
                        headline.setDescription(headlineDescription);
                        newHeadlines.add(headline);
                    }
                }
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println("exception caught parsing rss09 xml for " + headlineSiteName() + ": " + e.getMessage()); e.printStackTrace();
            }
        }
        return newHeadlines;
    }

    /**
     * In RSS 1.0 the items follow the channel element, so skipping past its closing tag keeps the
     * channel's own title and link from becoming a first headline.
     */
    public Vector parseRSS10Headlines(SPScanner scanner) {
        if (!scanner.isAtEnd()) {
            scanner.scanUpToString("</channel>");
        }
        return parseRSSHeadlines(scanner, 10);
    }

    /**
     * A story needs a title followed by a url; author is optional, and an image is read only after
     * an author is found.
     */
    public Vector parseSlashbackHeadlines(SPScanner scanner) {
        Vector newHeadlines = new Vector();
        String headlineTitle = null;
        String headlineUrl = null;
        String headlineAuthor = null;
        String headlineImage = null;

        try {
            while (!scanner.isAtEnd()) {		
                headlineTitle = scanner.scanContentsOfTagIntoString("<title>", "</title>");
                if (headlineTitle != null) {
                    headlineUrl = scanner.scanContentsOfTagIntoString("<url>", "</url>");
                    if (headlineUrl != null) {
                        // Reset for each story so one story's author or image does not carry over
                        // to the next.
                        headlineAuthor = null;
                        headlineImage = null;

                        if (scanner.hasString("<author>")) {
                            headlineAuthor = scanner.scanContentsOfTagIntoString("<author>", "</author>");
                            if (headlineAuthor != null) {
                                if (scanner.hasString("<image>")) {
                                    headlineImage = scanner.scanContentsOfTagIntoString("<image>", "</image>");
                                }
                            }
                        }
                        SlashDockHeadline headline = new SlashDockHeadline();
                        headline.setTitle(SlashDockHeadline.unescapeHtml(headlineTitle));
                        headline.setAuthor(headlineAuthor);
                        headline.setUrl(headlineUrl);
                        // The image is joined to the configured prefix, e.g. prefix "topics/" and
                        // image "linux.gif" give "topics/linux.gif"; without a prefix no image URL
                        // is set.
                        if (headlineImage != null && configuration.imageUrlPrefix() != null) {
                            headline.setImageUrl(configuration.imageUrlPrefix() + headlineImage);
                        }
                        newHeadlines.add(headline);
                    }
                }
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println("exception caught parsing slashback xml for " + headlineSiteName() + ": " + e.getMessage()); e.printStackTrace();
            }
        }
        return newHeadlines;
    }
    
}
