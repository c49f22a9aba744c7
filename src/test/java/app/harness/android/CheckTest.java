package app.harness.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Check.address against a server on this machine: 127.0.0.1 redirects to localhost, which answers code and body. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    private static HttpServer server;
    private static ServerSocket closing;
    private static int port;
    private static volatile int code;
    private static volatile String body;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            boolean redirect = x.getRequestHeaders().getFirst("Host").startsWith("127.0.0.1");
            if (redirect) x.getResponseHeaders().set("Location", "http://localhost:" + port + "/api/health");
            byte[] b = (redirect ? "" : body).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(redirect ? 302 : code, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        port = server.getAddress().getPort();
        // Ends every connection at once, so a TLS handshake with it fails.
        closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> { while (true) try { closing.accept().close(); } catch (Exception e) { return; } });
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stop() throws Exception { server.stop(0); closing.close(); }

    private static JSONObject check(String address, int code, String body) {
        CheckTest.code = code;
        CheckTest.body = body;
        return MainActivity.Check.address(address);
    }

    private static final String HEALTH = "{\"ok\":true,\"name\":\"家里\"}";

    @Test
    public void aHealthyServerGivesItsNameAndFinalOrigin() throws Exception {
        JSONObject v = check("http://127.0.0.1:" + port + "/", 200, HEALTH);
        assertTrue(v.toString(), v.getBoolean("ok"));
        assertEquals("家里", v.getString("name"));
        assertEquals("http://localhost:" + port, v.getString("url"));
        assertTrue(v.getBoolean("plain"));
    }

    @Test
    public void withoutASchemeHttpsIsTriedThenHttp() throws Exception {
        JSONObject v = check(" localhost:" + port + "// ", 200, HEALTH);
        assertTrue(v.toString(), v.getBoolean("ok"));
        assertEquals("http://localhost:" + port, v.getString("url"));
    }

    @Test
    public void refusalsAndOtherRepliesSayWhy() {
        String at = "http://localhost:" + port;
        assertTrue(check(at, 421, "").optString("why").contains("不认这个地址"));
        assertTrue(check(at, 429, "").optString("why").contains("太频繁"));
        assertEquals("这个地址能打开，但它不是 Boppo（200）", check(at, 200, "<html>hi</html>").optString("why"));
        assertEquals("这个地址能打开，但它不是 Boppo", check(at, 404, "{\"error\":1}").optString("why"));
        assertTrue(check("https://localhost:" + closing.getLocalPort(), 200, HEALTH).optString("why").startsWith("证书有问题："));
        assertTrue(check("http://localhost:1", 200, HEALTH).optString("why").startsWith("连不上："));
    }

    @Test
    public void emptyAndHostlessAddressesAreRefused() {
        assertEquals("先填地址", check(" / ", 200, HEALTH).optString("why"));
        JSONObject v = check("http://:7420", 200, HEALTH);
        assertFalse(v.optBoolean("ok"));
        assertTrue(v.optString("why").startsWith("地址的样子不对"));
    }
}
