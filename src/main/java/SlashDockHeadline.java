import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One headline of a site: its title, address, description, author and topic image. Choosing it
 * in the dock menu opens its address and marks it read.
 */
public class SlashDockHeadline extends NSObject {
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

    /**
     * Read marks are kept by address for the life of the program, so a story stays read when the
     * next fetch builds new headline objects for it.
     */
    private static Hashtable readUrls = new Hashtable();

    protected String title = null;
    protected String url = null;
    protected String description = null;
    protected String author = null;
    protected String imageUrl = null;
    protected AbstractSite site = null;

    public String title() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The title cut to at most max characters. */
    public String title(int max) {
        return cut(title, max);
    }

    /** The title followed by " [author]" when an author was set, cut to at most max characters. */
    public String titleWithAuthor(int max) {
        return cut(author != null ? title + " [" + author + "]" : title, max);
    }

    private static String cut(String s, int max) {
        return (s != null && max >= 0 && s.length() > max) ? s.substring(0, max) : s;
    }

    public String url() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String description() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSite(AbstractSite site) {
        this.site = site;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The topic image at the image address, or null when there is none. */
    public NSImage topicImage() {
        try {
            return imageUrl != null ? new NSImage(new URL(imageUrl)) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public boolean isRead() {
        return url != null && readUrls.containsKey(url);
    }

    /** The menu item's action: opens the headline's address and marks it read. */
    public void chooseHeadline(Object sender) {
        try {
            NSWorkspace.sharedWorkspace().openURL(new URL(unescapeHtml(url)));
        } catch (MalformedURLException e) {
            System.out.println("SlashDock: could not open headline " + url + ": " + e.getMessage());
        }
        readUrls.put(url, Boolean.TRUE);
        if (site != null) {
            site.notifyParentUpdateHeadlineMenu();
        }
    }

    /** Turns & < > " into &amp; &lt; &gt; &quot;, so the text shows as text in a page. */
    public static String escapeHtml(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Turns &amp; &lt; &gt; &quot; &apos; and numeric character references into characters. */
    public static String unescapeHtml(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            String c = m.group();
            if (entity.equals("amp")) c = "&";
            else if (entity.equals("lt")) c = "<";
            else if (entity.equals("gt")) c = ">";
            else if (entity.equals("quot")) c = "\"";
            else if (entity.equals("apos")) c = "'";
            else {
                try {
                    int codePoint = entity.charAt(1) == 'x' || entity.charAt(1) == 'X'
                        ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                    if (Character.isValidCodePoint(codePoint)) c = new String(Character.toChars(codePoint));
                } catch (NumberFormatException e) {
                    // too long to be a character: left as it is
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
