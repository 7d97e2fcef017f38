/**
 * Turns a bid-list HTML page into headlines by walking it once with a case-insensitive SPScanner.
 * For each row it reads an item id, a comment cell, a bold price, a date cell and a linked name.
 * It joins these into a title and points the headline at the item page for that id.
 */
public class SlashDockEbaySite extends AbstractSite {

	private static final String EBAY_ITEM_URL = "http://cgi.ebay.com/aw-cgi/eBayISAPI.dll?ViewItem&amp;item=";

	public SlashDockEbaySite(AbstractSiteConfiguration configuration, SlashDockController parent, boolean debug, boolean paused) {
		super(configuration, parent, debug, paused);
	}

	/**
	 * sets headlines ivar to links that are parsed from the headline section
	 * of the passed in HTML
	 */
	protected void parseHeadlinesFromDocument(String doc) {
        try {
			String itemId = null;
			String bidComment = null;
			String bidPrice = null;
			String bidDate = null;
			String itemName = null;
			
            SPScanner scanner = new SPScanner(doc);

			// skip past header banner
			scanner.scanString("Seller");
			
			// Every null check below means a search ran past the end of the page, which moves the
			// scanner to its end, so continue exits the loop rather than skipping one row.
			while (!scanner.isAtEnd()) {
				itemId = null;
				bidComment = null;
				bidPrice = null;
				bidDate = null;
				itemName = null;
				
				// find item ID
				scanner.scanString("item=");
				itemId = scanner.scanContentsOfTagIntoString("\">", "</a>");
				if (itemId == null) {
					continue;
				}
				
				// discard image
				scanner.scanString("align=\"center\">");
				// read bid comment
				bidComment = scanner.scanContentsOfTagIntoString("align=\"center\">", "</td>");
				if (bidComment == null) {
					continue;
				}
				
				// read bid price
				bidPrice = scanner.scanContentsOfTagIntoString("<b>", "</b>");
				if (bidPrice == null) {
					continue;
				}
				
				// read bid date
				bidDate = scanner.scanContentsOfTagIntoString("<td>", "</td>");
				if (bidDate == null) {
					continue;
				}
				
				// read seller name
				itemName = scanner.scanContentsOfTagIntoString("\">", "</a>");
				if (itemName == null) {
					continue;
				}
				
				SlashDockHeadline h = new SlashDockHeadline();
				
				// For comment "Outbid", date D, price "$5" and name "lamp", the title is "Outbid D
				// [$5: lamp]".
				h.setTitle(bidComment + " " + bidDate + " [" + bidPrice + ": " + itemName + "]");

				h.setSite(this);
				
				h.setUrl(EBAY_ITEM_URL + itemId);
                h.setImageUrl("http://pics.ebay.com/aw/pics/navbar/redesign_p1/ebayLogo.gif");

				addHeadlineToHeadlines(h);
			}
        } catch (Exception e) {
            if (debug) {
                System.out.println("exception caught parsing ebay headlines: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
