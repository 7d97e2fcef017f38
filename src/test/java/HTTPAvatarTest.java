/*
 * Checks HTTPAvatar's two post forms and its timeout against the local server, reading each
 * request back as the server recorded it.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** HTTPAvatar's POST and its timeout; GET is every fetch's, proxy credentials PreferencesTest's. */
public class HTTPAvatarTest {
    @BeforeClass
    public static void serve() throws Exception {
        Harness.serve();
        Harness.docs.put("/form", "thanks");
    }

    static String last() {
        // The latest request, as method, address, proxy header and body.
        return Harness.requests.get(Harness.requests.size() - 1);
    }

    @Test
    public void postStringAndParameters() throws Exception {
        HTTPAvatar post = HTTPAvatar.createWithURL(Harness.url("/form"));
        post.post("a=1&b=2");
        assertEquals("thanks", post.response());
        // A string is sent unchanged as the body; null shows that no Proxy-Authorization header
        // was sent.
        assertEquals("POST /form null a=1&b=2", last());

        Hashtable parameters = new Hashtable();
        parameters.put("q", "x y&z");
        post = HTTPAvatar.createWithURL(Harness.url("/form"));
        post.post(parameters);
        // A table is form-encoded, space as + and & as %26, ending with CRLF.
        assertEquals("POST /form null q=x+y%26z\r\n", last());
    }

    @Test
    public void timeout() throws Exception {
        Harness.delayMillis = 3000;
        HTTPAvatar slow = HTTPAvatar.createWithURL(Harness.url("/form"));
        // The server holds the response 3 s; a 1 s timeout must throw TimeoutException well before
        // 2.5 s, and finally clears the delay for other tests.
        slow.setTimeout(1);
        long start = System.currentTimeMillis();
        try {
            slow.get();
            fail("no timeout");
        } catch (HTTPAvatar.TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start < 2500);
        } finally {
            Harness.delayMillis = 0;
        }
    }
}
