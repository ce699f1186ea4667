/*
 * Runs scripts in the shared WebContext runtime and checks the browser-like globals it offers
 * (timers, base64, console, localStorage, DOMParser and XMLSerializer, XMLHttpRequest,
 * EventSource), plus the NAFCalls bridge and ParserV8Object's conversion to JSON. Each script goes
 * through js(), which runs it on the WebContext handler thread and gives its result back as a
 * string. await() polls a condition there until asynchronous callbacks have run. serve() starts
 * one local HttpServer per test on demand, adds handlers by path and points the context URL at it;
 * stopServer() stops the server and puts the URL back after every test.
 */
package com.zenlarix.android.tv.cview.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.eclipsesource.v8.V8Object;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenlarix.android.tv.cview.service.JSEvalResult;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.util.HandlerResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job runs as script in the runtime that WebContext sets up, on its "NAF service" thread.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContextJobsTest {

    /**
     * Made lazily by the first serve() call of a test; later serve() calls add paths to the same
     * server. Null in tests that make no HTTP calls.
     */
    private HttpServer server;
    // The runtime is the process's: what a job changes in it is given back for the other tests.
    private final String contextUrl = WebContext.getInstance().getContextUrl();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // serve() overwrote the context URL, so the value read when the test instance was made is
        // restored.
        WebContext.getInstance().setContextUrl(contextUrl);
    }

    /**
     * Hands the computation to HandlerResult with the WebContext handler, so it runs on the thread
     * that owns the V8 runtime, and returns what get() yields.
     */
    private static <T> T onV8(HandlerResult.Computation<T> computation) {
        return new HandlerResult<>(WebContext.getInstance().getHandler(), computation).get();
    }

    private static String js(String script) {
        // String.valueOf turns every result, a null one included, into text, so all assertions
        // compare strings.
        return onV8(() -> String.valueOf(WebContext.getInstance().getJsRuntime().executeScript(script)));
    }

    /**
     * Polls the condition on the V8 thread for up to 10 s, moving Robolectric's clock on with real
     * time so that timers on the V8 looper come due.
     */
    private static void await(String condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; the condition is checked before each sleep, so
        // a condition that is already true costs no wait.
        for (int i = 0; i < 200 && !"true".equals(js(condition)); i++) {
            Thread.sleep(50);
            shadowOf(WebContext.getInstance().getHandler().getLooper()).idleFor(Duration.ofMillis(50));
        }
        // Re-evaluates once more so that a timeout fails with the condition's text as the message.
        assertEquals(condition, "true", js(condition));
    }

    private String serve(String path, HttpExchangeHandler handler) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back from getAddress() below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A growing thread pool keeps a slow handler, such as the event stream that holds its
            // connection for 3 s, from blocking the other requests.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                // A handler that throws still ends its exchange, so the script's request completes
                // instead of waiting.
                exchange.close();
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Relative URLs in scripts, like '/get' and '/events', resolve against this address.
        WebContext.getInstance().setContextUrl(url);
        return url;
    }

    private interface HttpExchangeHandler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void timers() throws Exception {
        // Expected order: the 10 ms timeout with its extra argument, the interval on its third 5
        // ms tick, then the 100 ms window timer; the cleared timer never fires.
        js("var fired = [];"
                + "setTimeout(function(a) { fired.push('timeout ' + a); }, 10, 'arg');"
                + "var t = setTimeout(function() { fired.push('cleared'); }, 10); clearTimeout(t);"
                + "var n = 0, iv = setInterval(function() { if (++n == 3) { clearInterval(iv); fired.push('interval'); } }, 5);"
                + "window.setTimeout(function() { fired.push('window'); }, 100);"
                // No delay is a delay of 0; a fractional one is cut to whole milliseconds.
                + "var quick = []; setTimeout(function() { quick.push('none'); });"
                + "setTimeout(function() { quick.push('half'); }, 2.5);");
        // The 100 ms timer is the latest one, so once it has fired the earlier timers have had
        // their time as well.
        await("fired.indexOf('window') >= 0");
        assertEquals("timeout arg,interval,window", js("fired.join()"));
        assertEquals("none,half", js("quick.join()"));
        // n is still 3 after the wait, showing clearInterval stopped further ticks.
        assertEquals("3", js("n"));
    }

    @Test
    public void atobAndBtoa() {
        // Standard base64 of the 11 ASCII bytes, with one '=' of padding.
        assertEquals("aGVsbG8gd29ybGQ=", js("btoa('hello world')"));
        assertEquals("hello world", js("window.atob(window.btoa('hello world'))"));
    }

    @Test
    public void consoleLog() {
        js("console.log('from script ' + 42)");
        // console.log output is read back from Robolectric's log under the tag "NAF".
        assertTrue(ShadowLog.getLogsForTag("NAF").stream().anyMatch(item -> item.msg.equals("from script 42")));
        // A dump goes on past keys that hold no object.
        assertEquals("done", js("try { console.dump({s: 'x', n: 1, z: null, o: {k: 2}}); 'done' } catch (e) { String(e) }"));
        // The dump writes under the DOMParser class's toString() as tag; the nested object's key
        // appears as "key: k int: 2".
        assertTrue(ShadowLog.getLogsForTag(DOMParser.class.toString()).stream().anyMatch(item -> item.msg.contains("key: k int: 2")));
    }

    @Test
    public void localStorage() {
        assertEquals("v,k,null,null", js("localStorage.clear(); localStorage.setItem('k', 'v');"
                + "var a = [localStorage.getItem('k'), localStorage.key(0)]; localStorage.removeItem('k');"
                + "a.concat([localStorage.getItem('k'), localStorage.key(0)]).map(String).join()"));
    }

    @Test
    public void domParserAndXmlSerializer() {
        // Builds a namespaced element with a text child and a quoted attribute, then reads b's
        // decoded text and the serialized document.
        String result = js("var doc = new DOMParser().parseFromString("
                + "'<a xmlns=\"urn:x\" k=\"v\"><b>t &amp; u</b><c/></a>', 'text/xml');"
                + "var d = doc.createElementNS('urn:y', 'd'); d.appendChild(doc.createTextNode('e'));"
                + "var attr = doc.createAttribute('q'); attr.value = '\"1\"'; d.setAttributeNode(attr);"
                + "doc.documentElement.appendChild(d);"
                + "doc.getElementsByTagName('b')[0].textContent + '|' + new XMLSerializer().serializeToString(doc)");
        // The serializer writes attributes before the xmlns declaration, expands the empty c into
        // a start and end tag, escapes & in text and " in attribute values.
        assertEquals("t & u|<a k=\"v\" xmlns=\"urn:x\"><b>t &amp; u</b><c></c>"
                + "<d q=\"&quot;1&quot;\" xmlns=\"urn:y\">e</d></a>", result);
        // Each element is found once, below the node asked; text and CDATA are joined.
        assertEquals("2 1 x<y>z", js("var doc = new DOMParser().parseFromString('<a><b>x<![CDATA[<y>]]>z<b/></b></a>', 'text/xml');"
                + "var b = doc.getElementsByTagName('b'); b.length + ' ' + b[0].getElementsByTagName('b').length + ' ' + b[0].textContent"));
        // Text that is no XML gives a document that holds the parse error.
        assertEquals("parsererror", js("try { new DOMParser().parseFromString('<a><b></a>', 'text/xml').documentElement.nodeName } catch (e) { String(e) }"));
    }

    @Test
    public void xmlHttpRequest() throws Exception {
        // The custom header is read back case-insensitively as 'x-test' in the script.
        String url = serve("/get", exchange -> {
            exchange.getResponseHeaders().add("X-Test", "yes");
            reply(exchange, 200, "hello");
        });
        // The same server and URL are reused; this handler echoes method, Content-Type and body.
        serve("/post", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the request body byte by byte until the stream ends.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            reply(exchange, 201, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8"));
        });
        int refused;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so a
        // request to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            refused = socket.getLocalPort();
        }
        // g uses a relative URL, p an absolute one with the async flag, and r the refused port,
        // for which only onerror is set.
        js("var states = [], done = {};"
                + "var g = new XMLHttpRequest(); g.onreadystatechange = function() { states.push(g.readyState); };"
                + "g.onload = function() { done.get = [g.status, g.getResponseHeader('x-test'), g.responseText].join(); };"
                + "g.open('GET', '/get'); g.send();"
                + "var p = new XMLHttpRequest(); p.open('POST', '" + url + "/post', true);"
                + "p.setRequestHeader('Content-Type', 'application/json');"
                + "p.onload = function() { done.post = p.status + ' ' + p.responseText; }; p.send('{\"a\":1}');"
                + "var r = new XMLHttpRequest(); r.open('GET', 'http://127.0.0.1:" + refused + "/');"
                + "r.onerror = function() { done.error = r.readyState + ' ' + r.status; }; r.send();");
        // All three requests must finish, each by its own callback, before any result is checked.
        await("done.get !== undefined && done.post !== undefined && done.error !== undefined");
        assertEquals("200,yes,hello", js("done.get"));
        // Only OPENED (1) and DONE (4) reach onreadystatechange; no 2 or 3 is reported in between.
        assertEquals("1,4", js("states.join()"));
        assertEquals("201 POST application/json {\"a\":1}", js("done.post"));
        // A refused connection ends in readyState 4 with status 0.
        assertEquals("4 0", js("done.error"));
    }

    @Test
    public void eventSource() throws Exception {
        serve("/events", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            // Length 0 makes the response chunked with no set end, so the two events arrive while
            // the connection stays open for 3 s.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("data: one\n\ndata: two\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(3000);
            exchange.close();
        });
        // The script closes the source itself after the second message, so readyState is expected
        // to read 2 (CLOSED).
        js("var got = [], es = new EventSource('/events');"
                + "es.onmessage = function(e) { got.push(e.data); if (got.length == 2) es.close(); };");
        await("got.length == 2");
        assertEquals("one,two 2", js("got.join() + ' ' + es.readyState"));
    }

    @Test
    public void nafCallsLoad() throws Exception {
        // NAF initialization (NAFService) is not tested here: the state is set directly.
        Field state = NAFService.class.getDeclaredField("state");
        // NAFService.state is a private static field; it is forced to INITIALIZED and set back at
        // the end of the test.
        state.setAccessible(true);
        Object stateBefore = state.get(null);
        state.set(null, NAFService.ServiceState.INITIALIZED);
        // Puts a fake NAFWrapper in place of the global one, whose load answers through its
        // callback and whose purchases returns one blocked item.
        js("var nafWrapperBefore = this.NAFWrapper; var NAFWrapper = {"
                + "load: function(uri, cb) { cb({uri: uri, items: [{id: 7}]}); },"
                + "purchases: function() { return [{id: 7, isBlocked: true}]; } };");

        // The value that the fake load hands its callback comes back wrapped under "value".
        JSONObject loaded = NAFCalls.nafLoadResponse("model.cod.purchases", null);
        assertEquals("{\"value\":{\"uri\":\"model.cod.purchases\",\"items\":[{\"id\":7}]}}", loaded.toString());
        assertEquals("[{\"id\":7,\"isBlocked\":true}]", new JSEvalResult("NAFWrapper.purchases()").getArray().toString());
        assertEquals(Boolean.TRUE, new JSEvalResult("NAFWrapper.purchases()[0].isBlocked").getBoolean());
        // JSLoadSynchronous calls the given function with a callback and returns the callback's
        // argument as "value", booleans and fractional numbers alike.
        assertEquals("{\"value\":true}", NAFCalls.JSLoadSynchronous("(function(cb) { cb(true); })", null).toString());
        assertEquals("{\"value\":2.5}", NAFCalls.JSLoadSynchronous("(function(cb) { cb(2.5); })", null).toString());
        state.set(null, stateBefore);
        js("NAFWrapper = nafWrapperBefore;");
    }

    @Test
    public void parserV8ObjectToJson() {
        // ParserV8Object reads V8 objects, so it runs on the V8 thread; a JSONException there
        // fails the test.
        JSONObject json = onV8(() -> {
            V8Object object = WebContext.getInstance().getJsRuntime().executeObjectScript(
                    "({s: 'a', i: 1, d: 2.5, b: true, n: null, o: {x: [1, 'two', 3.5, {y: false}, [null], []]}})");
            try {
                return new ParserV8Object(object).v8ObjectToJSON();
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        // The key n whose value is null is left out of the object, while the null inside an array
        // is kept; 1 stays an integer and 2.5 a double.
        assertEquals("{\"s\":\"a\",\"i\":1,\"d\":2.5,\"b\":true,\"o\":{\"x\":[1,\"two\",3.5,{\"y\":false},[null],[]]}}",
                json.toString());
        // A reference back to a parent is left out; one met twice elsewhere is kept both times.
        JSONObject cyclic = onV8(() -> {
            try {
                return new ParserV8Object(WebContext.getInstance().getJsRuntime().executeObjectScript(
                        "var p = {uri: 'u', child: {}}, s = {k: 1}; p.child.parent = p; p.a = s; p.b = s; p")).v8ObjectToJSON();
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        // child.parent pointed back at p, so child comes out empty; s, shared by a and b, is
        // written in full under both.
        assertEquals("{\"uri\":\"u\",\"child\":{},\"a\":{\"k\":1},\"b\":{\"k\":1}}", cyclic.toString());
    }
}
