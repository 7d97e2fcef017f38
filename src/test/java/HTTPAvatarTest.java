import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 13: HTTPAvatar's GET and POST, its timeout and its proxy credentials. */
public class HTTPAvatarTest {
    @BeforeClass
    public static void serve() throws Exception {
        Harness.serve();
        Harness.docs.put("/form", "thanks");
    }

    /** The last request, its Proxy-Authorization left out. */
    static String last() {
        return Harness.requests.get(Harness.requests.size() - 1).replaceFirst(" (null|Basic \\S+) ", " ");
    }

    @Test
    public void getAndPost() throws Exception {
        HTTPAvatar get = HTTPAvatar.createWithURL(Harness.url("/form"));
        get.get();
        assertEquals("thanks", get.response());
        assertEquals("GET /form ", last());

        HTTPAvatar post = HTTPAvatar.createWithURL(Harness.url("/form"));
        post.post("a=1&b=2");
        assertEquals("thanks", post.response());
        assertEquals("POST /form a=1&b=2", last());

        Hashtable parameters = new Hashtable();
        parameters.put("q", "x y&z");
        post = HTTPAvatar.createWithURL(Harness.url("/form"));
        post.post(parameters);
        assertEquals("POST /form q=x+y%26z\r\n", last());
    }

    @Test
    public void timeout() throws Exception {
        Harness.delayMillis = 3000;
        HTTPAvatar slow = HTTPAvatar.createWithURL(Harness.url("/form"));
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

    @Test
    public void proxyCredentials() throws Exception {
        HTTPAvatar.setProxyAuthentication("user", "pass");
        HTTPAvatar proxied = HTTPAvatar.createWithURL("http://www.slashdock.example/form");
        proxied.get();
        assertEquals("thanks", proxied.response());
        assertTrue(Harness.requests.contains("GET http://www.slashdock.example/form Basic dXNlcjpwYXNz "));
    }
}
