/*
 * Script command whose default action calls DockMenuManager's updateAll and then buildDigestFile,
 * in that order, returning no result.
 */
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSScriptCommandDescription;

public class SlashDockScriptCommand extends NSScriptCommand {
    public SlashDockScriptCommand() {}

    public SlashDockScriptCommand(NSScriptCommandDescription d) {
        super(d);
    }

    public Object performDefaultImplementation() {
        DockMenuManager.getInstance().updateAll(this);
		DockMenuManager.getInstance().buildDigestFile();
        return null;
    }
}
