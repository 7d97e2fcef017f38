import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSRunLoop;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: a web server on 127.0.0.1, which is also the proxy for the program's fixed
 * addresses, and the program started as SlashDockMain starts it, driven by typed commands.
 */
class Harness {
    /** Bodies by path; a body is sent as UTF-8 unless it is a byte array. */
    static final Map<String, Object> docs = new ConcurrentHashMap<>();
    /** Each request: method, address, Proxy-Authorization and body. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static volatile int delayMillis = 0;
    static HttpServer server;
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the server, once, and gives the program a new home inside target/. */
    static void serve() throws Exception {
        if (server != null) {
            return;
        }
        Path home = Files.createDirectories(Paths.get(System.getProperty("user.home")));
        System.setProperty("user.home", Files.createTempDirectory(home, "home").toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " " + body);
            Object doc = docs.get(exchange.getRequestURI().getPath());
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            byte[] bytes = doc instanceof byte[] ? (byte[]) doc : doc == null ? new byte[0] : ((String) doc).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(doc == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        docs.put("/config/slashdock.version", "{ version = 2.3.8; }");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the program as SlashDockMain does, standard output kept for reading. */
    static SlashDockController start() {
        System.setOut(new PrintStream(out, true));
        NSApplication.loadNibNamed("MainMenu", NSApplication.sharedApplication());
        return DockMenuManager.getInstance().controller;
    }

    static String perform(String command) {
        return NSApplication.sharedApplication().perform(command);
    }

    /** What the program printed since the last call. */
    static String printed() {
        String s = out.toString();
        out.reset();
        return s;
    }

    /** Runs the main run loop until the condition holds, at most 10 s. */
    static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            NSRunLoop.currentRunLoop().runUntilDate(NSDate.dateWithTimeIntervalSinceNow(0.05));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The activity viewer's text, the log's latest lines pushed to it first. */
    static String log() {
        SlashDockActivityLog.getInstance().pushLogUpdates(null);
        return perform("show activityTable");
    }

    /** How many times the log holds the text. */
    static int logged(String text) {
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Runs the main run loop until the log holds the text. */
    static void runUntilLogged(String text) {
        runUntil(() -> log().contains(text));
    }

    /** The number path of the first item of the printed Dock menu whose line holds the text. */
    static String path(String menu, String text) {
        for (String line : menu.split("\n")) {
            if (line.contains(text)) {
                return line.trim().split(" ")[0];
            }
        }
        throw new AssertionError("no item " + text + " in\n" + menu);
    }

    /** Starts the program with the default sites' documents served: two stories each. */
    static SlashDockController startWithDefaultSites() throws Exception {
        serve();
        story("Story &amp; one", "1?a=1&amp;b=2");
        docs.put("/main/rss/hotnews/hotnews.rss", rss("2.0", "Hot", "H1", "H2"));
        SlashDockController controller = start();
        runUntilLogged("Slashdot fetched 2 headlines");
        runUntilLogged("Apple Hot News fetched 2 headlines");
        return controller;
    }

    /** Serves the slashback document of the Slashdot default site: a new story with an image, then Story two. */
    static void story(String title, String path) {
        docs.put("/slashdot.xml", "<backslash><story><title>" + title + "</title><url>http://slashdot.org/" + path + "</url><author>timothy</author>"
            + "<image>topic" + path.charAt(0) + ".gif</image></story><story><title>Story two</title><url>http://slashdot.org/2</url></story></backslash>");
    }

    /** The names of the sites, in the order of the Dock menu. */
    static String names() {
        StringBuilder s = new StringBuilder();
        for (Object site : SlashDockPrefsController.getInstance().sites()) {
            s.append(((AbstractSite) site).currentConfiguration().name()).append(';');
        }
        return s.toString();
    }

    static String rss(String version, String title, String... items) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"" + version + "\"><channel><title>" + title
            + "</title><link>http://" + title + ".example/</link><description>About " + title + "</description>");
        for (String item : items) {
            s.append("<item><title>").append(item).append("</title><link>http://").append(title).append(".example/").append(item)
                .append("</link><description>On ").append(item).append("</description></item>");
        }
        return s.append("</channel></rss>").toString();
    }
}
