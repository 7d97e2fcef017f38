import com.apple.cocoa.application.NSApplication;

/**
 * The start, in the Cocoa launcher's place: loads MainMenu.nib with the shared application as its
 * owner, which creates the SlashDockController, and runs the application.
 */
public class SlashDockMain {
    public static void main(String[] args) {
        NSApplication app = NSApplication.sharedApplication();
        NSApplication.loadNibNamed("MainMenu", app);
        app.run();
    }
}
