/**
 * Turns a fetched group thread-listing page into headlines. Scanning starts after the "Most Recent
 * Poster" marker. Each pass of the loop reads a poster, an article path, a title and a following
 * font-tagged text. These become one headline whose URL is the article path under the base
 * address, and the headline is handed to the inherited addHeadlineToHeadlines. Any exception ends
 * the scan; headlines already added stay, and the error is printed only in debug mode. The display
 * name is the configuration name without its first six characters.
 */
public class GoogleNewsGroup extends AbstractSite
{
    private static final String GOOGLE_GROUP_ARTICLE_URL = "http://groups.google.com/";
    
    public GoogleNewsGroup(AbstractSiteConfiguration configuration, SlashDockController parent, boolean debug, boolean paused)
    {
        super(configuration, parent, debug, paused);

    }

    protected void parseHeadlinesFromDocument(String theText)  
    {
        SPScanner scanner = null;
        String tempStr1, articlePath;
        String headlineUrl = null;
        String headlineTitle = null;
        String author = null;
        String token = "Most Recent Poster"; // token that we need for parsing threads
        SlashDockHeadline tempSDHeadline  = null;

        try {
            scanner = new SPScanner(theText);

            scanner.scanString(token);
	
            while(!scanner.isAtEnd())
            {
                author = scanner.scanContentsOfTagIntoString("<td nowrap><font face=arial,sans-serif>", "</font>");
                // A null result from any step below skips straight to the next pass without adding
                // a headline.
                if(author == null)
                    continue;

                scanner.scanString("href=");
                articlePath = scanner.scanContentsOfTagIntoString("/", " >");
                if(articlePath == null)
                    continue;
                headlineUrl = GOOGLE_GROUP_ARTICLE_URL.concat(articlePath);

                headlineTitle = scanner.scanContentsOfTagIntoString(">", "</a>");
                if(headlineTitle == null)
                    continue;

                scanner.scanString("<font face=arial,sans-serif>");
                tempStr1 = scanner.scanContentsOfTagIntoString("", "</font>");
                if(tempStr1 == null)
                    continue;

                tempSDHeadline = new SlashDockHeadline();
                // The title is built as title [poster: text]; for example, Help, alice and 3 give
                // "Help [alice: 3]".
                tempSDHeadline.setTitle(headlineTitle+" ["+author+": "+tempStr1+"]");
                tempSDHeadline.setSite(this);
                tempSDHeadline.setUrl(headlineUrl);	
                this.addHeadlineToHeadlines(tempSDHeadline);		
            }  
            return;
        } catch(Exception e) {
            if(debug) {
                System.out.println("exception caught parsing google groups headlines: " + e.getMessage());
                e.printStackTrace();
            }
        }     
    } 
		
    public String headlineSiteName()
    {
        // This assumes the name keeps the six-character "group:" prefix that
        // GoogleNewsConfiguration stores for string-built configurations.
        return this.configuration.name().substring(6);
    }
}
