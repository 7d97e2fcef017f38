/*
 * Drives the program without a window server: nibs are read from XML property lists, and lines
 * typed on standard input act as clicks, edits and Dock menu choices on the main run loop. run()
 * ends the process once a quit is accepted.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSScriptCommandDescription;
import com.apple.cocoa.foundation.NSSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cocoa-Java bridge (see README), in place of the window server and the Dock:
 * loads the XML nibs of the bundle, keeps the Dock icon, and in run() fires the main run loop's
 * timers and carries out the commands typed on standard input, one a line, on the main thread.
 */
public class NSApplication extends NSObject {
    private static final NSApplication shared = new NSApplication();

    /** The objects of the loaded nibs by name, each with its action and target. */
    private static final Map<String, Object[]> named = new HashMap<>();

    private Object delegate;
    private NSImage iconImage;
    private NSMenu dockMenu;
    private volatile boolean terminated;

    public static NSApplication sharedApplication() {
        return shared;
    }

    public void setDelegate(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Only stores the image for the icon command, while Cocoa also shows it as the Dock icon.
     */
    public void setApplicationIconImage(NSImage image) {
        iconImage = image;
    }

    /**
     * Reads NAME.nib, an XML property list from object name to its class and settings; creates
     * the objects, connects outlets, targets and actions, and sends awakeFromNib to each created
     * object that has it and then to the owner.
     */
    public static boolean loadNibNamed(String name, Object owner) {
        String path = NSBundle.mainBundle().pathForResource(name, "nib");
        NSData data = path == null ? null : NSData.dataWithContentsOfMappedFile(new File(path));
        if (data == null) {
            return false;
        }
        NSDictionary nib = (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(data.bytes(0, data.length())));
        Map<String, Object> objects = new LinkedHashMap<>();
        try {
            for (NSEnumerator e = nib.keyEnumerator(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Constructor<?> constructor = Class.forName(setting(nib, key, "class")).getDeclaredConstructor();
                constructor.setAccessible(true);
                objects.put(key, constructor.newInstance());
            }
            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                configure(nib, entry.getKey(), entry.getValue(), objects, owner);
            }
            List<Object> holders = new ArrayList<>(objects.values());
            holders.add(owner);
            for (Object holder : holders) {
                // Unlike Cocoa, which connects the outlets recorded in the nib, this sets every
                // instance field whose name matches a nib object's name and whose type fits that
                // object.
                for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        Object outlet = objects.get(field.getName());
                        if (!Modifier.isStatic(field.getModifiers()) && field.getType().isInstance(outlet)) {
                            field.setAccessible(true);
                            field.set(holder, outlet);
                        }
                    }
                }
            }
            for (Object holder : holders) {
                try {
                    holder.getClass().getMethod("awakeFromNib").invoke(holder);
                } catch (NoSuchMethodException e) {
                    // not every object wakes
                }
            }
        } catch (ReflectiveOperationException e) {
            System.out.println("could not load nib " + name + ": " + e);
            return false;
        }
        return true;
    }

    private static String setting(NSDictionary nib, String name, String key) {
        return (String) ((NSDictionary) nib.objectForKey(name)).objectForKey(key);
    }

    private static void configure(NSDictionary nib, String name, Object object, Map<String, Object> objects, Object owner) {
        String title = setting(nib, name, "title");
        if (object instanceof NSPanel) {
            ((NSPanel) object).title = title;
        } else if (object instanceof NSMenuItem) {
            ((NSMenuItem) object).title = title;
        } else if (object instanceof NSButton) {
            ((NSButton) object).isSwitch = "switch".equals(setting(nib, name, "type"));
            ((NSButton) object).setEnabled(!"NO".equals(setting(nib, name, "enabled")));
        } else if (object instanceof NSTableColumn) {
            ((NSTableColumn) object).identifier = setting(nib, name, "identifier");
        } else if (object instanceof NSTableView) {
            NSArray columns = (NSArray) ((NSDictionary) nib.objectForKey(name)).objectForKey("columns");
            for (int i = 0; i < columns.count(); i++) {
                ((NSTableView) object).columns.add((NSTableColumn) objects.get(columns.objectAtIndex(i)));
            }
        } else if (object instanceof NSTabView) {
            NSArray items = (NSArray) ((NSDictionary) nib.objectForKey(name)).objectForKey("items");
            for (int i = 0; i < items.count(); i++) {
                ((NSTabView) object).items.add(new NSTabViewItem(items.objectAtIndex(i)));
            }
            String delegate = setting(nib, name, "delegate");
            ((NSTabView) object).delegate = "owner".equals(delegate) ? owner : objects.get(delegate);
        }
        String target = setting(nib, name, "target");
        named.put(name, new Object[] {object, setting(nib, name, "action"), target == null ? owner : objects.get(target)});
    }

    /** Runs the main run loop, carrying out the typed commands, until the program quits. */
    public void run() {
        final NSRunLoop loop = NSRunLoop.currentRunLoop();
        // Typed lines take the place of Cocoa's window-server events, and each one runs as a task
        // on the main run loop.
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    final String command = line;
                    loop.performTask(() -> System.out.println(perform(command)));
                }
            } catch (IOException e) {
                // the end of input
            }
            loop.performTask(() -> System.out.println(terminated ? "" : perform("quit")));
        });
        reader.setDaemon(true);
        reader.start();
        while (!terminated) {
            loop.runUntilDate(NSDate.dateWithTimeIntervalSinceNow(0.2));
        }
        System.exit(0);
    }

    /** Carries out one typed command (see README) and returns the reply. */
    public String perform(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    return "";
                case "dock":
                    if (words.length == 1) {
                        dockMenu = (NSMenu) callDelegate("applicationDockMenu");
                        StringBuilder out = new StringBuilder();
                        print(dockMenu, "", "", out);
                        return out.toString().trim();
                    }
                    return clickDockItem(words[1]);
                case "click":
                    return click(words[1]);
                case "type": {
                    String[] parts = line.trim().split("\\s+", 3);
                    ((NSTextField) object(parts[1])).setStringValue(parts.length > 2 ? parts[2] : "");
                    sendAction(parts[1]);
                    return "ok";
                }
                case "show":
                    return show(object(words[1]));
                case "tab":
                    ((NSTabView) object(words[1])).selectTabViewItemWithIdentifier(words[2]);
                    return "ok";
                case "select": {
                    NSTableView table = (NSTableView) object(words[1]);
                    if (words.length == 2) {
                        table.deselectAll(null);
                    }
                    for (int i = 2; i < words.length; i++) {
                        table.selectRow(Integer.parseInt(words[i]), i > 2);
                    }
                    return "ok";
                }
                case "edit": {
                    String[] parts = line.trim().split("\\s+", 5);
                    NSTableView table = (NSTableView) object(parts[1]);
                    String value = parts.length > 4 ? parts[4] : "";
                    send(table.dataSource, "tableViewSetObjectValueForLocation", new Object[] {table,
                        value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value, column(table, parts[3]), Integer.valueOf(parts[2])});
                    return "ok";
                }
                case "drag": {
                    NSTableView table = (NSTableView) object(words[1]);
                    NSPasteboard pasteboard = new NSPasteboard();
                    Boolean written = (Boolean) send(table.dataSource, "tableViewWriteRowsToPasteboard",
                        new Object[] {table, new NSArray(Integer.valueOf(words[2])), pasteboard});
                    return written ? drop(table, pasteboard, Integer.parseInt(words[3])) : "refused";
                }
                case "drop": {
                    String[] parts = line.trim().split("\\s+", 4);
                    NSPasteboard pasteboard = new NSPasteboard();
                    pasteboard.declareTypes(new NSArray("NSStringPboardType"), null);
                    pasteboard.setStringForType(parts[3], "NSStringPboardType");
                    return drop((NSTableView) object(parts[1]), pasteboard, Integer.parseInt(parts[2]));
                }
                case "script":
                    return script(line.trim().substring(6).trim());
                case "icon":
                    return iconImage == null ? "none" : iconImage.name();
                case "quit":
                    terminated = Boolean.TRUE.equals(callDelegate("applicationShouldTerminate"));
                    return terminated ? "bye" : "quit refused";
                default:
                    return "error: unknown command " + words[0];
            }
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    private Object callDelegate(String method) {
        return new NSSelector(method, new Class[] {NSApplication.class}).invoke(delegate, new Object[] {this});
    }

    private static Object object(String name) {
        Object[] entry = named.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("no object named " + name);
        }
        return entry[0];
    }

    private static void print(NSMenu menu, String prefix, String indent, StringBuilder out) {
        for (int i = 0; i < menu.numberOfItems(); i++) {
            NSMenuItem item = (NSMenuItem) menu.items.objectAtIndex(i);
            String path = prefix + (i + 1);
            out.append(indent).append(path).append(' ').append(item.separator ? "---" : item.title);
            out.append(item.state == 1 ? " [on]" : "").append(item.enabled || item.separator ? "" : " [disabled]").append('\n');
            if (item.submenu != null) {
                print(item.submenu, path + ".", indent + "  ", out);
            }
        }
    }

    private String clickDockItem(String path) {
        if (dockMenu == null) {
            return "error: type dock first";
        }
        NSMenu menu = dockMenu;
        NSMenuItem item = null;
        for (String index : path.split("\\.")) {
            if (menu == null) {
                return "error: no item " + path;
            }
            item = (NSMenuItem) menu.items.objectAtIndex(Integer.parseInt(index) - 1);
            menu = item.submenu;
        }
        if (item.action == null || !item.enabled) {
            return "error: item " + path + " does nothing";
        }
        item.action.invoke(item.target, new Object[] {item});
        return "ok";
    }

    private static String click(String name) {
        Object object = object(name);
        if (object instanceof NSButton) {
            NSButton button = (NSButton) object;
            if (!button.isEnabled()) {
                return "error: " + name + " is disabled";
            }
            if (button.isSwitch) {
                button.setState(1 - button.state());
            }
        }
        sendAction(name);
        return "ok";
    }

    /** Sends the named object's action to its target, the object being the sender. */
    private static void sendAction(String name) {
        Object[] entry = named.get(name);
        if (entry[1] != null) {
            send(entry[2], (String) entry[1], new Object[] {entry[0]});
        }
    }

    /** Calls the target's public method of that name and number of arguments. */
    private static Object send(Object target, String method, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return new NSSelector(method, m.getParameterTypes()).invoke(target, args);
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    private static String show(Object object) {
        if (object instanceof NSTextView) {
            return ((NSTextView) object).string();
        }
        if (object instanceof NSTextField) {
            return ((NSTextField) object).stringValue();
        }
        if (object instanceof NSButton) {
            NSButton button = (NSButton) object;
            return "state " + button.state() + (button.isEnabled() ? ", enabled" : ", disabled");
        }
        if (object instanceof NSTabView) {
            return String.valueOf(((NSTabView) object).selectedTabViewItem().identifier());
        }
        if (object instanceof NSTableView) {
            NSTableView table = (NSTableView) object;
            StringBuilder out = new StringBuilder();
            int rows = (Integer) send(table.dataSource, "numberOfRowsInTableView", new Object[] {table});
            for (int row = 0; row < rows; row++) {
                out.append(table.selectedRows.contains(row) ? "* " : "  ").append(row);
                for (NSTableColumn column : table.columns) {
                    out.append(" | ").append(send(table.dataSource, "tableViewObjectValueForLocation", new Object[] {table, column, row}));
                }
                out.append('\n');
            }
            return out.toString().replaceAll("\\s+$", "");
        }
        return "error: nothing to show";
    }

    private static NSTableColumn column(NSTableView table, String identifier) {
        for (NSTableColumn column : table.columns) {
            if (column.identifier().equals(identifier)) {
                return column;
            }
        }
        throw new IllegalArgumentException("no column " + identifier);
    }

    /** Drops the pasteboard above the row: the data source validates the drop and, for a move (16), accepts it. */
    private static String drop(NSTableView table, NSPasteboard pasteboard, int row) {
        NSDraggingInfo info = () -> pasteboard;
        Integer operation = (Integer) send(table.dataSource, "tableViewValidateDrop", new Object[] {table, info, row, 1});
        if (operation != 16) {
            return "refused";
        }
        send(table.dataSource, "tableViewAcceptDrop", new Object[] {table, info, row, 1});
        return "ok";
    }

    /** Runs the command of that name from the bundle's *.scriptSuite property lists. */
    private static String script(String words) {
        NSArray suites = NSBundle.mainBundle().pathsForResourcesOfType("scriptSuite", null);
        for (int i = 0; i < suites.count(); i++) {
            NSData data = NSData.dataWithContentsOfMappedFile(new File((String) suites.objectAtIndex(i)));
            NSDictionary suite = (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(data.bytes(0, data.length())));
            NSDictionary commands = (NSDictionary) suite.objectForKey("Commands");
            for (NSEnumerator e = commands.keyEnumerator(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (name.equalsIgnoreCase(words)) {
                    NSDictionary declaration = (NSDictionary) commands.objectForKey(name);
                    try {
                        NSScriptCommand command = (NSScriptCommand) Class.forName((String) declaration.objectForKey("CommandClass"))
                            .getConstructor(NSScriptCommandDescription.class)
                            .newInstance(new NSScriptCommandDescription((String) suite.objectForKey("Name"), name, declaration));
                        return "result: " + command.executeCommand();
                    } catch (ReflectiveOperationException ex) {
                        return "error: " + ex;
                    }
                }
            }
        }
        return "error: no script command " + words;
    }
}
