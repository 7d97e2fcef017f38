/*
 * Site configuration backed by a property dictionary; duplicate() copies it by building a new
 * instance from its dictionary representation.
 */
import com.apple.cocoa.foundation.NSDictionary;

public class SlashDockSiteConfiguration extends AbstractSiteConfiguration {

    public SlashDockSiteConfiguration () {}

    public SlashDockSiteConfiguration (NSDictionary props) {
        super(props);
    }

    public AbstractSiteConfiguration duplicate() {
        NSDictionary props = dictionaryRepresentation();
        return new SlashDockSiteConfiguration(props);
    }

}
