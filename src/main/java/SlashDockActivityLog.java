import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

/**
 * handles all access for logging activities and rendering them to the
 * activity window
 */
public class SlashDockActivityLog extends NSObject {
	private static final String ACTIVITY_TIME = "activityTime";
	private static final String ACTIVITY_ACTION = "activityAction";

	private static SlashDockActivityLog instance = null;

    /** interface for accessing/creating a global instance */
    public static synchronized SlashDockActivityLog getInstance() { return instance; }
    public static void initWithController(SlashDockController c) {
        if (getInstance() == null) instance = new SlashDockActivityLog();
        // A repeat call keeps the existing instance and only replaces the controller.
        getInstance().parent = c;
    }

    protected SlashDockController parent = null;

	protected NSTimer updateTimer = null;

	/**
	 * to improve UI responsiveness the visual view isn't continually updated as items
	 * get added. Instead, new items get appended to this StringBuffer, and every
	 * 1.5 seconds the contents are pushed to the
	 * activity log text view and this buffer is emptied.
	 */
	protected StringBuffer newLogs = new StringBuffer();

	/** singleton, so private access */
	private SlashDockActivityLog() {
		// A repeating timer on the current thread's run loop, so pushLogUpdates runs on the thread
		// that created the log.
		updateTimer = new NSTimer(1.5, this, new NSSelector("pushLogUpdates", new Class[] {NSTimer.class}), null, true);
		NSRunLoop.currentRunLoop().addTimerForMode(updateTimer, "NSDefaultRunLoopMode");
	}

    /** called at regular intervals to push pending log text to the activity view */
    public void pushLogUpdates(NSTimer t) {
        synchronized (this) {
            if (newLogs != null && newLogs.length() > 0) {
				parent.appendToActivityLog(newLogs.toString());
            }

            // The buffer is replaced after every flush, so each entry is pushed to the view only
            // once.
            newLogs = new StringBuffer();
        }
    }

    public synchronized void addActionToLog(String action) {
		NSGregorianDate now = new NSGregorianDate();

		// Each entry starts on a new line with its timestamp.
		newLogs.append("\n" + now.toString() + "   " + action);
    }
}
