/*
 * Runs a local HTTP server with an echo endpoint, a 404 endpoint and a 400 endpoint. It checks
 * that HttpHelper's calls send gzipped bodies, gunzip gzipped answers, and return the status code
 * and body of error responses too. The echo answer packs the method, the received body and the
 * query into one line, so a single string comparison checks all three.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen one is read back into base once
        // the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with method, content encoding and the gunzipped body, itself gzipped.
        server.createContext("/echo", exchange -> {
            String body = "";
            // The body is read only when it arrives as gzip, so a plain body would show up empty
            // in the echo.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = read(new GZIPInputStream(exchange.getRequestBody()));
            }
            // The answer is gzipped too, so the tests also cover the helper's decompression.
            byte[] answer = HttpHelper.gzip((exchange.getRequestMethod() + " " + body
                    + " " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/bad", exchange -> {
            byte[] answer = "{\"error\":\"bad key\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void eachMethodSendsGzipAndReadsGzip() throws Exception {
        // No query string was sent, so getQuery gives null and the echo ends with "null".
        assertEquals("POST {\"a\":1} null", HttpHelper.post(base + "/echo", "{\"a\":1}").getBody());
        assertEquals("PUT {\"b\":2} null", HttpHelper.request(base + "/echo", "PUT", "{\"b\":2}").getBody());
        assertEquals("DELETE {\"keys\":[]} null", HttpHelper.delete(base + "/echo", "{\"keys\":[]}").getBody());
        HttpHelper.HttpResult get = HttpHelper.getWithOptions(base + "/echo", "x=1", 1000, 1000, "json");
        assertEquals(200, get.getCode());
        // GET sends no body, so the echoed body is empty and two spaces separate the method from
        // the query x=1.
        assertEquals("GET  x=1", get.getBody());
    }

    @Test
    public void errorsGiveTheirCodeAndBody() throws Exception {
        HttpHelper.HttpResult bad = HttpHelper.post(base + "/bad", "{}");
        // A 400 still yields its code and the server's body rather than an exception.
        assertEquals(400, bad.getCode());
        assertEquals("{\"error\":\"bad key\"}", bad.getBody());
        HttpHelper.HttpResult missing = HttpHelper.get(base + "/missing");
        assertEquals(404, missing.getCode());
        assertEquals("", missing.getBody());
    }
}
