/**
 * Scrapes an HTML fragment listing software updates into headlines. For each product it skips to a
 * product-name marker, then reads the link address, the link text, a version cell and a
 * description cell, and skips a product that is missing any of them. Headlines are added one at a
 * time as they are parsed, so an exception stops parsing but keeps those already added.
 */
public class VersionTrackerSite extends AbstractSite {

    public VersionTrackerSite(AbstractSiteConfiguration configuration, SlashDockController parent, boolean debug, boolean paused) {
        super(configuration, parent, debug, paused);
    }

    protected void parseHeadlinesFromDocument(String documentText) {
        String version, productName, headlineUrl, headlineDescription;

        try {
            version = productName = headlineUrl = headlineDescription = null;

            SPScanner scanner = new SPScanner(documentText);

            while (!scanner.isAtEnd()) {
                scanner.scanString("class=ttProdName>");
                headlineUrl = scanner.scanContentsOfTagIntoString("<a href=\"", "\">");
                if (headlineUrl != null) {
                    productName = scanner.scanContentsOfTagIntoString("\">", "</a>");
                    if (productName != null) {
                        version = scanner.scanContentsOfTagIntoString("<td class=ttVersion>", "</td>");
                        if (version != null) {
                            headlineDescription = scanner.scanContentsOfTagIntoString("<td class=ttDesc>", "</td>");
                            if (headlineDescription != null) {
                                SlashDockHeadline headline = new SlashDockHeadline();
                                // The title joins name, version and description; for example, name
                                // "Foo", version "2.1" and description "Bug fixes" give "Foo 2.1,
                                // Bug fixes".
                                headline.setTitle(productName + " " + version + ", " + headlineDescription);
                                headline.setSite(this);
                                headline.setUrl(headlineUrl);
                                headline.setImageUrl("http://www.versiontracker.com/images/logo_tagline.gif");
                                addHeadlineToHeadlines(headline);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println("exception caught parsing version tracker headlines: " + e.getMessage()); e.printStackTrace();
            }
        }
    }

}
