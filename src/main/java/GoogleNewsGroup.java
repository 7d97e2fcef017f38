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
        String tempStr1, tempStr2, tempStr3;
        String headlineUrl = null;
        String headlineTitle = null;
        String author = null;
        String temp = "Most Recent Poster"; // token that we need for parsing threads
        SlashDockHeadline tempSDHeadline  = null;

        try {
            scanner = new SPScanner(theText);

            scanner.scanString(temp);
	
            while(!scanner.isAtEnd())
            {
                author = scanner.scanContentsOfTagIntoString("<td nowrap><font face=arial,sans-serif>", "</font>");
                if(author == null)
                    continue;

                scanner.scanString("href=");
                tempStr2 = scanner.scanContentsOfTagIntoString("/", " >");
                if(tempStr2 == null)
                    continue;
                headlineUrl = GOOGLE_GROUP_ARTICLE_URL.concat(tempStr2);

                tempStr3 = scanner.scanContentsOfTagIntoString(">", "</a>");
                if(tempStr3 == null)
                    continue;

                headlineTitle = tempStr3;
                scanner.scanString("<font face=arial,sans-serif>");
                tempStr1 = scanner.scanContentsOfTagIntoString("", "</font>");
                if(tempStr1 == null)
                    continue;

                tempSDHeadline = new SlashDockHeadline();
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
        return this.configuration.name().substring(6);
    }
}
